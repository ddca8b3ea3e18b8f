/*
 * Keeps map images available on the device through the image download library and tells the page
 * when a map file changes. DownloadAndUpdatePath swaps a remote map path for its downloaded file,
 * or starts the download with this handler registered as a listener. When an item updates,
 * DownloadLibraryUpdate finds the map whose remote path equals the item key, and ReloadImage sends
 * the new path to the page through epMap.MappathUpdated. onResume registers the listener and
 * onPause unregisters it.
 */
package com.norbera.common;

import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class MapsEPWebView2Handler extends BaseEPWebView2Handler implements DownloadLibraryItem.DownloadLibraryHandler {
    String map_id = "";
    String table;
    String urn;
    private String venueId = "";
    protected LocationDataSource locationDataSource = null;
    /**
     * Holds the result of the latest map lookup; subclasses read it right after filling it.
     */
    protected ArrayList<MapInfo> mapInfoList = new ArrayList<>();
    protected ArrayList<MapInfo> downloadList = new ArrayList<MapInfo>();
    protected ArrayList<VenueInfo> venueInfoList = new ArrayList<>();

    public MapsEPWebView2Handler()
    {
    }

    public MapsEPWebView2Handler(String Name, BaseEPWebView2Interface listener, InterfaceMgr mgr, String URN, LocationDataSource dataSource)
    {
        super(Name, listener, mgr);

        urn = URN;
        locationDataSource = dataSource;
    }

    /**
     * The ID in mapName[0] is replaced only when the lookup returns a non-empty name, so an
     * unknown ID stays as it was.
     */
    protected void FetchMapNameFromId(String[] mapName)
    {
        String id = mapName[0];
        String name;

        if(!"".equals(name = locationDataSource.GetMapNameFromId(id)))
        {
            mapName[0] = name;
        }
    }

    public void onWindowVisibilityChanged(int visibility)
    {
        App.data().getDownloadLibraryManager().getImageLibrary();
    }

    public void onPause()
    {
        DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();
        library.UnRegister(MapsEPWebView2Handler.this);
    }

    public void onResume()
    {
        DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();

        library.Register(MapsEPWebView2Handler.this);

    }

    /**
     * Returns a string because the value goes straight into the page template.
     */
    String GetMapValidForRouting(String walkzone_map_id) {
        MapsTable table = null;
        table = (MapsTable)App.data().getTable("maps");
        int count =  table.GetWalkableZoneCount(walkzone_map_id);
        if(count > 0)return "true";
        return "false";
    }

    protected void ReloadImage(String mapName)
    {
        String updatedPath = "";

        ArrayList<MapInfo> mapInfos = new ArrayList<MapInfo>();

        locationDataSource.GetMapFiles(mapInfos, mapName);
        DownloadAndUpdatePath(mapInfos);

        updatedPath = "file://" + mapInfos.get(0).path ;

        if(mapInfos.get(0).path.startsWith("http"))
        {//new map that is not yet downloaded yet
            updatedPath = mapInfos.get(0).path;
        }

        listener.GetWebView().evaluateJavascript("epMap.MappathUpdated('" + mapInfos.get(0).mapname +"', '" + updatedPath + "')", null);

    }

    protected void DownloadAndUpdatePath(ArrayList<MapInfo> mapInfos) {

        for(int i = 0; i< mapInfos.size(); ++i) {
            if(mapInfos.get(i).path.startsWith("http")) {
                DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();
                DownloadLibraryItem item = library.GetItem(mapInfos.get(i).path);

                // An item that isn't stored locally is downloaded. An item the library hasn't seen
                // is added first, with this handler registered so it is told when the download
                // completes.
                if (item == null || !item.GetLocal()) {
                    //otherwise register with download library
                    if(item != null){
                        item.Download();
                    }else {
                        library.Register(MapsEPWebView2Handler.this);
                        library.AddItem(mapInfos.get(i).path);
                        item = library.GetItem(mapInfos.get(i).path);
                        if(item != null) {
                            item.Download();
                        }
                    }
                } else {
                    mapInfos.get(i).path = item.GetFilePath();
                }
            }
        }


    }

    @Override
    public void DownloadLibraryUpdate(String ItemtKey) {
        downloadList.clear();

        ArrayList<MapInfo> mapInfos = new ArrayList<MapInfo>();

        locationDataSource.GetMapFiles(mapInfos, null);

        for(int i = 0; i < mapInfos.size(); ++i){
            downloadList.add(mapInfos.get(i));
        }

        for(int i = 0; i< downloadList.size(); ++i)
        {
            if (downloadList.get(i).path.equals(ItemtKey)) {
                ReloadImage(downloadList.get(i).mapname);
                break;
            }
        }
    }

    @Override
    public void DownloadLibraryUpdatePercent(String ItemKey, int PercentComplete) {
        LogUtil.i("temp", "log: "+PercentComplete);

    }

    @Override
    public void DownloadLibraryAuthenticationError(String ItemKey) {

    }

    @Override
    public void DownloadLibraryFileNotFoundError(String ItemKey) {

    }

    @Override
    public void DownloadLibraryPermissionError(String ItemKey) {

    }

    @Override
    public void DownloadLibraryUpdateFailed(String Url, boolean inProgress) {
    }


}
