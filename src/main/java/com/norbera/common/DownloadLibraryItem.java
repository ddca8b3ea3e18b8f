/*
 * Holds the state of one remote file tracked by a download library. The library creates each item
 * with a URL and a path relative to its folder, and the item hands queuing and resetting back to
 * that library. The flags and fetch options are package-visible fields, so the library can read
 * and change them directly. Callers set credentials, POST, encryption and a network handler
 * through the setters before calling Download.
 */
package com.norbera.common;

import java.io.File;

/**
 * One remote file of a DownloadLibrary: its URL, the local file it is stored in, whether that file
 * is complete, and how to fetch it (credentials, POST, encryption). Download() queues it on the
 * library's download thread; the outcome reaches the library's registered handlers.
 */
public class DownloadLibraryItem {

    /** Download outcomes, always delivered on the main thread. */
    public interface DownloadLibraryHandler {
        void DownloadLibraryUpdate(String url);
        void DownloadLibraryUpdateFailed(String url, boolean bFileErr);
        void DownloadLibraryUpdatePercent(String url, int percent);
        void DownloadLibraryAuthenticationError(String url);
        void DownloadLibraryFileNotFoundError(String url);
        void DownloadLibraryPermissionError(String url);
    }

    private final DownloadLibrary library;
    private final String url;
    private final String relPath;     // path below the library folder; "" when the URL names no file
    /**
     * bLocal, bDownloading and bFailed are never changed in this class; they are package-private
     * so the owning library can update them as a download moves on.
     */
    boolean bLocal = false;
    boolean bDownloading = false;
    boolean bFailed = false;
    boolean bPost = false;
    boolean bEncrypt = false;
    String user = "";
    String pass = "";
    NetworkFile.NetworkFileHandler networkFileHandler = null;

    DownloadLibraryItem(DownloadLibrary library, String url, String relPath) {
        this.library = library;
        this.url = url;
        this.relPath = relPath;
    }

    public DownloadLibrary GetLibrary() {
        return library;
    }

    public String GetURL() {
        return url;
    }

    String GetRelPath() {
        return relPath;
    }

    /**
     * Keeps only the part after the last slash, so "docs/a/b.pdf" gives "b.pdf". A path with no
     * slash is returned whole.
     */
    public String GetFileNameNoPath() {
        int i = relPath.lastIndexOf('/');
        return i >= 0 ? relPath.substring(i + 1) : relPath;
    }

    public String GetFilePath() {
        return library.GetDir() + "/" + relPath;
    }

    /** True once the file has been downloaded completely. */
    public boolean GetLocal() {
        return bLocal;
    }

    /** Like GetLocal, but also checks that the file is still on the device. */
    public boolean Local() {
        // All three checks must hold. A flagged item with an empty relPath, or whose file has gone
        // from the disk, counts as not local.
        if (bLocal && relPath.length() > 0 && new File(GetFilePath()).isFile()) {
            return true;
        }
        // A flag that no longer matches the disk is reported to the library through ResetItem with
        // this URL. An item that was never flagged local is left untouched.
        if (bLocal) {
            library.ResetItem(url);
        }
        return false;
    }

    /**
     * Queues the download unless the file is already local or on its way. Returns false if the
     * item cannot be downloaded (its URL names no file).
     */
    public boolean Download() {
        return library.DownloadItem(this);
    }

    public void SetUsernamePassword(String user, String pass) {
        // Null arguments become empty strings, so this setter never stores null credentials.
        this.user = (user == null) ? "" : user;
        this.pass = (pass == null) ? "" : pass;
    }

    public void SetPost(boolean bPost) {
        this.bPost = bPost;
    }

    public void SetEncrypt(boolean bEncrypt) {
        this.bEncrypt = bEncrypt;
    }

    public void SetNetworkFileHandler(NetworkFile.NetworkFileHandler handler) {
        this.networkFileHandler = handler;
    }
}
