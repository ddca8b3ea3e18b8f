/*
 * Keeps the maps a page shows and makes their images local. DownloadAndUpdatePath rewrites each
 * http path whose image is already downloaded to its file and starts the download of the others.
 * It registers this handler with the image library at most once, tracked by bRegistered. When a
 * download finishes, a map in mapInfoList whose path still equals that url makes the page reload.
 * Pause and Destroy unregister, and Resume registers again.
 */
package com.norbera.common.WebAction;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.MapInfo;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * Base of the map page handlers of EPWebView: keeps the maps the page shows, swaps a map image
 * that is still on http for its downloaded file, starts the download of one that is not yet
 * local, and redraws the page when such a download completes.
 */
public class MapIndexWebAction extends EPWebActionHandler implements DownloadLibraryItem.DownloadLibraryHandler
{
    private static final String TAG = "MapIndexWebAction";

    protected ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
    protected String indexUrl;
    /**
     * True while this handler is registered with the image library; it keeps Register and
     * UnRegister from being called twice.
     */
    protected boolean bRegistered = false;

    MapIndexWebAction(String error, String url)
    {
        super(error);
        indexUrl = url;
    }

    /**
     * For each map whose path is an http link: a downloaded image replaces the link with its local
     * file; otherwise its download is started and this handler waits for it.
     */
    protected void DownloadAndUpdatePath(ArrayList<MapInfo> mapInfos)
    {
        DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();

        for (int i = 0; i < mapInfos.size(); ++i) {
            MapInfo info = mapInfos.get(i);
            // Paths not starting with "http" are already local and stay as they are.
            if (!info.path.startsWith("http")) {
                continue;
            }
            DownloadLibraryItem item = library.GetItem(info.path);
            if (item != null && item.GetLocal()) {
                // Rewrites the MapInfo in the caller's list in place; later url matches then no
                // longer see this map.
                info.path = item.GetFilePath();
                continue;
            }
            // Registration happens once, before the first download starts, so that download's
            // callbacks reach this handler.
            if (!bRegistered) {
                library.Register(this);
                bRegistered = true;
            }
            if (item == null) {
                // An unknown url is added and then looked up again; if the lookup still gives
                // null, no download starts for it.
                library.AddItem(info.path);
                item = library.GetItem(info.path);
            }
            if (item != null) {
                item.Download();
            }
        }
    }

    /**
     * A map image has been downloaded; the page is drawn again.
     */
    protected void ReloadImage(String mapName)
    {
        if (epWebView != null) {
            epWebView.LoadPage();
        }
    }

    @Override
    public void DownloadLibraryUpdate(String url)
    {
        // Only the first map whose path still equals the finished url causes a reload; a url
        // matching no map is ignored.
        for (int i = 0; i < mapInfoList.size(); i++) {
            if (mapInfoList.get(i).path.equals(url)) {
                ReloadImage(mapInfoList.get(i).mapname);
                break;
            }
        }
    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, boolean bFileErr)
    {
        LogUtil.e(TAG, "Map image download failed: " + url);
    }

    @Override
    public void DownloadLibraryUpdatePercent(String url, int percent)
    {
    }

    @Override
    public void DownloadLibraryAuthenticationError(String url)
    {
        LogUtil.e(TAG, "Map image download not authorised: " + url);
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String url)
    {
        LogUtil.e(TAG, "Map image not found: " + url);
    }

    @Override
    public void DownloadLibraryPermissionError(String url)
    {
        LogUtil.e(TAG, "Map image cannot be stored: " + url);
    }

    @Override
    public void Pause()
    {
        super.Pause();
        // While paused, no download event reaches this handler, so the page is not reloaded;
        // Resume registers again.
        UnRegisterDownloads();
    }

    @Override
    public void Resume()
    {
        super.Resume();
        // Resume registers even when no download is pending.
        if (!bRegistered) {
            App.data().getDownloadLibraryManager().getImageLibrary().Register(this);
            bRegistered = true;
        }
    }

    @Override
    public void Destroy()
    {
        UnRegisterDownloads();
    }

    protected void UnRegisterDownloads()
    {
        if (bRegistered) {
            App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
            bRegistered = false;
        }
    }
}
