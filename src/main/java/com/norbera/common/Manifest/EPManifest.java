/*
 * Builds an event's manifest item list at construction. It uses the local manifest.xml when
 * present; otherwise it installs the bundled event from the app assets and uses the bundled
 * manifest. Installation copies each missing item file, then copies or unpacks the other seed
 * assets. The manifest is copied only when every item file is present, so a local manifest always
 * means a complete install. Copies go through temporary files so a half-written file never carries
 * the final name. bInitialized is set last, once the version is known.
 */
package com.norbera.common.Manifest;

import android.content.res.AssetManager;
import android.util.Pair;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The manifest of one event. It reads the event's local manifest.xml; on the first launch (no
 * local manifest yet) it installs the bundled event instead: the files of the asset
 * data/manifest.xml's items ("data/course_N.jet", "data/defines_N.xml", ...) and the other seed
 * assets are copied into the event directory, the archives among them unpacked, and the manifest
 * itself copied last. Everything is in place when the constructor returns.
 */
public class EPManifest extends BaseManifest {
    private static final String TAG = "EPManifest";

    /**
     * Volatile so that a thread other than the constructing one sees the finished state.
     */
    private volatile boolean bInitialized = false;

    public EPManifest(final String confid) {
        super();
        mConfid = confid != null ? confid : "";

        // -1 means there is no readable local manifest. Any other value is the local version, and
        // the list has been filled from it.
        int version = ManifestParser.parseManifestLocalForContent(mConfid, mManifestList);
        if (version == -1) {
            LogUtil.i(TAG, "No local manifest for '" + mConfid + "', installing the bundled event");
            version = installBundledEvent();
        }
        // When installation fails too, mManifestVersion keeps the value the superclass gave it and
        // only an error is logged.
        if (version >= 0) {
            mManifestVersion = version;
        } else {
            LogUtil.e(TAG, "No manifest available for '" + mConfid + "'");
        }
        bInitialized = true;
    }

    /**
     * The confid the app runs on: the stored one, or on the first launch the primary confid (the
     * bundled defines' EP_PROJECT_NAME), which is then stored.
     */
    static String resolveConfid() {
        String confid = App.data().getCurrentConfid();
        // A missing or empty stored confid falls back to the primary one. With neither, "" is
        // returned and nothing is stored.
        if (confid == null || confid.length() == 0) {
            String primary = App.data().getPrimaryConfid();
            if (primary != null && primary.length() > 0) {
                App.data().setCurrentConfid(primary);
                confid = primary;
            } else {
                confid = "";
            }
        }
        return confid;
    }

    public boolean isInitialized() {
        return bInitialized;
    }

    public int getVersion() {
        return mManifestVersion;
    }

    /**
     * Opens the course database; false when it cannot be opened.
     */
    public boolean checkDatabase() {
        // getDatabase may return null, which is treated the same as a database that did not open.
        NorbeRaDatabase db = getDatabase();
        if (db == null || !db.isOpen()) {
            LogUtil.e(TAG, "Unable to open the course database of '" + mConfid + "'");
            return false;
        }
        return true;
    }

    /**
     * Copies the bundled event into the event directory and returns its version (-1 when the
     * bundled manifest cannot be read). The manifest goes last, so an interrupted install is
     * repeated on the next launch.
     */
    private int installBundledEvent() {
        FilesUtil.createEventDirectory(mConfid);
        // Fills mManifestList from the bundled asset manifest. -1 means it could not be read, and
        // then nothing is copied.
        int version = ManifestParser.parseManifestAssetForContent(mConfid, mManifestList);
        if (version == -1) {
            return -1;
        }
        boolean complete = true;
        for (ManifestItem item : mManifestList) {
            // Item files already in the event directory are kept. A missing item that also has no
            // bundled copy marks the install incomplete.
            if (!item.FileExists() && !copyAsset("data/" + item.GetFileName(), item.GetFilePath(), false)) {
                LogUtil.e(TAG, "Bundled file missing: data/" + item.GetFileName());
                complete = false;
            }
        }
        // The manifest pair is held back so it can be copied after every other file.
        Pair<String, String> manifestPair = null;
        for (Pair<String, String> pair : mAssetList) {
            if (pair.second.equals(ManifestParser.MANIFEST_FILE)) {
                manifestPair = pair;
            } else if (pair.second.length() == 0) {
                unzipAsset(pair.first);
            } else {
                String target = FilesUtil.getFile(mConfid, pair.second);
                // Seed files are copied only when absent, so existing files are not overwritten.
                // Their copies are optional, so a missing asset is neither logged nor counted
                // against completeness.
                if (!new File(target).exists()) {
                    copyAsset(pair.first, target, true);
                }
            }
        }
        // Without the manifest, the next launch again finds no local manifest and repeats the
        // install. Item files already copied are kept.
        if (complete && manifestPair != null) {
            copyAsset(manifestPair.first, FilesUtil.getFile(mConfid, manifestPair.second), false);
        }
        return version;
    }

    /**
     * Returns null for a missing asset and logs it only when it is not optional. Other read errors
     * are always logged.
     */
    private static InputStream openAsset(String asset, boolean optional) {
        AssetManager am = App.getAppContext().getAssets();
        try {
            return am.open(asset);
        } catch (FileNotFoundException e) {
            if (!optional) {
                LogUtil.e(TAG, "Asset not found: " + asset);
            }
            return null;
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open asset " + asset + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Copies the asset to target through a temporary file; false when the asset is missing or
     * the copy fails.
     */
    private static boolean copyAsset(String asset, String target, boolean optional) {
        InputStream in = openAsset(asset, optional);
        if (in == null) {
            return false;
        }
        // Data goes to target.tmp first, so target only appears once the whole asset has been
        // written.
        File tmp = new File(target + ".tmp");
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            out = null;
            File dest = new File(target);
            // Any older target is removed first so the rename can take its name.
            if (dest.exists()) {
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                LogUtil.e(TAG, "Unable to move " + tmp + " to " + target);
                return false;
            }
            LogUtil.i(TAG, "Installed " + asset + " as " + target);
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to copy " + asset + " to " + target + ": " + e.getLocalizedMessage());
            // Removes the partial temporary file; target itself has not been touched.
            tmp.delete();
            return false;
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * Unpacks a bundled archive into the event directory; a missing archive is skipped.
     */
    private boolean unzipAsset(String asset) {
        InputStream in = openAsset(asset, true);
        if (in == null) {
            return false;
        }
        File destDir = new File(FilesUtil.getDir(mConfid));
        ZipInputStream zis = new ZipInputStream(in);
        try {
            // The trailing separator makes the prefix test exact: with the destination "ev", a
            // path inside a sibling "ev2" does not pass.
            String destCanonical = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                // Entry names containing ".." can resolve outside destDir. Such entries are
                // skipped and the rest are still unpacked.
                if (!outFile.getCanonicalPath().startsWith(destCanonical)) {
                    LogUtil.e(TAG, "Skipping archive entry outside the event directory: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    // An archive may list files without listing their directories first, so parent
                    // directories are created as needed.
                    parent.mkdirs();
                }
                OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                try {
                    int n;
                    while ((n = zis.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Closes only this entry's file. zis stays open for the next entry and is
                    // closed in the outer finally.
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to unpack " + asset + ": " + e.getLocalizedMessage());
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
