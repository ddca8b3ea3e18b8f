/*
 * Resolves paths under the app's files and databases directories and moves bytes between files,
 * streams and zip archives, all through the application context from App. Event paths come from
 * getDir and getFile, which the open, copy and create helpers reuse, so the current confid from
 * App.data() decides where reads and writes land. Bitmaps are looked up in layers (an unpacked
 * event file, then a bundled asset, then a drawable resource), and each layer gives null rather
 * than throwing. Streams are closed through closeQuietly in finally blocks, and IO failures are
 * logged and returned as false or null.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbera.common.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's file layout. Everything lives under the app's files dir (context.getFilesDir()):
 * <ul>
 * <li>files dir itself: app-wide files (confid ""), e.g. the data indexes;</li>
 * <li>files dir/&lt;confid&gt;: one event's directory (manifest.xml, course_N.jet, userprofile.db,
 * the download libraries, alert.jet, the unpacked packages such as event_static_images/);</li>
 * <li>the databases dir (getDatabaseFile) for the copied alert database.</li>
 * </ul>
 * Images bundled with the app are assets under images/ (name without extension means .png) or
 * drawable resources.
 */
public class FilesUtil {
    private static final String TAG = "FilesUtil";

    /**
     * Chunk size for copyStream: each read moves at most 8192 bytes, so memory use stays fixed
     * however large the file or zip entry is.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Private constructor: the class only holds static helpers.
     */
    private FilesUtil() {}

    /**
     * All path and resource lookups use this context, so callers never pass one in.
     */
    private static Context ctx() {
        return App.getAppContext();
    }

    /**
     * Directory of the current event (see App.data().getCurrentConfid()).
     */
    public static String getDir() {
        // The confid is read again on every call, so after the current event changes, later paths
        // follow it without any cached state.
        return getDir(App.data().getCurrentConfid());
    }

    /**
     * Directory of the event confid; the files dir itself for an empty confid.
     */
    public static String getDir(String confid) {
        // Only builds a path; nothing is created or checked. A null or empty confid gives the
        // files dir itself, and "ev1" gives files dir/ev1.
        File base = ctx().getFilesDir();
        if (confid == null || confid.length() == 0) {
            return base.getAbsolutePath();
        }
        return new File(base, confid).getAbsolutePath();
    }

    /**
     * Path of name in the directory of confid (getDir(confid)); an empty name gives the
     * directory itself.
     */
    public static String getFile(String confid, String name) {
        // A null name behaves like an empty one. Like getDir, this only joins strings and does not
        // check that the file exists.
        if (name == null || name.length() == 0) {
            return getDir(confid);
        }
        return new File(getDir(confid), name).getAbsolutePath();
    }

    /**
     * Path of a database file in the app's databases directory.
     */
    public static String getDatabaseFile(String name) {
        // getDatabasePath only resolves a path, so the parent is created here and the caller can
        // write the file at once. A failed mkdirs is not reported.
        File dbFile = ctx().getDatabasePath(name);
        File parent = dbFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return dbFile.getAbsolutePath();
    }

    /**
     * Returns true at once for an existing directory, true after creating it with any missing
     * parents, and false (logged) when mkdirs fails. A plain file of that name also gives false,
     * because isDirectory is false and mkdirs will not replace it.
     */
    public static boolean createEventDirectory(String confid) {
        File dir = new File(getDir(confid));
        if (dir.isDirectory()) {
            return true;
        }
        boolean made = dir.mkdirs();
        if (!made) {
            LogUtil.e(TAG, "Unable to create event directory " + dir.getAbsolutePath());
        }
        return made;
    }

    /**
     * A null or empty path counts as absent, so it is never resolved against the working
     * directory.
     */
    public static boolean fileExists(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Opens name in the event directory of confid; null when the file does not exist.
     */
    public static FileInputStream openFileInput(String confid, String name) {
        // Unlike openFileOutput, this takes an explicit confid. The caller owns the returned
        // stream and must close it.
        try {
            return new FileInputStream(getFile(confid, name));
        } catch (FileNotFoundException e) {
            LogUtil.w(TAG, "File not found: " + getFile(confid, name));
            return null;
        }
    }

    /**
     * Creates (or truncates) name in the current event directory; null when it cannot be opened.
     */
    public static FileOutputStream openFileOutput(String name) {
        // The event directory is created first because FileOutputStream does not create parents.
        // The boolean result is ignored, so a failure only shows up as the null return below. An
        // existing file is truncated.
        String confid = App.data().getCurrentConfid();
        createEventDirectory(confid);
        String path = getFile(confid, name);
        try {
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "Unable to open for writing: " + path);
            return null;
        }
    }

    /**
     * Overwrites the destination and creates its parent directories. Returns false when the source
     * is missing or any read or write fails.
     */
    public static boolean copyFileToFile(String fromPath, String toPath) {
        File from = new File(fromPath);
        if (!from.exists()) {
            LogUtil.e(TAG, "copyFileToFile: source missing " + fromPath);
            return false;
        }
        File to = new File(toPath);
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(from));
            out = new BufferedOutputStream(new FileOutputStream(to));
            copyStream(in, out);
            // Flushing here lets a write error reach the catch and return false. Otherwise
            // closeQuietly would flush on close and swallow the error.
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyFileToFile " + fromPath + " -> " + toPath + ": " + e.getMessage());
            return false;
        } finally {
            // Both streams may still be null if opening failed; closeQuietly accepts null.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Unpacks the zip archive dir + zipName into dir. dir is a directory path (with or without a
     * trailing '/'), zipName the archive's name, e.g. unzip(path, "/alert.zip"). Entries that
     * would land outside dir are refused.
     */
    public static boolean unzip(String dir, String zipName) {
        // zipName is appended to dir as raw text, so it must bring its own separator:
        // unzip("/f/ev1", "/alert.zip") reads "/f/ev1/alert.zip" and unpacks into "/f/ev1".
        File destDir = new File(dir);
        File zipFile = new File(dir + zipName);
        if (!zipFile.exists()) {
            LogUtil.e(TAG, "unzip: archive missing " + zipFile.getAbsolutePath());
            return false;
        }
        ZipInputStream zis = null;
        try {
            // The separator is appended so that a sibling such as "/f/ev1b" does not pass the
            // prefix test for "/f/ev1". Canonical paths resolve "..", so an entry like "../x"
            // fails the test. Entries already written before such an entry are left in place.
            String destCanonical = destDir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            // Entries are handled in archive order. A file whose directory entry comes later gets
            // its parents from the mkdirs below.
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                if (!outFile.getCanonicalPath().startsWith(destCanonical)) {
                    LogUtil.e(TAG, "unzip: entry outside target dir " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Existing files are overwritten. copyStream reads zis only up to the end of
                    // the current entry, because ZipInputStream returns -1 there.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                    try {
                        copyStream(zis, out);
                        out.flush();
                    } finally {
                        closeQuietly(out);
                    }
                }
                // Skips any unread rest of the entry before the next getNextEntry.
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "unzip " + zipFile.getAbsolutePath() + ": " + e.getMessage());
            return false;
        } finally {
            closeQuietly(zis);
        }
    }

    /**
     * A static event image (e.g. "icon_large", "sponsor@2x"): the copy unpacked into the current
     * event's event_static_images/ directory, else the bundled asset event_static_images/&lt;name&gt;.png.
     * Null when neither exists.
     */
    public static Bitmap getStaticEventBitmap(String name) {
        String fileName = withPngExtension(name);
        File local = new File(getDir(), "event_static_images/" + fileName);
        // A local file that exists but cannot be decoded falls through to the bundled asset
        // instead of returning null.
        if (local.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(local.getAbsolutePath());
            if (bmp != null) {
                return bmp;
            }
        }
        return decodeAsset("event_static_images/" + fileName);
    }

    /**
     * A bundled image by name (e.g. "mini_map", "btn-route-me"): the asset images/&lt;name&gt;.png,
     * else the drawable resource of that name. Null when neither exists.
     */
    public static Bitmap getBitmap(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // The resource lookup is silent, so a miss in both places is logged only once, by the
        // check below.
        Bitmap bmp = decodeAsset("images/" + withPngExtension(name));
        if (bmp == null) {
            int resId = getDrawableResourceWithOptions(name, true);
            if (resId != 0) {
                bmp = BitmapFactory.decodeResource(ctx().getResources(), resId);
            }
        }
        if (bmp == null) {
            LogUtil.e(TAG, "Image not found: " + name);
        }
        return bmp;
    }

    /**
     * An asset image by its asset path, e.g. "images/tab_findprogram_sta_b@2x" (".png" is added
     * when the path has no extension). Null when missing.
     */
    public static Bitmap getBitmapFromAssetImages(String assetPath) {
        Bitmap bmp = decodeAsset(withPngExtension(assetPath));
        if (bmp == null) {
            LogUtil.e(TAG, "Asset image not found: " + assetPath);
        }
        return bmp;
    }

    /**
     * Id of the drawable resource named name (an extension, "@2x" and '-' are mapped to a valid
     * resource name); 0 when there is none, which is logged.
     */
    public static int getDrawableResource(String name) {
        return getDrawableResourceWithOptions(name, false);
    }

    /**
     * As getDrawableResource; with bSilent a missing drawable is not logged (the caller falls
     * back to something else).
     */
    public static int getDrawableResourceWithOptions(String name, boolean bSilent) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        String resName = name;
        int slash = resName.lastIndexOf('/');
        if (slash >= 0) {
            resName = resName.substring(slash + 1);
        }
        int dot = resName.lastIndexOf('.');
        if (dot > 0) {
            resName = resName.substring(0, dot);
        }
        resName = resName.replace("@2x", "").replace('-', '_').toLowerCase();
        int resId = ctx().getResources().getIdentifier(resName, "drawable", ctx().getPackageName());
        if (resId == 0 && !bSilent) {
            LogUtil.e(TAG, "Drawable not found: " + name);
        }
        return resId;
    }

    private static String withPngExtension(String name) {
        String last = name.substring(name.lastIndexOf('/') + 1);
        String noScale = last.replace("@2x", "");
        if (noScale.lastIndexOf('.') > 0) {
            return name;
        }
        return name + ".png";
    }

    /**
     * A missing asset (IOException) and undecodable data (decodeStream returning null) both give
     * null, so callers cannot tell them apart.
     */
    private static Bitmap decodeAsset(String assetPath) {
        AssetManager am = ctx().getAssets();
        InputStream is = null;
        try {
            is = am.open(assetPath);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Copies until read returns -1 and closes neither stream; the caller owns both.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Close errors are ignored because the data was already flushed, or the failure was already
     * logged.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
