/*
 * Holds the manifest items parsed for one confid and hands them out by name, opening some of them
 * lazily. parseManifest fills mManifestList from the local manifest and falls back to the bundled
 * asset copy; getItem scans that list, and the synchronized getters cache the activity, defines
 * and database items in fields after opening them. CleanupManifestFilesBG deletes the versioned
 * files of every version below mManifestVersion, and cleanupManifestFiles runs it on an AsyncTask
 * background thread.
 */
package com.norbera.common.Manifest;

import android.os.AsyncTask;
import android.util.Pair;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseManifest {
    private final static String TAG = "BaseManifest";

    /**
     * Selects the per-confid directory used by the parser, by FilesUtil.getDir and by the local
     * existence check.
     */
    protected String mConfid = "";
    protected int mManifestVersion = 0;

    protected ActivityXml activityXml = null;
    protected NorbeRaDatabase epDatabase = null;
    protected DefinesXml definesXml = null;
    protected DefinesXml parentDefinesXml = null;

    /**
     * Filled by ManifestParser; getItem and the cleanup both read it, so it must be parsed before
     * items are requested.
     */
    protected List<ManifestItem> mManifestList = new ArrayList<>();
    protected ArrayList<Pair<String, String>> mAssetList = new ArrayList<Pair<String, String>>() {{
        add( Pair.create( "data/manifest.xml", "manifest.xml" ));
        add( Pair.create( "data/alert.xml", "alert.xml"));
        add( Pair.create( "data/alert.jet", "alert.jet"));
        add( Pair.create( "data/ad.xml", "ad.xml"));
        add( Pair.create( "data/Downloads.zip", ""));
        add( Pair.create( "data/Images.zip", ""));
        add( Pair.create( "data/Journal.zip", ""));
    }};

    protected BaseManifest() {
    }

    /**
     * Parses only the local manifest and discards the returned version; there is no asset fallback
     * here, so call parseManifest when the local copy may be absent.
     */
    public BaseManifest(final String confid) {
        mConfid = confid;
        ManifestParser.parseManifestLocalForContent( mConfid, mManifestList);
    }

    /**
     * Returns the manifest version from the local copy, otherwise from the asset copy, or -1 when
     * both parses fail.
     */
    public int parseManifest() {
        int version = ManifestParser.parseManifestLocalForContent(mConfid, mManifestList);
        if (version == -1) {
            // Couldn't find manifest, could be first launch, attempt to use resource
            LogUtil.w(TAG, "parseManifestLocalForContent failed");
            version = ManifestParser.parseManifestAssetForContent(mConfid, mManifestList);
            if (version == -1) {
                // Something is wrong, return error code
                LogUtil.e(TAG, "ParseManifestResource failed");
            }
        }
        return version;
    }

    public void setConfid(final String confid) {
        mConfid = confid;
    }

    public String getManifestVersion() {
        return String.valueOf(mManifestVersion);
    }

    public boolean manifestExists() {
        return ManifestItemFactory.FileExistsLocal( "manifest.xml" , mConfid);
    }

    /**
     * Linear scan by exact name; the first match wins and null means no item has that name.
     */
    public ManifestItem getItem(final String name) {
        LogUtil.v(TAG, "GetItem: " + name + " manifestList.size= " + mManifestList.size());
        for (int i = 0; i < mManifestList.size(); ++i) {
            if (mManifestList.get(i).GetName().equals(name)) {
                LogUtil.v(TAG, "GetItem: " + name );
                return mManifestList.get(i);
            }
        }
        return null;
    }

    /**
     * For each version v from 0 to mManifestVersion - 1, deletes the four versioned zips and one
     * file per item named name_v.ext. With mManifestVersion 0 nothing runs and the result is
     * false; otherwise it is true as soon as any non-null item is visited, whether or not its file
     * was deleted.
     */
    public boolean CleanupManifestFilesBG() {
        LogUtil.i(TAG, "Checking files for deletion");

        boolean manifestFilesRemoved = false;
        boolean retVal = false;

        //do the cleanup
        for( int version=0; version < mManifestVersion; version++ ) {

            //delete the old package_xxx.zip
            String filePath = FilesUtil.getDir( mConfid ) + "/package_" + version + ".zip";
            File file = new File(filePath);
            boolean deleted1 = file.delete();
            if (deleted1)
                LogUtil.d(TAG, "Removed file: " + filePath);
            else
                LogUtil.w(TAG, "Unable to cleanup file: " + filePath);

            //delete the old image_xxx.zip
            filePath = FilesUtil.getDir( mConfid ) + "/image_" + version + ".zip";
            file = new File(filePath);
            file.delete();

            //delete the old eventimages_xxx.zip
            filePath = FilesUtil.getDir( mConfid ) + "/eventimages_" + version + ".zip";
            file = new File(filePath);
            file.delete();

            //delete the old staticimages_xxx.zip
            filePath = FilesUtil.getDir( mConfid ) + "/staticimages_" + version + ".zip";
            file = new File(filePath);
            file.delete();

            //delete old files
            for( int i=0; i < mManifestList.size(); i++ ) {
                ManifestItem item = mManifestList.get(i);
                if( item != null ) {
                    ManifestItem.ManifestType_t manifestType = item.GetType();
                    String fileExt = "xml";
                    // Types not listed keep the xml extension; for example, an item named defines
                    // of that type at version 2 maps to defines_2.xml in the confid directory.
                    switch(manifestType) {
                        case ManifestTypeIdx:
                            fileExt = "idx";
                            break;
                        case ManifestTypePng:
                            fileExt = "png";
                            break;
                        case ManifestTypeDb:
                            fileExt = "jet";
                            break;
                    }
                    filePath = FilesUtil.getDir( mConfid ) + "/" + item.GetName() + "_" + version + "." + fileExt;
                    file = new File(filePath);
                    boolean deleted = file.delete();
                    if( deleted )
                    {
                        LogUtil.i(TAG, "Removed file: " + filePath);
                        manifestFilesRemoved = true;
                        retVal = true;
                    }
                    else {
                        retVal = true;
                    }
                }
            }
        }

        if( manifestFilesRemoved )
            LogUtil.i(TAG, "Old Manifest Files Deleted");
        return retVal;
    }

    /**
     * Returns at once; the deletions happen later on the background thread, so callers cannot see
     * the result.
     */
    public void cleanupManifestFiles() {
        new CleanupTask().execute();
    }

    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            CleanupManifestFilesBG();
            return null;
        }

    }

    /**
     * A null lookup leaves the field null so the next call retries, but an item whose OpenFile
     * failed is still cached and is never reopened.
     */
    public synchronized ActivityXml getActivityXml() {
        if( activityXml == null ) {
            activityXml = (ActivityXml) getItem("activity");
            if (activityXml != null) {
                if( !activityXml.OpenFile() ) {
                    LogUtil.e("BaseManifest", "Unable to open activity xml file");
                }
            }
            else {
                LogUtil.w("BaseManifest", "Unable to retrieve ActivityXml from manifest.getItem");
            }
        }

        return activityXml;
    }

    /**
     * Rebuilds when there is no cached database or it reports closed; createDatabase can return
     * null, so a failed open is retried on the next call.
     */
    public synchronized NorbeRaDatabase getDatabase() {
        if( epDatabase == null || !epDatabase.isOpen() ) {
            epDatabase = createDatabase();
        }
        return epDatabase;
    }

    /**
     * The event directory is made for App's current confid, which may differ from mConfid; the
     * item is returned only when OpenFile succeeds.
     */
    public NorbeRaDatabase createDatabase() {
        //make sure the event directories are created
        String currentConfid = App.data().getCurrentConfid();
        FilesUtil.createEventDirectory( currentConfid );

        NorbeRaDatabase database = (NorbeRaDatabase) getItem("course");
        if( database != null && database.OpenFile() ) {
            return database;
        }
        return null;
    }

    /**
     * Same caching rule as getActivityXml: a missing item is retried, a failed open stays cached.
     */
    public synchronized DefinesXml getDefinesXml() {
        if( definesXml == null ) {
            definesXml = (DefinesXml) getItem("defines");
            if (definesXml != null) {
                if (!definesXml.OpenFile()) {
                    LogUtil.e("BaseManifest", "Unable to open defines xml file");
                }
            }
            else {
                LogUtil.w("BaseManifest", "Unable to retrieve definesXml from manifest.getItem");
            }
        }
        return definesXml;
    }

    /**
     * Not synchronized, built from a fixed relative path and opened with Open instead of OpenFile;
     * the instance is cached whatever Open did.
     */
    public DefinesXml getParentDefinesXml() {
        if( parentDefinesXml == null ) {
            LogUtil.w("BaseManifest", "Retrieving parentDefinesXml from raw");
            parentDefinesXml = new DefinesXml( "./defines_0.xml", "defines" );
            parentDefinesXml.Open();
        }
        return parentDefinesXml;
    }
}
