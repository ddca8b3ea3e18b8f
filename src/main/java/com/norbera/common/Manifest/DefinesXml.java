/*
 * Loads a defines file into two places: an ordered DefinesValues list and a name-to-value map. The
 * source is a bundled asset when the object was built with a raw file name, otherwise the manifest
 * item's local file with the asset as fallback. OpenFile and Open each hand over to the other when
 * the object is of the other kind, so either one can be called. Every successful parse replaces
 * both collections and marks the object open. It also drops the cached Defines view, so that view
 * is rebuilt from the new values.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The event's settings ("defines"): a file of name/value pairs,
 * <pre>
 * &lt;defines&gt;
 *   &lt;define name="EP_PROJECT_NAME" value="sample"/&gt;
 *   ...
 * &lt;/defines&gt;
 * </pre>
 * Either the manifest item "defines" (defines_N.xml of the event) or a bundled file read "from
 * raw" by name, e.g. new DefinesXml("./defines_0.xml", "defines") reads the asset
 * data/defines_0.xml.
 */
public class DefinesXml extends ManifestItem {
    private static final String TAG = "DefinesXml";

    /**
     * Non-null only for the bundled-file constructor, and it decides which of OpenFile and Open
     * does the reading.
     */
    private String mRawFile = null;
    private String mRootName = "defines";

    private final DefinesValues mValues = new DefinesValues();
    /**
     * Lookup copy of mValues. On a repeated name the map keeps the last value, while mValues keeps
     * every entry in file order.
     */
    private final HashMap<String, String> mMap = new HashMap<String, String>();
    private boolean bOpened = false;

    private Defines mDefines = null;

    /**
     * A bundled defines file: rawFile names it ("./defines_0.xml" is asset data/defines_0.xml),
     * rootName is its root element.
     */
    public DefinesXml(String rawFile, String rootName) {
        super();
        // The no-argument super constructor leaves confid "", version 0 and type xml, so
        // GetFileName here would give "defines_0.xml".
        mName = "defines";
        mRawFile = rawFile;
        if (rootName != null && rootName.length() > 0) {
            mRootName = rootName;
        }
    }

    DefinesXml(String confid, String name, int version) {
        super(confid, name, version, ManifestType_t.ManifestTypeXml);
    }

    /**
     * Reads the manifest item's file: the event's local copy, else the bundled one.
     */
    public synchronized boolean OpenFile() {
        if (mRawFile != null) {
            return Open();
        }
        InputStream is = OpenInputStream();
        if (is == null) {
            LogUtil.e(TAG, "Unable to open " + GetFileName());
            return false;
        }
        return parseXmlFile(is, true);
    }

    /**
     * Reads the bundled file this object was created for.
     */
    public synchronized boolean Open() {
        if (mRawFile == null) {
            return OpenFile();
        }
        String asset = mRawFile;
        // Turns the name into an asset path: "./defines_0.xml" loses "./" and gains "data/",
        // giving "data/defines_0.xml", while "data/defines_0.xml" is left as it is.
        if (asset.startsWith("./")) {
            asset = asset.substring(2);
        }
        if (!asset.startsWith("data/")) {
            asset = "data/" + asset;
        }
        try {
            InputStream is = App.getAppContext().getAssets().open(asset);
            return parseXmlFile(is, true);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open asset " + asset);
            return false;
        }
    }

    /**
     * Replaces the values with those of the stream. bClose closes the stream afterwards. False
     * when the stream is not a defines file.
     */
    public synchronized boolean parseXmlFile(InputStream is, boolean bClose) {
        if (is == null) {
            return false;
        }
        Document doc = NorbeRaElement.ParseDocument(is, bClose);
        if (doc == null) {
            return false;
        }
        Element root = doc.getDocumentElement();
        // A wrong root leaves the earlier values in place, because the collections are cleared
        // only after this check.
        if (!root.getTagName().equals(mRootName)) {
            LogUtil.e(TAG, "Root element is " + root.getTagName() + ", expected " + mRootName);
            return false;
        }
        mValues.Clear();
        mMap.clear();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) node;
            String name = e.getAttribute("name");
            // getAttribute returns "" when the attribute is absent, so elements without a name are
            // skipped.
            if (name.length() == 0) {
                continue;
            }
            // The value attribute wins even when it is empty; the element's text becomes the value
            // only when the attribute is absent.
            String value = e.hasAttribute("value") ? e.getAttribute("value") : e.getTextContent();
            mValues.Add(name, value);
            mMap.put(name, value != null ? value : "");
        }
        bOpened = true;
        // Drops the typed view built from the previous values, so getDefines builds a new one.
        mDefines = null;
        return true;
    }

    public boolean isOpen() {
        return bOpened;
    }

    /**
     * The value of the define; "" when it is not set.
     */
    public synchronized String getDefine(String name) {
        // A missing define and one set to "" both read as "".
        String value = mMap.get(name);
        return value != null ? value : "";
    }

    public DefinesValues getValues() {
        return mValues;
    }

    /**
     * The typed view of these defines, built on first use.
     */
    public synchronized Defines getDefines() {
        if (mDefines == null) {
            mDefines = new Defines(this);
        }
        return mDefines;
    }
}
