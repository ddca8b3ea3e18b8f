/*
 * Installs one data version of an event in a strict order. It fetches the manifest into memory and
 * parses it, downloads every archive to a temporary file and then to its final name, and unpacks
 * them all. It then checks each item file and each database, and only after that stores the
 * manifest. Any failed step stops at once through fail, which records the error and reports it: as
 * a -1 progress event, or as a system status message when progress reporting is off. Cancellation
 * is a flag checked between archives and between read buffers, so cancel() may be called from
 * another thread.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.SystemStatusMessage;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one published version of an event's data and installs it in the event directory.
 * The manifest is fetched from its URL; the archives it lists ("package" when it lists none) are
 * fetched beside it as name_version.zip, unpacked into the event directory and checked against
 * the manifest's items; the manifest itself is written last, which makes the new version the
 * event's local one. download() runs synchronously.
 */
public class ManifestDownload {
    private static final String TAG = "ManifestDownload";

    /**
     * Applies separately to connecting and to each read, so a slow but steady transfer is not cut
     * off.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Progress of a download (posted on the EventBus when progress reporting is on): percent 0 to
     * 100, or -1 when the download failed.
     */
    public static class ManifestDownloadEvent {
        public final String confid;
        public final int percent;

        public ManifestDownloadEvent(String confid, int percent) {
            this.confid = confid;
            this.percent = percent;
        }
    }

    private final String mConfid;
    /**
     * Replaced by the manifest's own version during download, and that value is then used in the
     * archive names.
     */
    private int mVersion;
    private final String mUrl;
    private final boolean bReportProgress;

    /**
     * Set once every archive is downloaded. bUnpackSuccess is set only once the manifest is
     * stored.
     */
    private boolean bDownloadSuccess = false;
    private boolean bUnpackSuccess = false;
    private String mError = "";
    private volatile boolean bCanceled = false;

    /**
     * version is the data version expected at url (0 or less: whatever the manifest says);
     * bReportProgress posts ManifestDownloadEvents.
     */
    public ManifestDownload(String confid, int version, String url, boolean bReportProgress) {
        mConfid = confid != null ? confid : "";
        mVersion = version;
        mUrl = url;
        this.bReportProgress = bReportProgress;
    }

    public boolean downloadSuccess() {
        return bDownloadSuccess;
    }

    public boolean unpackSuccess() {
        return bUnpackSuccess;
    }

    public String getError() {
        return mError;
    }

    public int getVersion() {
        return mVersion;
    }

    public void cancel() {
        bCanceled = true;
    }

    private void progress(int percent) {
        if (bReportProgress) {
            EventBus.getDefault().post(new ManifestDownloadEvent(mConfid, percent));
        }
    }

    /**
     * Always returns false so that callers can write return fail(...).
     */
    private boolean fail(String error) {
        mError = error;
        LogUtil.e(TAG, error);
        progress(-1);
        if (!bReportProgress) {
            // The status message goes only to callers that get no progress events. A later
            // successful download removes it through its source "manifest".
            App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest",
                    SystemStatusMessage.MESSAGE_DOWNLOAD_FAILED, 5, "#de1623",
                    SystemStatusMessage.ICON_ALERT, SystemStatusMessage.URN_HELP_PAGE_DOWNLOAD_FAILED));
        }
        return false;
    }

    /**
     * Downloads and installs the data; true when the new version is in place.
     */
    public boolean download() {
        // Resets the results of any earlier run, so a reused object reports only this run.
        bDownloadSuccess = false;
        bUnpackSuccess = false;
        mError = "";
        if (mUrl == null || mUrl.length() == 0) {
            return fail("No manifest url");
        }
        progress(0);

        byte[] manifestBytes = fetch(mUrl);
        if (manifestBytes == null) {
            return fail("Unable to download manifest " + mUrl);
        }
        ManifestParser.Content content = ManifestParser.parse(new ByteArrayInputStream(manifestBytes));
        if (content == null) {
            return fail("Invalid manifest " + mUrl);
        }
        // A differing version is only logged; the manifest's own version is used from here on.
        if (mVersion > 0 && content.version != mVersion) {
            LogUtil.w(TAG, "Manifest version " + content.version + " instead of " + mVersion);
        }
        mVersion = content.version;

        // A failed create is acceptable when the directory already exists.
        if (!FilesUtil.createEventDirectory(mConfid) && !new File(FilesUtil.getDir(mConfid)).isDirectory()) {
            return fail("Unable to create the event directory");
        }
        // Archives are fetched from beside the manifest: "a/b/manifest.xml" gives the base "a/b/".
        // A url without '/' gives an empty base.
        String base = mUrl.substring(0, mUrl.lastIndexOf('/') + 1);
        List<String> archives = new ArrayList<String>(content.archives);
        if (archives.isEmpty()) {
            archives.add("package");
        }

        // download every archive
        List<String> zipNames = new ArrayList<String>();
        for (int i = 0; i < archives.size(); i++) {
            if (bCanceled) {
                return fail("Download canceled");
            }
            // For example, archive "package" at version 7 is fetched as package_7.zip and stored
            // under that name in the event directory.
            String zipName = archives.get(i) + "_" + mVersion + ".zip";
            String target = FilesUtil.getFile(mConfid, zipName);
            if (!fetchToFile(base + zipName, target)) {
                // Keeps a reason already set by fetchToFile, such as cancellation or lack of
                // storage, in place of the generic message.
                if (mError.length() == 0) {
                    mError = "Unable to download " + zipName;
                }
                return fail(mError);
            }
            zipNames.add(zipName);
            // Downloads fill 10 to 80 percent. With three archives, integer division gives the
            // steps 33, 56 and 80.
            progress(10 + 70 * (i + 1) / archives.size());
        }
        // Unpacking starts only after every archive is on disk, so a failed download unpacks
        // nothing.
        bDownloadSuccess = true;

        // unpack them
        String dir = FilesUtil.getDir(mConfid);
        for (String zipName : zipNames) {
            if (!FilesUtil.unzip(dir, "/" + zipName)) {
                return fail("Unable to unpack " + zipName);
            }
        }
        progress(90);

        // every item of the new manifest must now be there
        List<ManifestItem> items = new ArrayList<ManifestItem>();
        // Builds the new manifest's items into a separate list, used only to check the unpacked
        // files.
        ManifestParser.fillItems(mConfid, content, items);
        for (ManifestItem item : items) {
            if (!item.FileExists()) {
                return fail("File not found: " + item.GetFileName());
            }
            if (item.GetType() == ManifestItem.ManifestType_t.ManifestTypeDb
                    && !NorbeRaDatabase.checkDatabaseWithPath(item.GetFilePath())) {
                return fail("File not found: valid database " + item.GetFileName());
            }
        }

        // Written last: until this succeeds, the event's local manifest still describes the
        // previous version.
        if (!writeFile(manifestBytes, FilesUtil.getFile(mConfid, ManifestParser.MANIFEST_FILE))) {
            return fail("Unable to store the manifest");
        }
        bUnpackSuccess = true;
        App.getSystemStatusManager().clearMessageFromSource("manifest");
        progress(100);
        LogUtil.i(TAG, "Installed manifest version " + mVersion + " of " + mConfid);
        return true;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        return conn;
    }

    private byte[] fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Any status other than 200 counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, "GET " + url + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            // The whole body is held in memory, which is used only for the manifest; archives go
            // through fetchToFile.
            byte[] data = EPUtility.ReadAllBytes(in);
            in.close();
            return data;
        } catch (IOException e) {
            LogUtil.e(TAG, "GET " + url + ": " + e.getLocalizedMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean fetchToFile(String url, String target) {
        HttpURLConnection conn = null;
        File tmp = new File(target + ".tmp");
        try {
            conn = open(url);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, "GET " + url + ": HTTP " + conn.getResponseCode());
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked for every 8 KB buffer, so a cancel takes effect partway through a
                    // file. The partial temporary file is deleted in finally.
                    if (bCanceled) {
                        mError = "Download canceled";
                        return false;
                    }
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            File dest = new File(target);
            // The old file is removed so the rename can take its name.
            dest.delete();
            return tmp.renameTo(dest);
        } catch (IOException e) {
            // Full storage is recognized by the text ENOSPC in the exception message. It sets the
            // app-wide flag and a specific error.
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                App.data().bInsufficientSpace = true;
                mError = "Insufficient storage";
            }
            LogUtil.e(TAG, "GET " + url + ": " + e.getLocalizedMessage());
            return false;
        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // what a failed or canceled transfer left behind.
            tmp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uses the same temporary-file-then-rename steps as fetchToFile, so the real name only ever
     * receives a completely written file.
     */
    private static boolean writeFile(byte[] data, String path) {
        File tmp = new File(path + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            File dest = new File(path);
            dest.delete();
            return tmp.renameTo(dest);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write " + path + ": " + e.getLocalizedMessage());
            tmp.delete();
            return false;
        }
    }
}
