/*
 * Pull-parses manifest XML into a Content record holding the data version, the app version, the
 * build number, {name, type} item pairs and archive names. Each public entry point picks a source,
 * either the event's local file or the bundled asset, then parses it. It then returns the version,
 * fills a ManifestItem list through ManifestItemFactory, or copies out the version details. Every
 * parse opens and closes its own stream, so repeated calls re-read the file. A result of -1 always
 * means no readable manifest with a version was found.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads manifest.xml, either the event's local copy (event directory of confid) or the bundled
 * asset data/manifest.xml. The format:
 * <pre>
 * &lt;Manifest version="N" app_version="9.3.8" build="B"&gt;
 *   &lt;Item name="course" type="db"/&gt;
 *   &lt;Item name="defines" type="xml"/&gt;
 *   &lt;Archive name="package"/&gt;
 * &lt;/Manifest&gt;
 * </pre>
 * "version" is the data version; every item's file carries it ("course_N.jet"). Archive entries
 * name the zip files ("package_N.zip") a download fetches beside the manifest.
 */
public class ManifestParser {
    private static final String TAG = "ManifestParser";

    public static final String MANIFEST_FILE = "manifest.xml";
    public static final String MANIFEST_ASSET = "data/manifest.xml";

    /**
     * What one manifest holds.
     */
    static class Content {
        /**
         * Stays at -1 until a Manifest element carries a parseable version. parse rejects content
         * that still holds -1.
         */
        int version = -1;
        String appVersion = null;
        /**
         * 0 when the build attribute is absent or not an integer.
         */
        int build = 0;
        /**
         * Each entry is {name, type}, and a missing type is stored as "xml".
         */
        List<String[]> items = new ArrayList<String[]>();
        List<String> archives = new ArrayList<String>();
    }

    private ManifestParser() {
    }

    /**
     * Walks every start tag in the document without checking nesting, so an Item or Archive
     * anywhere is counted. It returns null for a null stream, on an XML or IO error, or when no
     * Manifest element with a version was found. The stream is closed on every path except the
     * null case.
     */
    static Content parse(InputStream is) {
        if (is == null) {
            return null;
        }
        Content content = new Content();
        boolean foundManifest = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPull = factory.newPullParser();
            // Passing a null encoding lets the pull parser detect the encoding from the document
            // itself.
            xmlPull.setInput(is, null);
            int eventType = xmlPull.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlPull.getName();
                    // If several Manifest elements appear, each one overwrites the fields, so the
                    // last one wins.
                    if (tagName.equals("Manifest")) {
                        foundManifest = true;
                        content.version = parseInt(xmlPull.getAttributeValue(null, "version"), -1);
                        content.appVersion = xmlPull.getAttributeValue(null, "app_version");
                        content.build = parseInt(xmlPull.getAttributeValue(null, "build"), 0);
                    } else if (tagName.equals("Item")) {
                        String name = xmlPull.getAttributeValue(null, "name");
                        String type = xmlPull.getAttributeValue(null, "type");
                        // An Item without a name, such as one with only a type attribute, is
                        // skipped.
                        if (name != null && name.length() > 0) {
                            content.items.add(new String[]{name, type != null ? type : "xml"});
                        }
                    } else if (tagName.equals("Archive")) {
                        String name = xmlPull.getAttributeValue(null, "name");
                        if (name != null && name.length() > 0) {
                            content.archives.add(name);
                        }
                    }
                }
                eventType = xmlPull.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "XmlPullParserException: " + e.getLocalizedMessage());
            return null;
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
            return null;
        } finally {
            // Runs after errors too, so the stream is released even when this method returns null
            // from a catch block.
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        // Example: version="abc" makes parseInt return -1, so the manifest is rejected here.
        if (!foundManifest || content.version < 0) {
            LogUtil.e(TAG, "Not a manifest (no Manifest element with a version)");
            return null;
        }
        return content;
    }

    /**
     * Surrounding whitespace is trimmed before parsing. Example: " 7 " gives 7, while "7.0" or "x"
     * gives def.
     */
    private static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, and yields null. parse then
     * returns null without logging anything, unlike the asset path.
     */
    static InputStream openLocal(String confid) {
        String path = FilesUtil.getFile(confid, MANIFEST_FILE);
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    static InputStream openAsset() {
        try {
            return App.getAppContext().getAssets().open(MANIFEST_ASSET);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open asset " + MANIFEST_ASSET);
            return null;
        }
    }

    /**
     * Replaces the list with the items of content (files in the event directory of confid).
     */
    static void fillItems(String confid, Content content, List<ManifestItem> list) {
        // The list is cleared first, so it ends up holding exactly this manifest's items, each
        // built with content.version.
        list.clear();
        for (String[] item : content.items) {
            list.add(ManifestItemFactory.Create(confid, item[0], item[1], content.version));
        }
    }

    /**
     * Fills list from the local manifest and returns its version; -1 (list untouched) when there
     * is no readable local manifest.
     */
    public static int parseManifestLocalForContent(String confid, List<ManifestItem> list) {
        // fillItems runs only after a successful parse, which is why a failure leaves the caller's
        // list as it was.
        Content content = parse(openLocal(confid));
        if (content == null) {
            return -1;
        }
        fillItems(confid, content, list);
        return content.version;
    }

    /**
     * Fills list from the bundled manifest, with the files placed in the event directory of
     * confid, and returns its version; -1 when the asset cannot be read.
     */
    public static int parseManifestAssetForContent(String confid, List<ManifestItem> list) {
        // The asset's item names are paired with confid, so the items point at files in that
        // event's directory rather than inside the assets.
        Content content = parse(openAsset());
        if (content == null) {
            return -1;
        }
        fillItems(confid, content, list);
        return content.version;
    }

    /**
     * Parses the whole file, items included, just to return the version.
     */
    public static int parseManifestLocalForVersion(String confid) {
        Content content = parse(openLocal(confid));
        return content != null ? content.version : -1;
    }

    public static int parseManifestAssetForVersion() {
        Content content = parse(openAsset());
        return content != null ? content.version : -1;
    }

    /**
     * Version details of the local manifest: app_version[0] the app version it was published
     * for, build[0] its build number, num_items[0] its number of items. Returns the data version,
     * -1 when there is no readable local manifest (the outputs are then left alone).
     */
    public static int parseManifestLocalForVersion(String confid, String[] app_version, int[] build, int[] num_items) {
        Content content = parse(openLocal(confid));
        if (content == null) {
            return -1;
        }
        // Each output is written only when its array is non-null and non-empty. app_version[0] may
        // receive null when the attribute is absent.
        if (app_version != null && app_version.length > 0) {
            app_version[0] = content.appVersion;
        }
        if (build != null && build.length > 0) {
            build[0] = content.build;
        }
        if (num_items != null && num_items.length > 0) {
            num_items[0] = content.items.size();
        }
        return content.version;
    }
}
