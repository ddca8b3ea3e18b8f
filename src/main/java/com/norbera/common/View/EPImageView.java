/*
 * loadImage picks a source from the form of the name: a name starting with http is downloaded, one
 * containing a slash is decoded as a file, and anything else is looked up locally. Downloads go
 * through the app's image DownloadLibrary. The view registers itself as a listener and shows the
 * default image meanwhile. On DownloadLibraryUpdate it swaps in the downloaded file through post
 * and tells its Interface. mUrl holds the name last asked for, and every callback checks it, so a
 * reused view ignores downloads meant for an earlier name.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;

/**
 * An ImageView that loads its picture by name: an http(s) URL through the image download
 * library (the default image shows until the download is done), a file path, or a drawable or
 * bundled asset ("images/<name>") name. The owner hears of finished downloads through Interface.
 */
public class EPImageView extends ImageView implements DownloadLibraryItem.DownloadLibraryHandler {
    private static final String TAG = "EPImageView";

    public interface Interface {
        void onIconImageViewUpdate(String url);
    }

    /**
     * Receives onIconImageViewUpdate after a downloaded image is shown; may be null.
     */
    protected Interface mInterface;
    /**
     * Shown while a download runs and when a load fails; when it is null or empty, nothing is
     * shown then.
     */
    protected String mDefaultImageName = null;
    protected String mUrl = "";
    /**
     * Set by the first http load and kept afterwards, so later loads can unregister from it.
     */
    private DownloadLibrary mLibrary = null;

    public EPImageView(Context context, String defaultImageName, Interface iface) {
        super(context);
        mInterface = iface;
        mDefaultImageName = defaultImageName;
        ShowDefault();
    }

    /**
     * This constructor sets no default image, so nothing shows until loadImage is called.
     */
    public EPImageView(Context context, Interface iface) {
        super(context);
        mInterface = iface;
    }

    public void SetInterface(Interface iface) {
        mInterface = iface;
    }

    public String GetUrl() {
        return mUrl;
    }

    private void ShowDefault() {
        if (mDefaultImageName != null && !mDefaultImageName.equals(""))
            LoadLocal(mDefaultImageName);
    }

    /**
     * Shows the named image. An empty name shows the default image.
     */
    public void loadImage(String name) {
        // Drops the listener from any earlier download first, so a reused view is not told about
        // the previous URL.
        if (mLibrary != null)
            mLibrary.UnRegister(this);
        if (name == null || name.equals("")) {
            mUrl = "";
            ShowDefault();
            return;
        }
        mUrl = name;
        // The prefix test matches both http and https URLs.
        if (name.startsWith("http")) {
            LoadHttp(name);
        } else if (name.contains("/")) {
            Bitmap bmp = BitmapFactory.decodeFile(name);
            if (bmp != null)
                setImageBitmap(bmp);
            else
                ShowDefault();
        } else {
            LoadLocal(name);
        }
    }

    private boolean LoadLocal(String name) {
        // A drawable resource wins over an asset of the same name; the asset is looked for under
        // images/, so "logo" is read from images/logo.
        int res = FilesUtil.getDrawableResourceWithOptions(name, true);
        if (res != 0) {
            setImageResource(res);
            return true;
        }
        Bitmap bmp = FilesUtil.getBitmapFromAssetImages("images/" + name);
        if (bmp != null) {
            setImageBitmap(bmp);
            return true;
        }
        LogUtil.w(TAG, "No image named " + name);
        // Callers ignore this result, so on a miss the view keeps whatever it showed before.
        return false;
    }

    private void LoadHttp(String url) {
        mLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
        // With no library no download is possible, so the default image shows and no listener is
        // registered.
        if (mLibrary == null) {
            ShowDefault();
            return;
        }
        DownloadLibraryItem item = mLibrary.GetItem(url);
        // A file that has already been downloaded is shown at once, without registering.
        if (item != null && item.GetLocal() && ShowFile(item.GetFilePath()))
            return;

        ShowDefault();
        // Registration comes before AddItem or Download starts, so an update sent during those
        // calls still reaches this view.
        mLibrary.Register(this);
        // Unknown URLs are added to the library; known ones that are not yet local are downloaded
        // again.
        if (item == null) {
            if (!mLibrary.AddItem(url))
                LogUtil.e(TAG, "Unable to add image " + url);
        } else {
            item.Download();
        }
    }

    private boolean ShowFile(String path) {
        // Rejects null, a path ending in "/" and a missing file before decoding.
        if (path == null || path.endsWith("/") || !new File(path).exists())
            return false;
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null)
            return false;
        setImageBitmap(bmp);
        return true;
    }

    // DownloadLibraryHandler: only the download of the current URL matters.

    @Override
    public void DownloadLibraryUpdate(final String url) {
        // Updates for any URL other than the current one are ignored.
        if (url == null || !url.equals(mUrl) || mLibrary == null)
            return;
        final DownloadLibraryItem item = mLibrary.GetItem(url);
        if (item == null)
            return;
        // Unregisters once the current URL has finished, so no more updates for it arrive here.
        mLibrary.UnRegister(this);
        // Decoding and setImageBitmap run through post on the view's thread. mUrl is checked again
        // there because loadImage may have switched names in between.
        post(new Runnable() {
            public void run() {
                if (url.equals(mUrl) && ShowFile(item.GetFilePath()) && mInterface != null)
                    mInterface.onIconImageViewUpdate(url);
            }
        });
    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, boolean flag) {
        // On failure, the default image that LoadHttp already showed stays in place.
        if (url != null && url.equals(mUrl)) {
            LogUtil.e(TAG, "Image download failed: " + url);
            if (mLibrary != null)
                mLibrary.UnRegister(this);
        }
    }

    /**
     * Progress and the remaining error callbacks are ignored.
     */
    @Override
    public void DownloadLibraryUpdatePercent(String url, int percent) {
    }

    @Override
    public void DownloadLibraryAuthenticationError(String url) {
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String url) {
    }

    @Override
    public void DownloadLibraryPermissionError(String url) {
    }
}
