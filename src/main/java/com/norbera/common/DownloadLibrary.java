/*
 * Keeps the index and the files of a download library consistent across threads. AddItem registers
 * a URL, saves the index and starts the fetch, while AddItemList only registers URLs; Download and
 * AddNextToDownload queue them later. DownloadItem marks an item and submits Fetch to a lazily
 * made single-thread executor. Fetch writes to a ".part" file, renames it, updates the flags under
 * the lock on this, saves the index and posts the result code to the main thread. items,
 * itemsByUrl and the item flags are shared with the worker thread and are changed only while
 * holding that lock. init must run first, because until then the library is empty.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A persisted set of remote files kept on the device. The index file (one line per item: url,
 * local path, local flag, post flag, encrypt flag) lives at FilesUtil.getFile(confid, libName);
 * the files go to FilesUtil.getDir(confid)/dirName (plus a folder per URL for a package library). Items are fetched one at a time on the
 * library's own thread through NetworkFile, and each outcome is passed, on the main thread, to
 * this library's handler methods, which hand it on to every registered handler. After a
 * successful download the next pending item follows.
 */
public class DownloadLibrary implements DownloadLibraryItem.DownloadLibraryHandler {
    private static final String TAG = "DownloadLibrary";

    /**
     * "" means a plain library; a non-empty URL gives the files a hashed subfolder and is the
     * prefix that bForcePath strips.
     */
    protected String url;
    /**
     * Default encrypt flag for AddItem(String) and AddItemList.
     */
    protected boolean bEncrypt;
    protected String libName;
    protected String dirName;
    protected boolean bForcePath;
    /**
     * When set, NotifyDownloadLibraryUpdate also notifies the owner's library with the owner's
     * URL, and so on up the chain.
     */
    protected DownloadLibraryItem owner;
    protected String confid;
    /**
     * Default credentials copied into every item that AddItem(String) or AddItemList creates.
     */
    protected String user = "";
    protected String pass = "";

    /**
     * The list keeps index order: Save writes it in this order and AddNextToDownload picks the
     * first pending entry. The map gives lookup by URL; the two are kept in step under the lock.
     */
    private final ArrayList<DownloadLibraryItem> items = new ArrayList<DownloadLibraryItem>();
    private final HashMap<String, DownloadLibraryItem> itemsByUrl = new HashMap<String, DownloadLibraryItem>();
    /**
     * Copy-on-write, so the main-thread loops below iterate a snapshot, and a handler may register
     * or unregister during a callback without breaking the loop.
     */
    private final List<DownloadLibraryItem.DownloadLibraryHandler> handlers =
            new CopyOnWriteArrayList<DownloadLibraryItem.DownloadLibraryHandler>();
    /**
     * Copied into each item that NewItem creates after it is set; items already present keep what
     * they had.
     */
    private NetworkFile.NetworkFileHandler networkFileHandler = null;
    /**
     * Created on the first DownloadItem and set to null by cancel; Fetch reads whether it is null
     * to decide whether to continue the chain.
     */
    private ExecutorService executor = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param url        URL the library stands for (an xpub package), or "" for a plain library
     * @param bEncrypt   store new items encrypted
     * @param libName    index file name
     * @param dirName    folder of the downloaded files
     * @param bForcePath keep each file's path below url instead of storing it by name
     * @param owner      the item of another library this library belongs to, or null
     * @param confid     event the files belong to ("" for the shared folder)
     */
    public DownloadLibrary(String url, boolean bEncrypt, String libName, String dirName, boolean bForcePath,
                           DownloadLibraryItem owner, String confid) {
        // Null becomes "", so the url.length() checks in GetDir and RelPathFor cannot throw.
        this.url = (url == null) ? "" : url;
        this.bEncrypt = bEncrypt;
        this.libName = libName;
        this.dirName = dirName;
        this.bForcePath = bForcePath;
        this.owner = owner;
        this.confid = (confid == null) ? "" : confid;
    }

    /**
     * Renames only when the old file exists and the new name is free, so an existing file is never
     * overwritten.
     */
    public static boolean RenameLibrary(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        if (oldFile.exists() && !newFile.exists()) {
            return oldFile.renameTo(newFile);
        }
        return false;
    }

    /** Loads the index and makes sure the files folder exists. */
    public boolean init() {
        File dir = new File(GetDir());
        // A folder that cannot be created is only logged; init still reads the index and returns
        // true.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.e(TAG, "Unable to create " + dir);
        }
        synchronized (this) {
            // Cleared first, so calling init again reloads the index from disk instead of merging
            // with it.
            items.clear();
            itemsByUrl.clear();
            File index = new File(GetIndexPath());
            // A missing index means an empty library and still counts as success.
            if (!index.exists()) {
                return true;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields. For example, "u\tp\t1\t0\t" still
                    // splits into 5 fields, and its empty f[4] reads as not encrypted.
                    String[] f = line.split("\t", -1);
                    // Short lines and lines with an empty URL are skipped; for a repeated URL the
                    // first line wins.
                    if (f.length < 5 || f[0].length() == 0 || itemsByUrl.containsKey(f[0])) {
                        continue;
                    }
                    DownloadLibraryItem item = new DownloadLibraryItem(this, f[0], f[1]);
                    // Only the exact value "1" counts as true.
                    item.bLocal = f[2].equals("1");
                    item.bPost = f[3].equals("1");
                    item.bEncrypt = f[4].equals("1");
                    items.add(item);
                    itemsByUrl.put(f[0], item);
                }
            } catch (IOException e) {
                // Items read before the error stay loaded, and init still returns true.
                LogUtil.e(TAG, "Unable to read " + index + ": " + e.getLocalizedMessage());
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (IOException e) { }
                }
            }
        }
        return true;
    }

    String GetIndexPath() {
        return FilesUtil.getFile(confid, libName);
    }

    /** The files folder; a library standing for a URL (a package) gets a subfolder of its own. */
    String GetDir() {
        String dir = FilesUtil.getDir(confid) + "/" + dirName;
        // The subfolder name is the URL's MD5 as 32 hex characters, so each package gets a
        // separate folder under dirName.
        return url.length() > 0 ? dir + "/" + Md5(url) : dir;
    }

    public String GetURL() {
        return url;
    }

    private synchronized void Save() {
        File index = new File(GetIndexPath());
        // Written to a ".tmp" file first and renamed afterwards, so the index is replaced only
        // once the whole list has been written.
        File tmp = new File(index.getPath() + ".tmp");
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            for (DownloadLibraryItem item : items) {
                // One tab-separated line per item, in the same five-field order that init reads
                // back.
                w.write(item.GetURL() + "\t" + item.GetRelPath() + "\t" + (item.bLocal ? "1" : "0") + "\t"
                        + (item.bPost ? "1" : "0") + "\t" + (item.bEncrypt ? "1" : "0") + "\n");
            }
            w.close();
            w = null;
            if (!tmp.renameTo(index)) {
                LogUtil.e(TAG, "Unable to write " + index);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to write " + index + ": " + e.getLocalizedMessage());
        } finally {
            if (w != null) {
                try { w.close(); } catch (IOException e) { }
            }
        }
    }

    /** Where below the library folder the file of this URL goes; "" if the URL names no file. */
    private String RelPathFor(String itemUrl) {
        String path = itemUrl;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int h = path.indexOf('#');
        if (h >= 0) {
            path = path.substring(0, h);
        }
        if (bForcePath && url.length() > 0 && path.startsWith(url)) {
            String rel = path.substring(url.length());
            while (rel.startsWith("/")) {
                rel = rel.substring(1);
            }
            return Decode(rel).replace("..", "_");
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.indexOf("://") >= 0 && path.indexOf('/', path.indexOf("://") + 3) < 0) {
            name = "";      // bare host, no file
        }
        // An encoded slash (%2F) decodes to '/', which is replaced so the result stays a single
        // file name.
        name = Decode(name).replace("/", "_");
        if (name.length() == 0) {
            return "";
        }
        // two URLs ending in the same name get different files
        for (DownloadLibraryItem item : items) {
            // A clash with an existing path gets the first 8 hex digits of this URL's MD5 as a
            // prefix, as in "1a2b3c4d_b.pdf".
            if (item.GetRelPath().equals(name)) {
                return Md5(itemUrl).substring(0, 8) + "_" + name;
            }
        }
        return name;
    }

    private static String Decode(String s) {
        try {
            // '+' is escaped first so URLDecoder keeps it as a plus rather than a space: "a+b%20c"
            // decodes to "a+b c". A malformed escape returns the input unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String Md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Each byte becomes two lowercase hex digits, so 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // The fallback is the hex hash code (1 to 8 characters) followed by eight zeros, which
            // is at least 9 characters, so substring(0, 8) in RelPathFor still works.
            return Integer.toHexString(s.hashCode()) + "00000000";
        }
    }

    private synchronized DownloadLibraryItem NewItem(String itemUrl, String itemUser, String itemPass,
                                                     boolean itemPost, boolean itemEncrypt) {
        if (itemUrl == null || itemUrl.length() == 0) {
            return null;
        }
        // A known URL returns the existing item; the credentials and flags passed in are then
        // ignored.
        DownloadLibraryItem item = itemsByUrl.get(itemUrl);
        if (item != null) {
            return item;
        }
        String rel = RelPathFor(itemUrl);
        // A URL that yields no file name is not added at all.
        if (rel.length() == 0) {
            LogUtil.e(TAG, "No file name in " + itemUrl);
            return null;
        }
        item = new DownloadLibraryItem(this, itemUrl, rel);
        item.SetUsernamePassword(itemUser, itemPass);
        item.bPost = itemPost;
        item.bEncrypt = itemEncrypt;
        item.networkFileHandler = networkFileHandler;
        items.add(item);
        itemsByUrl.put(itemUrl, item);
        return item;
    }

    /** Adds the URL (if new) and starts its download. False if the URL names no file. */
    public boolean AddItem(String itemUrl) {
        // Uses the library's credentials and encrypt flag, and a plain (non-POST) request.
        return AddItem(itemUrl, user, pass, false, bEncrypt);
    }

    public boolean AddItem(String itemUrl, boolean bEncrypt) {
        return AddItem(itemUrl, user, pass, false, bEncrypt);
    }

    public boolean AddItem(String itemUrl, String itemUser, String itemPass, boolean itemPost, boolean itemEncrypt) {
        DownloadLibraryItem item = NewItem(itemUrl, itemUser, itemPass, itemPost, itemEncrypt);
        if (item == null) {
            return false;
        }
        // Saved before the download starts, so the index lists the item even if the fetch never
        // completes. For a known URL, Download returns early when the local file is already there.
        Save();
        item.Download();
        return true;
    }

    /** Adds the URLs without starting downloads; Download() or AddNextToDownload() fetch them. */
    public boolean AddItemList(ArrayList<String> list) {
        boolean bRes = true;
        for (String itemUrl : list) {
            // One unusable URL makes the result false, but the other URLs are still added; the
            // index is saved once at the end.
            if (NewItem(itemUrl, user, pass, false, bEncrypt) == null) {
                bRes = false;
            }
        }
        Save();
        return bRes;
    }

    public synchronized DownloadLibraryItem GetItem(String itemUrl) {
        if (itemUrl == null) {
            return null;
        }
        return itemsByUrl.get(itemUrl);
    }

    public synchronized DownloadLibraryItem GetItem(int i) {
        return items.get(i);
    }

    /** The item whose local file has this name (or path below the library folder). */
    public synchronized DownloadLibraryItem GetItemByPath(String name) {
        for (DownloadLibraryItem item : items) {
            // Matches either the path below the folder or the bare file name; the first match in
            // index order is returned.
            if (item.GetRelPath().equals(name) || item.GetFileNameNoPath().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public synchronized int GetNumItems() {
        return items.size();
    }

    public synchronized int GetNumItemLocal() {
        int n = 0;
        for (DownloadLibraryItem item : items) {
            if (item.bLocal) {
                n++;
            }
        }
        return n;
    }

    public synchronized boolean AllLocal() {
        for (DownloadLibraryItem item : items) {
            if (!item.bLocal) {
                return false;
            }
        }
        return true;
    }

    /** Forgets the downloaded file so the item is fetched again. */
    public void ResetItem(String itemUrl) {
        DownloadLibraryItem item = GetItem(itemUrl);
        if (item == null) {
            return;
        }
        synchronized (this) {
            // The flags are cleared under the lock, but nothing is queued; the next Download or
            // AddNextToDownload fetches the item again.
            item.bLocal = false;
            item.bFailed = false;
        }
        new File(item.GetFilePath()).delete();
        Save();
    }

    /** Removes the item and its file. */
    public void DeleteItem(String itemUrl) {
        DownloadLibraryItem item;
        synchronized (this) {
            // Removed under the lock, so a Fetch still running for this URL finds it gone and
            // neither saves nor reports.
            item = itemsByUrl.remove(itemUrl);
            if (item == null) {
                return;
            }
            items.remove(item);
        }
        new File(item.GetFilePath()).delete();
        Save();
    }

    public void SetUsernamePassword(String user, String pass) {
        this.user = (user == null) ? "" : user;
        this.pass = (pass == null) ? "" : pass;
    }

    public void SetNetworkFileHandler(NetworkFile.NetworkFileHandler handler) {
        this.networkFileHandler = handler;
    }

    public void Register(DownloadLibraryItem.DownloadLibraryHandler handler) {
        // Ignores null and duplicates, and ignores the library itself, whose handler methods
        // forward to this list and would otherwise call themselves.
        if (handler != null && handler != this && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void UnRegister(DownloadLibraryItem.DownloadLibraryHandler handler) {
        handlers.remove(handler);
    }

    /** Queues every pending item. */
    public boolean Download() {
        ArrayList<DownloadLibraryItem> pending = new ArrayList<DownloadLibraryItem>();
        synchronized (this) {
            for (DownloadLibraryItem item : items) {
                // Unlike AddNextToDownload, failed items are queued here as well.
                if (!item.bLocal && !item.bDownloading) {
                    pending.add(item);
                }
            }
        }
        for (DownloadLibraryItem item : pending) {
            item.Download();
        }
        return true;
    }

    /** Queues the first pending item that has not failed yet; false if there is none. */
    public boolean AddNextToDownload() {
        DownloadLibraryItem next = null;
        synchronized (this) {
            for (DownloadLibraryItem item : items) {
                // While any item is downloading, nothing more is queued.
                if (item.bDownloading) {
                    return true;    // the chain is running; it picks the next one itself
                }
            }
            for (DownloadLibraryItem item : items) {
                // Failed items are skipped so a failing URL is not retried without end; ResetItem
                // or Download makes it eligible again.
                if (!item.bLocal && !item.bFailed) {
                    next = item;
                    break;
                }
            }
        }
        return next != null && next.Download();
    }

    /** Drops the queued downloads; one already transferring runs to its end. */
    public synchronized void cancel() {
        if (executor != null) {
            // shutdownNow drops the Fetch tasks still waiting in the queue; clearing bDownloading
            // lets DownloadItem queue those items again on a new executor.
            executor.shutdownNow();
            executor = null;
        }
        for (DownloadLibraryItem item : items) {
            item.bDownloading = false;
        }
    }

    /** Stops the downloads, saves the index and forgets the handlers. */
    public void Close() {
        // cancel runs before Save, so the saved flags no longer show any item as downloading.
        cancel();
        Save();
        handlers.clear();
    }

    boolean DownloadItem(final DownloadLibraryItem item) {
        synchronized (this) {
            if (item.GetRelPath().length() == 0) {
                return false;
            }
            // An item that is already queued is not queued a second time.
            if (item.bDownloading) {
                return true;
            }
            // An item marked local whose file has disappeared is downloaded again.
            if (item.bLocal && new File(item.GetFilePath()).isFile()) {
                return true;
            }
            item.bLocal = false;
            item.bFailed = false;
            item.bDownloading = true;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "DownloadLibrary " + libName);
                        // A daemon thread does not keep the process alive, and the thread name
                        // carries libName.
                        t.setDaemon(true);
                        return t;
                    }
                });
            }
            executor.execute(new Runnable() {
                public void run() {
                    Fetch(item);
                }
            });
        }
        return true;
    }

    private void Fetch(final DownloadLibraryItem item) {
        final String itemUrl = item.GetURL();
        File file = new File(item.GetFilePath());
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory()) {
            folder.mkdirs();
        }
        // The download goes to a ".part" file, so the real file only appears once it is complete.
        File part = new File(file.getPath() + ".part");
        final NetworkFile.NetworkFileHandler progress = new NetworkFile.NetworkFileHandler() {
            // Progress goes to the item's own handler directly on the worker thread, and to the
            // library's handlers through a post to the main thread.
            public void NetworkFileProgressUpdate(final String u, final int percent) {
                if (item.networkFileHandler != null) {
                    item.networkFileHandler.NetworkFileProgressUpdate(itemUrl, percent);
                }
                mainHandler.post(new Runnable() {
                    public void run() { DownloadLibraryUpdatePercent(itemUrl, percent); }
                });
            }
        };

        LogUtil.i(TAG, "Downloading " + itemUrl);
        NetworkFile nf = new NetworkFile();
        int rc = nf.readFileFromNetwork(itemUrl, part.getPath(), item.bEncrypt, item.user, item.pass, item.bPost, progress);

        boolean bSuccess = false;
        boolean bRunning = false;
        synchronized (this) {
            item.bDownloading = false;
            if (rc == NetworkFile.SUCCESS) {
                // The old file is removed first, so the rename of the ".part" file has nothing in
                // its way.
                file.delete();
                bSuccess = part.renameTo(file);
                item.bLocal = bSuccess;
            } else {
                part.delete();
            }
            // Any failure, including a failed rename after a successful transfer, marks the item
            // as failed.
            item.bFailed = !bSuccess;
            // Read under the lock: after cancel, executor is null and the chain does not continue.
            bRunning = executor != null;
            // Such an item is neither saved to the index nor reported to the handlers.
            if (!itemsByUrl.containsKey(itemUrl)) {
                return;     // deleted meanwhile
            }
        }
        Save();

        // A successful transfer whose rename failed is reported as FILE_INVALID.
        final int code = (rc == NetworkFile.SUCCESS && !bSuccess) ? NetworkFile.FILE_INVALID : rc;
        mainHandler.post(new Runnable() {
            public void run() {
                switch (code) {
                    case NetworkFile.SUCCESS:
                        DownloadLibraryUpdate(itemUrl);
                        break;
                    case NetworkFile.AUTHENTICATION_ERROR:
                        DownloadLibraryAuthenticationError(itemUrl);
                        break;
                    case NetworkFile.PERMISSION_ERROR:
                        DownloadLibraryPermissionError(itemUrl);
                        break;
                    case NetworkFile.DOES_NOT_EXIST:
                        DownloadLibraryFileNotFoundError(itemUrl);
                        break;
                    default:
                        // bFileErr is true only for a full device or an invalid file.
                        DownloadLibraryUpdateFailed(itemUrl,
                                code == NetworkFile.NO_SPACE_LEFT_ON_DEVICE || code == NetworkFile.FILE_INVALID);
                        break;
                }
            }
        });
        // Only a success continues the chain; after a failure, nothing is queued until
        // AddNextToDownload or Download is called again.
        if (bSuccess && bRunning) {
            AddNextToDownload();
        }
    }

    /** Tells every registered handler that url has been updated. */
    public void NotifyDownloadLibraryUpdate(final String updatedUrl) {
        // Runs on the main thread and then walks up the owner chain, so a package's parent library
        // also hears about the update.
        mainHandler.post(new Runnable() {
            public void run() {
                for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
                    h.DownloadLibraryUpdate(updatedUrl);
                }
                if (owner != null) {
                    owner.GetLibrary().NotifyDownloadLibraryUpdate(owner.GetURL());
                }
            }
        });
    }

    // Outcomes of this library's items (main thread), handed on to the registered handlers.

    @Override
    public void DownloadLibraryUpdate(String itemUrl) {
        // Fetch posts to the main thread, so these forwarding methods run there.
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryUpdate(itemUrl);
        }
    }

    @Override
    public void DownloadLibraryUpdateFailed(String itemUrl, boolean bFileErr) {
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryUpdateFailed(itemUrl, bFileErr);
        }
    }

    @Override
    public void DownloadLibraryUpdatePercent(String itemUrl, int percent) {
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryUpdatePercent(itemUrl, percent);
        }
    }

    @Override
    public void DownloadLibraryAuthenticationError(String itemUrl) {
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryAuthenticationError(itemUrl);
        }
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String itemUrl) {
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryFileNotFoundError(itemUrl);
        }
    }

    @Override
    public void DownloadLibraryPermissionError(String itemUrl) {
        for (DownloadLibraryItem.DownloadLibraryHandler h : handlers) {
            h.DownloadLibraryPermissionError(itemUrl);
        }
    }
}
