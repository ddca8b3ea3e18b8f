/*
 * Describes one manifest entry by confid, name, version and type. From these it derives the file
 * name, the file's path in the event directory and whether that file exists. It also opens a
 * stream on the file or, failing that, on the bundled asset of the same name. Subclasses fill the
 * fields directly after using the protected no-argument constructor.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One entry of an event manifest: a named file of the event's data at the manifest's version.
 * The file is "name_version.ext" in the event directory, where ext follows the type (course
 * database "jet", index "idx", image "png", everything else "xml"). The first launch's copy comes
 * from the same name under the bundled data/ assets.
 */
public class ManifestItem {
    private static final String TAG = "ManifestItem";

    public enum ManifestType_t {
        ManifestTypeXml,
        ManifestTypeDb,
        ManifestTypeIdx,
        ManifestTypePng
    }

    protected String mConfid = "";
    protected String mName = "";
    protected int mVersion = 0;
    protected ManifestType_t mType = ManifestType_t.ManifestTypeXml;

    /**
     * Leaves the defaults (confid "", name "", version 0, xml type) for subclasses that set the
     * fields themselves.
     */
    protected ManifestItem() {
    }

    public ManifestItem(String confid, String name, int version, ManifestType_t type) {
        Set(confid, name, version, type);
    }

    /**
     * Nulls become "" and the xml type, so the file name and path methods always have values to
     * join.
     */
    void Set(String confid, String name, int version, ManifestType_t type) {
        mConfid = confid != null ? confid : "";
        mName = name != null ? name : "";
        mVersion = version;
        mType = type != null ? type : ManifestType_t.ManifestTypeXml;
    }

    public String GetName() {
        return mName;
    }

    public ManifestType_t GetType() {
        return mType;
    }

    public int GetVersion() {
        return mVersion;
    }

    public String GetConfid() {
        return mConfid;
    }

    /**
     * "xml", "jet", "idx" or "png".
     */
    public static String GetExtension(ManifestType_t type) {
        // Every type not listed here, xml included, maps to "xml".
        switch (type) {
            case ManifestTypeDb:
                return "jet";
            case ManifestTypeIdx:
                return "idx";
            case ManifestTypePng:
                return "png";
            default:
                return "xml";
        }
    }

    /**
     * "db", "idx" and "png" name their types; any other text is an xml file.
     */
    public static ManifestType_t TypeFromString(String type) {
        if (type == null) {
            return ManifestType_t.ManifestTypeXml;
        }
        // Trimmed and lower-cased first, so " DB " also means a database; "jet" is accepted as
        // well.
        String t = type.trim().toLowerCase();
        if (t.equals("db") || t.equals("jet")) {
            return ManifestType_t.ManifestTypeDb;
        }
        if (t.equals("idx")) {
            return ManifestType_t.ManifestTypeIdx;
        }
        if (t.equals("png")) {
            return ManifestType_t.ManifestTypePng;
        }
        return ManifestType_t.ManifestTypeXml;
    }

    /**
     * For example "course_3.jet".
     */
    public String GetFileName() {
        // Name "course", version 3 and type Db give "course_3.jet". The version is written as is,
        // so 0 gives "course_0.jet".
        return mName + "_" + mVersion + "." + GetExtension(mType);
    }

    public String GetFilePath() {
        return FilesUtil.getFile(mConfid, GetFileName());
    }

    /**
     * Checks presence only, not content; ManifestDownload checks database items separately.
     */
    public boolean FileExists() {
        return new File(GetFilePath()).exists();
    }

    /**
     * The local file when it exists, otherwise the bundled asset data/&lt;file name&gt;; null when
     * neither can be opened.
     */
    protected InputStream OpenInputStream() {
        File local = new File(GetFilePath());
        if (local.exists()) {
            // A file that exists but cannot be opened is logged, and then the bundled asset is
            // tried.
            try {
                return new java.io.FileInputStream(local);
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to open " + local.getAbsolutePath() + ": " + e.getLocalizedMessage());
            }
        }
        try {
            // The asset has the same versioned name under data/.
            return App.getAppContext().getAssets().open("data/" + GetFileName());
        } catch (IOException e) {
            LogUtil.w(TAG, "No local file or asset for " + GetFileName());
            return null;
        }
    }
}
