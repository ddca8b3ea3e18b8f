/*
 * Holds app-wide state: lazily built managers, the current and primary conference IDs, cached
 * tables, selector sets and event data, and per-conference credentials in SharedPreferences. After
 * construction, init() loads the manifest, starts library downloads, checks the database and
 * starts the manifest update handler; exit() shuts the manifest manager and update handler down
 * and clears manifest and alert data. Most getters create their object on first use and return
 * that same instance later, several of them under synchronized. Conference-scoped values such as
 * the inactive flag and stored credentials are keyed by getCurrentConfid(), so changing the confid
 * changes which stored values are read.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.MoreActivity;
import com.norbera.common.Data.CustomData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Journal.JournalManager;
import com.norbera.common.Manager.BackgroundManager;
import com.norbera.common.Manager.DataIndexMgr;
import com.norbera.common.Manifest.Defines;
import com.norbera.common.Manifest.DefinesValues;
import com.norbera.common.Manifest.DefinesXml;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Manifest.ManifestParser;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Table.CustomTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SecureTimeUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.XmlData.FeedDbData;
import com.norbera.common.XmlData.XmlData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplicationData {
	private static final String TAG = "ApplicationData"; //$NON-NLS-1$

	/**
	 * Bounds that getQueryRate() clamps every rate into, whether it came from the user profile or
	 * the manifest.
	 */
	public static final int APPLICATION_MIN_QUERY_RATE = 20;
	public static final int APPLICATION_MAX_QUERY_RATE = 4000;

	public static final int MANIFEST_MIN_PROMPT_INTERVAL = 2*60;

	private BackgroundManager mBackgroundMgr;

	private DataIndexMgr mDataIndexMgr;

	public final String EP_MANIFEST_UPDATE_INTENT = "ativ.software.custom.intent.action.MANIFEST_UPDATE"; //$NON-NLS-1$

	private ManifestUpdateHandler mManifestUpdateHandler;

	private UserProfile mUserProfile;

	private JournalManager mJournalManager;

	public final String EVENT_PILOT_VERSION = "9.3.8"; //$NON-NLS-1$

	public final String EP_JQUERY_FILENAME = "jquery-3.6.1.min.js";
	
	/**
	 * Caches AppVersionGreaterThanOrEqualTo() results per version string so the local manifest is
	 * parsed once per distinct string; only successful comparisons are stored.
	 */
	private HashMap<String, Boolean> versionMap = new HashMap<String, Boolean>(); //key string, meets requirement

	private DownloadLibraryManager mDownloadLibraryManager;

	private MainTabsActivity mMainTabsActivity;
	private MoreActivity mMoreActivity = null;
	private DefinesLayout mDefinesLayout = null;
	/**
	 * Passed to the More screen by CheckTabBarStatus() and reset to false right after, so each
	 * alert is reported on one tab check only.
	 */
	public boolean mainTabAlertShown = false;
	
	// Base time manager
	private SecureTimeUtil mStu = null;

	// Intents passed back from the QR view, keyed by request code
	private HashMap<Integer, Intent> mRawQrResultMap = new HashMap<Integer, Intent>();

	// The current conference ID
	private String mCurrentConfid = "";				// The current confid
	private String mPrimaryConfid = "";				// The primary confid
	private String mPackageName = "";				// The app package name

	public String lastRemoteAppVersion;
	
	// Map of "types" to selector objects

	private HashMap<String, SelectorSet> searchSelectorMap = new HashMap<String, SelectorSet>();

	// The exit flag

	public boolean bExitApplication = false;
	public boolean bInsufficientSpace = false;

	// Set when we are actually showing the event inactive screen
	
	private boolean bShowingInactiveEvent = false;

	// Map of data containers

	private Map<String, XmlData> dataMap = new HashMap<String, XmlData>();

	// The table map

	private Map<String, EPTable> tableMap = new HashMap<String, EPTable>();
	private Map<String, String> descMap = new HashMap<String, String>();

	// The event map

	private Map<String, HashMap<String, String>> eventMap = new HashMap<String, HashMap<String, String>>();

	/**
	 * Stores the package name and binds the secure time service before creating the SecureTimeUtil
	 * that getSecureTimeMs() reads from.
	 */
	public ApplicationData(Context context) {
		setPackageName(context.getPackageName());

		// Bitmap options scaling down by a factor of 8 (not kept)

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = 8;

		// Bind to the secure time service

		SecureTimeUtil.bindHelper(context, new SecureTimeUtil.SecureTimeServiceConnection());
		mStu = new SecureTimeUtil();
	}

	/**
	 * Runs the startup steps in order and returns false at the first hard failure (no manifest, or
	 * a failed database check), leaving every later step, including the user profile timer and the
	 * update handler, not started.
	 */
	public boolean init() {
		getCurrentConfid();

		long tpoint = System.nanoTime();
		EPManifest manifest = App.getManifestManager().getManifest();

		if (manifest == null) {
			LogUtil.e(TAG, "Unable to get manifest");
			return false;
		}
		// Converts nanoseconds to milliseconds by integer division, e.g. 25,400,000 ns gives 25
		// ms.
		long tdiff = (System.nanoTime() - tpoint)/1000/1000;
		LogUtil.i(TAG, " getManifest("+tdiff+"ms): " );

		tpoint = System.nanoTime();
		manifest.cleanupManifestFiles();
		tdiff = (System.nanoTime() - tpoint)/1000/1000;
		LogUtil.i(TAG, " cleanupManifestFiles("+tdiff+"ms): " );

		getDownloadLibraryManager().startDownloadLibraryDownloads();

		tpoint = System.nanoTime();
		if (!manifest.checkDatabase()) {
			return false;
		}
		tdiff = (System.nanoTime() - tpoint)/1000/1000;
		LogUtil.i(TAG, " checkDatabase("+tdiff+"ms): " );

		getUserProfile().TimerUpdate();

		getManifestUpdateHandler();
		return true;
	}

	public void SetApplicationExit() {
        bExitApplication = true;
	}
	
	public boolean GetApplicationExit() {
        return bExitApplication;
	}
	/**
	 * Calls getUserProfile() rather than reading the field, so a profile is created here if none
	 * existed yet; the update handler is nulled so a later getManifestUpdateHandler() builds a
	 * fresh one.
	 */
	public void exit() {
		App.getManifestManager().shutdown();
		if (mManifestUpdateHandler != null) {
			mManifestUpdateHandler.stop();
			mManifestUpdateHandler = null;
		}
		getUserProfile().Shutdown();
		FeedDbData.Stop();
		App.data().getBackgroundMgr().getAlertDataManager().nullifyAlertDbData();
		App.getManifestManager().nullifyManifest();
	}

	/**
	 * Lazily builds the download manager around the manifest manager; synchronized so concurrent
	 * first calls share one instance.
	 */
	public synchronized DownloadLibraryManager getDownloadLibraryManager() {
		if (mDownloadLibraryManager == null) {
			mDownloadLibraryManager = new DownloadLibraryManager(App.getManifestManager());
		}
		return mDownloadLibraryManager;
	}

	/**
	 * On first access the new BackgroundManager's run() is called on the calling thread before the
	 * instance is returned.
	 */
	public synchronized BackgroundManager getBackgroundMgr() {
		if (mBackgroundMgr == null) {
			mBackgroundMgr = new BackgroundManager();
			mBackgroundMgr.run();
		}
		return mBackgroundMgr;
	}

	public DataIndexMgr getDataIndexMgr() {
		if (mDataIndexMgr == null) {
			mDataIndexMgr = new DataIndexMgr();
		}
		return mDataIndexMgr;
	}

	public long getSecureTimeMs() {
		return mStu.getTimeMs();
	}

	public String getDefine(final String name) {
		if (name.equals("ROOT_DOMAIN")) {
			String ret = App.getManifest().getDefinesXml().getDefine(name);

			if (ret.contains("local:8888")) {
				return "http://" + HttpConnection.EmulatorHost() + "/"; //special support for running from emulator.
			}
			return ret;
		}
		return App.getManifest().getDefinesXml().getDefine(name);
	}

	/**
	 * Same ROOT_DOMAIN rewrite as getDefine(), applied to the parent defines instead of the
	 * current ones.
	 */
	public String getParentDefine(final String name) {

		if (name.equals("ROOT_DOMAIN")) {
			String ret = App.getManifest().getParentDefinesXml().getDefine(name);

			if (ret.contains("local:8888")) {
				return "http://" + HttpConnection.EmulatorHost() + "/"; //special support for running from emulator.
			}
			return ret;
		} 
		return App.getManifest().getParentDefinesXml().getDefine(name);
	}

	public Defines defines() {
		return App.getManifest().getDefinesXml().getDefines();
	}

	private DefinesXml getDefinesXml() {
		return App.getManifest().getDefinesXml();
	}

	/**
	 * Creates the handler once for the confid and manifest URL current at that moment and starts
	 * it immediately; later confid changes do not rebuild it until exit() clears the field.
	 */
	private synchronized ManifestUpdateHandler getManifestUpdateHandler() {
		if (mManifestUpdateHandler == null) {
			mManifestUpdateHandler = ManifestUpdateHandler.create(
					getCurrentConfid(), 
					defines().getManifestUrl());
			Log.d(TAG, "$$$$$$ starting ManifestUpdateHandler for " + getCurrentConfid());
			mManifestUpdateHandler.start();
		}
		return mManifestUpdateHandler;
	}

	/**
	 * Returns -1 when no handler exists yet, before init() or after exit().
	 */
	public int getManifestUpdateVersion() {
		return mManifestUpdateHandler != null ? mManifestUpdateHandler.getVersion() : -1;
	}

	/**
	 * Creates and starts the handler if needed, so a download can be requested even when init()
	 * never reached that step.
	 */
	public void startManifestUpdateDownload() {
		if (mManifestUpdateHandler == null) {
			mManifestUpdateHandler = getManifestUpdateHandler();
		}
		mManifestUpdateHandler.startDownload();
	}

	/**
	 * Uses the field directly, so it needs a handler created by init() or
	 * startManifestUpdateDownload() and not yet cleared by exit().
	 */
	public void startManifestUpdates() {
		mManifestUpdateHandler.start();
	}

	public void stopManifestUpdates() {
		mManifestUpdateHandler.stop();
	}

	public boolean manifestUpdateError() {
		return getManifestUpdateHandler().manifestUpdateError();
	}

	public synchronized UserProfile getUserProfile() {
		if (mUserProfile == null) {
			mUserProfile = new UserProfile();
		}
		return mUserProfile;
	}

	/**
	 * The first call creates the "mediaext" journal and runs OnStartup(); every later call only
	 * swaps the handler, so the most recent caller's handler receives callbacks.
	 */
	public synchronized JournalManager getJournalManager(JournalManager.JournalManagerHandler hdlr) {
		if (this.mJournalManager == null) {
			this.mJournalManager = new JournalManager("mediaext");
			this.mJournalManager.SetHandler(hdlr);
			this.mJournalManager.OnStartup();
		} else {
			this.mJournalManager.SetHandler(hdlr);
		}

		return mJournalManager;
	}

	/**
	 * Cached after the first successful read; reads EP_PROJECT_NAME from the bundled
	 * data/defines_0.xml asset, and if that value is not found the field stays empty and the asset
	 * is read again on the next call.
	 */
	public synchronized String getPrimaryConfid()
	{
		if (this.mPrimaryConfid == null || this.mPrimaryConfid.equals(""))
		{
			AssetManager am = App.getAppContext().getAssets();
			try {
				InputStream fis = am.open("data/defines_0.xml");

				if (fis != null)
				{
					DefinesXml xmlData = new DefinesXml("./defines_0.xml", "defines");
					xmlData.parseXmlFile(fis, true);

					DefinesValues values = xmlData.getValues();
					if (values != null) {
						int nItems = values.getNumValuesItems();
						for (int i = 0; i < nItems; i++) {
							if ( values.getValuesName(i).equals("EP_PROJECT_NAME") )
							{
								this.mPrimaryConfid = values.getValuesValue(i);
								break;
							}
						}
					}
					else
					{
						LogUtil.e(TAG, "Unable to retrieve definesValues");
					}
				}
			}
			catch (IOException e1)
			{
				LogUtil.e(TAG, "Unable to open asset");
			}

		}
		return this.mPrimaryConfid;
	}

	/**
	 * Loads the "confid" setting only while the cached value is null or empty, so an empty stored
	 * setting is re-read on every call.
	 */
	public String getCurrentConfid()
	{
		if (this.mCurrentConfid == null || this.mCurrentConfid.equals(""))
		{
			this.mCurrentConfid = SettingsHelper.getMainSettingString( "confid");
		}
		return this.mCurrentConfid;
	}

	/**
	 * Updates the cache and the persisted setting together so later reads from either agree.
	 */
	public void setCurrentConfid(String cid)
	{
		this.mCurrentConfid = cid;
		SettingsHelper.setMainSettingString( "confid", cid);
	}

	/**
	 * The flag is stored per conference, e.g. confid "abc" uses the key "event_inactive_abc".
	 */
	public boolean isEventInactive() {
		return SettingsHelper.getMainSettingBool( "event_inactive_" + this.getCurrentConfid());
	}

	public void setEventInactive(boolean bValue) {
		SettingsHelper.setMainSettingBool( "event_inactive_" + this.getCurrentConfid(), bValue);
	}

	public boolean showingEventInactive() {
		return bShowingInactiveEvent;
	}

	public void setShowingEventInactive(boolean bValue) {
		bShowingInactiveEvent = bValue;
	}

	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	/**
	 * Creates a set on first request for a type; only "agenda" gets an AgendaSelectorSet, every
	 * other type a plain SelectorSet.
	 */
	public synchronized SelectorSet getSearchSelectorSet(String type) {
		if (!searchSelectorMap.containsKey(type)) {
			if (type.equals("agenda")) {
				searchSelectorMap.put(type, new AgendaSelectorSet());
			} else {
				searchSelectorMap.put(type, new SelectorSet());
			}
		}
		return searchSelectorMap.get(type);
	}

	/**
	 * Replaces only types already created by getSearchSelectorSet(); a set for an unseen type is
	 * silently dropped.
	 */
	public synchronized void setSearchSelectorSet(String type, SelectorSet set) {
		if (searchSelectorMap.containsKey(type)) {
			searchSelectorMap.put(type, set);
		}
	}

	public String getUsername(String urn) {

		// With single sign-on on, every URN except the twitter one is mapped to the shared oso
		// URN, so those services read and write one credential pair.
		if(getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
			if(!urn.equals("urn:norbera:udent:twitter"))
				urn = "urn:norbera:udent:oso";

		String ret = null;

		try
		{
			// Preferences file is named after the current confid and the key is urn plus ":user",
			// e.g. "urn:norbera:udent:oso:user"; returns "" when unset and null if reading throws.
			SharedPreferences sp = App.getAppContext().getSharedPreferences(getCurrentConfid(), Context.MODE_PRIVATE);
			ret = sp.getString(urn + ":user", "");
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, "Error: " + e.getLocalizedMessage());
		}
		return ret;
	}

	public String getPassword(String urn) {

		if(getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
			if(!urn.equals("urn:norbera:udent:twitter"))
				urn = "urn:norbera:udent:oso";

		String ret = null;

		try
		{
			// Same file and URN mapping as getUsername(), with the ":pass" suffix; "" when unset,
			// null on an exception.
			SharedPreferences sp = App.getAppContext().getSharedPreferences(getCurrentConfid(), Context.MODE_PRIVATE);
			ret = sp.getString(urn + ":pass", "");
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, "Error: " + e.getLocalizedMessage());
		}

		return ret;
	}

	public boolean setUsername(String urn, String u) {

		if(getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
			if(!urn.equals("urn:norbera:udent:twitter"))
				urn = "urn:norbera:udent:oso";

		SharedPreferences sp = App.getAppContext().getSharedPreferences(getCurrentConfid(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(urn + ":user", u);
		// commit() writes synchronously and returns whether the write succeeded, which becomes
		// this method's result.
		return editor.commit();
	}

	public boolean setPassword(String urn, String p) {

		if(getDefinesXml().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
			if(!urn.equals("urn:norbera:udent:twitter"))
				urn = "urn:norbera:udent:oso";

		SharedPreferences sp = App.getAppContext().getSharedPreferences(getCurrentConfid(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(urn + ":pass", p);
		// Same synchronous commit as setUsername(); the result reports whether the password was
		// stored.
		return editor.commit();
	}

	/**
	 * Builds a 128-bit AES key from two SHA1 digests: their characters are interleaved as ie[0],
	 * et[0], ie[1], et[1] and so on, and the first 16 bytes of that string form the key, so the
	 * key only ever holds characters from the first eight positions of each digest.
	 */
	public SecretKeySpec encryptionKey() {
		SecretKeySpec aesKey = null;

		String ki = "KEY_PART_ONE_PLACEHOLDER";
		String ke = "KEY_PART_TWO_PLACEHOLDER";
		String ie = EPUtility.SHA1(ki);
		String et = EPUtility.SHA1(ke);
		String keyString = "";
		// Interleave the characters of both hashes
		for(int i = 0; i < ie.length(); i++)
		{
			// getChars needs et to be at least as long as ie, since both are indexed by the same
			// i.
			char[] a = new char[1];
			char[] b = new char[1];
			ie.getChars(i, i+1, a, 0);
			et.getChars(i, i+1, b, 0);
			String ca = String.valueOf(a);
			String cb = String.valueOf(b);
			keyString = keyString.concat(ca).concat(cb);
		}

		byte[] tmp = new byte[16]; //128-bit aes key
		for(int i = 0; i < 16; i++)
		{
			// getBytes() uses the platform default charset and is called again on each pass; only
			// indexes 0 to 15 are copied.
			tmp[i] = keyString.getBytes()[i];
		}
		aesKey = new SecretKeySpec(tmp, "AES");
		return aesKey;
	}

	public int GetDialogTheme() {
		return R.style.MyAlertDialogStyle;
	}

	public int GetProgressDialogTheme() {
		return R.style.MyProgressDialogStyle;
	}

	/**
	 * Starts at the maximum, then takes the user's rate when logged in or the manifest's rate
	 * otherwise, clamped to 20..4000: e.g. 10 becomes 20 and 5000 becomes 4000.
	 */
	public int getQueryRate()
	{
		int queryRate = APPLICATION_MAX_QUERY_RATE;

		// If logged in then use the user defined rate, otherwise check the manifest defined rate

		if (getUserProfile().IsLoggedIn()) {
			queryRate = getUserProfile().GetQueryRate();

			if (queryRate < APPLICATION_MIN_QUERY_RATE) {
				queryRate = APPLICATION_MIN_QUERY_RATE;
			} else if (queryRate > APPLICATION_MAX_QUERY_RATE) {
				queryRate = APPLICATION_MAX_QUERY_RATE;
			}
		} 
		else {
			queryRate = App.getManifestManager().manifestRequestRate;

			if (queryRate < APPLICATION_MIN_QUERY_RATE) {
				queryRate = APPLICATION_MIN_QUERY_RATE;
			} else if (queryRate > APPLICATION_MAX_QUERY_RATE) {
				queryRate = APPLICATION_MAX_QUERY_RATE;
			}
		}

		return queryRate;
	}

	/**
	 * A name that is absent or mapped to null is fetched from EPTableFactory again, so a null
	 * result is retried on the next call.
	 */
	public synchronized EPTable getTable(final String name) {
		if (! tableMap.containsKey(name) || null == tableMap.get(name)) {
			tableMap.put(name, EPTableFactory.getTable(name));
		}
		return tableMap.get(name);
	}

	/**
	 * The first non-null description for a name wins; later calls cannot overwrite it.
	 */
	public synchronized void setDesc(final String name, final String desc) {
		if (! descMap.containsKey(name) || null == descMap.get(name)) {
			descMap.put(name, desc);
		}
	}

	public synchronized String getDesc(final String name) {
		return descMap.get(name);
	}

	/**
	 * Returns null for an unknown confid, otherwise the stored map instance itself, so changes
	 * made by the caller show up in later reads.
	 */
	public HashMap<String, String> getEventDataByProjectId(String confid)
	{
		synchronized (this) {
			if (!eventMap.containsKey(confid)) {
				return null;
			}
			else {
				return eventMap.get(confid);
			}

		}
	}

	/**
	 * Replaces any earlier entry for the same projectId with a new map holding confid, domain and
	 * appversion.
	 */
	public synchronized void setEventData(final String projectId, final String confid, final String domain,
			final String appVersion) {
		HashMap<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("confid", confid); //$NON-NLS-1$

		tempMap.put("domain", domain); //$NON-NLS-1$

		tempMap.put("appversion", appVersion); //$NON-NLS-1$

		eventMap.put(projectId, tempMap);
	}

	public void setMainTabsActivity(MainTabsActivity act) {
		mMainTabsActivity = act;
	}

	public void setMoreActivity(MoreActivity act) {
		mMoreActivity = act;
	}

	/**
	 * Does nothing until a MainTabsActivity is registered; the More screen is checked only when it
	 * is registered too.
	 */
	public void CheckTabBarStatus() {
		LogUtil.e(TAG, "****: CheckTabBarStatus");
		if (mMainTabsActivity != null) {
			mMainTabsActivity.CheckTabsStatus();
			if (mMoreActivity != null) {
				mMoreActivity.CheckTabsStatus(mainTabAlertShown);
			}
			mainTabAlertShown = false;
		}
	}

	/**
	 * Timer runs the task on its own background thread after 4000 ms, not on the UI thread.
	 */
	public void CheckTabBarStatusDelayed() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				CheckTabBarStatus();

			}
		}, 4000);
	}

	public void SetDefinesLayout(DefinesLayout layout) {
		mDefinesLayout = layout;
	}

	public DefinesLayout GetDefinesLayout() {
		if(mDefinesLayout == null) {
			mDefinesLayout = new DefinesLayout();
		}
		return mDefinesLayout;
	}

	/**
	 * The Intent copy constructor means later changes to the caller's intent do not alter the
	 * stored result; null is stored as null.
	 */
	public void SetQRViewResult(Intent intent, int key) {
		Intent intentCopy = (intent != null) ? new Intent(intent) : null;
		mRawQrResultMap.put(key, intentCopy);
	}
	public Intent GetQRViewResult(int key) {
		return mRawQrResultMap.get(key);
	}

	/**
	 * Prompts for a profile edit only when EP_APP_VERSION compares at or above
	 * EVENT_PILOT_VERSION, EP_USERPROFILE_EDIT_ON_LOGIN is not "false", the profile is not marked
	 * edited, and it is not an event whose parent confid is "GAME".
	 */
	public void ShowProfile() {
		int[] outVersionCompare = new int[1];
		EPUtility.CompareAppVersions(App.data().getDefine("EP_APP_VERSION"), EVENT_PILOT_VERSION, outVersionCompare);

		// Only for app versions at or above this one, unless defined off
		boolean bDoEdit = false;
		if (outVersionCompare[0] >= 0) {
			bDoEdit = (!getDefine("EP_USERPROFILE_EDIT_ON_LOGIN").equals("false")) ? true : false;
		}
		
		if (bDoEdit) {
			UserProfileItem edited = getUserProfile().GetItem("user", "profile", "edited");
			bDoEdit = !(edited != null && edited.GetVal().equals("true"));
			if(App.data().defines().isEvent() && getDefine("EP_PARENT_CONFID").equals("GAME")) {
				bDoEdit = false;
			}
		}
		
		if(bDoEdit) {
			// The Handler is bound to the calling thread's looper and opens the editor 1000 ms
			// later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ShowProfileEdit();
				}
			}, 1000);
		}
	}

	/**
	 * Launches the user/profile/edit URN and then stores edited = "true", so ShowProfile() won't
	 * prompt again.
	 */
	protected void ShowProfileEdit() {
		//open edit profile
		Activity act = App.getCurrentActivity();
		ArrayList<String> urns = new ArrayList<String>();
		urns.add("edit");
		String urn = EPUtility.CreateURN("user", "profile", urns);
		NorbeRaLaunchFactory.LaunchURN(act, urn);
		getUserProfile().AddWithPerm("privt", "user", "profile", "edited", "0", "store", "true");
	}

	/**
	 * Compares the app_version in the current conference's local manifest with s; a failed
	 * comparison returns false without caching, so it is retried on the next call.
	 */
	public boolean AppVersionGreaterThanOrEqualTo(String s) {
		if(versionMap.containsKey(s)) {
			return versionMap.get(s);
		}
		boolean ret = true;
		int[] compare = new int[1];
		String[] version = new String[1];
		int[] build_num = new int[1];
		int[] num_items = new int[1];
		ManifestParser.parseManifestLocalForVersion(App.data().getCurrentConfid(), version, build_num, num_items);
		if(EPUtility.CompareAppVersions(version[0], s, compare)) {
			Boolean version_is_bigger = (compare[0] >= 0);
			versionMap.put(s, version_is_bigger);
			ret = !(compare[0] < 0);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads the local manifest.xml of mCurrentConfid directly, without the settings fallback of
	 * getCurrentConfid(); returns "" when the file can't be opened, and whatever version was read
	 * so far (possibly null) after a parse or IO error.
	 */
	public String getEventAppVersion() {
		final String METHODNAME = "parseManifestLocalForVersion: ";
		String[] version = new String[1];
		int[] num_items = new int[1];

		try {
			//open manifest file for this event
			FileInputStream fis = null;
			fis = FilesUtil.openFileInput(mCurrentConfid, "manifest.xml");
			if(fis != null) {
				//parse the manifest
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlPull = factory.newPullParser();

				xmlPull.setInput(fis, null);

				int eventType = xmlPull.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tagName = xmlPull.getName();

						// If several Manifest tags appear, the last one's app_version is returned.
						if (0 == tagName.compareTo("Manifest")) {
							version[0] = xmlPull.getAttributeValue(null, "app_version");
						} else if (0 == tagName.compareTo("Item")) {
							num_items[0]++;
						}
					}
					eventType = xmlPull.next();
				}//while(eventtype...
				fis.close();
			} else {
				return "";
			}
		} catch(FileNotFoundException e) {
			LogUtil.e(TAG, METHODNAME + "FileNotFoundException: " + e.getLocalizedMessage());
		} catch(IOException e) {
			LogUtil.e(TAG, METHODNAME + "IOException: " + e.getLocalizedMessage());
		} catch(XmlPullParserException e) {
			LogUtil.e(TAG, "getEventAppVersion: XmlPullParserException: " + e.getLocalizedMessage());
		}
		return version[0];
	}

	/**
	 * Returns the whole data/build.txt asset with each line ending in "\n", or "" if the asset
	 * can't be read.
	 */
	public String getBuildString() {
		String ret = "";
		AssetManager am = App.getAppContext().getAssets();
		try {
			InputStream fis = am.open("data/build.txt");
			if(fis != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(fis));
				StringBuilder total = new StringBuilder();
				String s;
				while((s = r.readLine()) != null) {
					total.append(s).append("\n");
				}
				ret = total.toString();
			} else {
				LogUtil.e(TAG, "open asset data/build.txt failed");
			}
		}
		catch (IOException e1)
		{
			LogUtil.e(TAG, "Unable to get build.txt from assets");
		}
		return ret;
	}

	/**
	 * True only on a real device of performance class 0 whose "customhome" description is longer
	 * than 1,048,576 characters and for which a "customhomelite" item exists; every other case
	 * returns false.
	 */
	public boolean ShouldUseCustomLite() {
		if(!EPUtility.isEmulator()) {
			if(App.getDevicePerformanceClass() == 0) {
				CustomTable ct = (CustomTable) EPTableFactory.getTable("custom");
				if(ct != null) {
					CustomData lite = new CustomData();
					CustomData data = new CustomData();
					if(ct.GetItemFromId("customhome", data)) {
						if(data.GetDesc().length() > 1048576) {
							if(ct.GetItemFromId("customhomelite", lite)) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
