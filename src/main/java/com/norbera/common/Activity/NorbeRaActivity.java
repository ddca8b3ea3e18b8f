/*
 * Base activity for the app's screens. It reads the launch extras (root flag, URN, title, tab
 * index) and routes norbera deep links to a URN launch or to the login web page. It passes exit,
 * restart and back-to-menu results up the stack through setResult and finish. Between onResume and
 * onPause it holds the static current-activity reference, a root screen's local tab receiver and
 * its EventBus registration, so the @Subscribe handlers fire only while the screen is in front.
 * Those handlers show manifest, storage, cell-data and generic alert dialogs, and
 * updateManifestNotification decides behind several gates and a two-minute throttle whether to
 * mark the manifest update as notified.
 */
package com.norbera.common.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class NorbeRaActivity extends ComponentActivity implements View.OnClickListener {
	
	private static final String TAG                 = "NorbeRaActivity";
	/**
	 * Result codes passed between screens through setResult; onActivityResult treats any code of
	 * EP_MENU_BUTTON (100) or more like EP_RESULT_BACK_TO_MENU.
	 */
	public static final int EP_RESULT_EXIT          = 10;
	public static final int EP_RESULT_BACK_TO_MENU  = 11;
	protected static final int EP_RESULT_NORMAL     = 12;
	protected static final int EP_RESULT_RESTART    = 13;
	protected static final int EP_CRASH_EMAIL    	= 14;
	protected static final int EP_MENU_BUTTON       = 100;
	protected boolean          bDialogShown         = false;
	protected String           mUrn                 = "";
	protected String           mTitle               = "";
	/**
	 * Static, so a single flag is shared by all screens; it is set from outside through
	 * SetIsInBackground.
	 */
	protected static boolean   bInBackground        = false;
	protected boolean          bRoot                = false;
	protected int              mTabIndex;
	/**
	 * Exists only on root screens; it is registered in onResume and unregistered in onPause.
	 */
	private   BroadcastReceiver mTabBroadcastReceiver;
	protected boolean          bPaused              = true;
	protected ImageView        mBannerImgView;
	protected LinearLayout     mBannerLayout;
	/**
	 * Set to the resumed screen in onResume and cleared in onPause, so it is null while no
	 * NorbeRaActivity is in the foreground.
	 */
	protected static Activity  currentActivity      = null;
	
	
	public boolean IsPaused() {
		return bPaused;
	}
	
	public static void SetIsInBackground(boolean bIsInBackground) {
		bInBackground = bIsInBackground;
	}

	public static boolean IsInBackground() {
		return bInBackground;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls come first,
		// ahead of super.onCreate.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			bRoot = extras.getBoolean("root");
			mUrn = extras.getString("url");
			mTitle = extras.getString("title");;
			if (mTitle == null){
				mTitle = "";
			}
			// Defaults to -1 when the extra is absent; the tab receiver compares each broadcast's
			// index against it.
			mTabIndex = extras.getInt("tab_index", -1);
		}

		Uri uri = getIntent().getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			// Deep links must use the scheme "norbera" followed by the lowercased primary confid;
			// any other scheme is only logged.
			if (scheme.equals("norbera" + App.data().getPrimaryConfid().toLowerCase())) {
				String[] splitScheme = uri.toString().split("://");
				if (splitScheme.length == 2) {
					String urn = splitScheme[1];

					// Opens native norbera urn launch
					// URN:               norbera+confid://urn:norbera:confid:exhibitors:id:1234
					// HTTP(decoded URL): norbera+confid://http://...
					// PROVISION:         norbera+confid://someothertext
					if (EPUtility.IsURN(urn)) {
						NorbeRaLaunchFactory.LaunchURN(this, urn);
					} else if (EPUtility.IsHTTP(urn)) {
						try {
							String decoded = URLDecoder.decode(urn, "UTF-8");
							// The decoded URL is kept in the user profile before the login web
							// page opens; CLEAR_TOP with SINGLE_TOP reuses that page if it is
							// already in the task instead of stacking another.
							App.data().getUserProfile().StoreURLSchemeData(decoded);
							Intent intent = NorbeRaLaunchFactory.CreateEPWebIntent(this, "urn:norbera:all:webview:link:login_login.html", "", "");
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, 0);
							LogUtil.i(TAG, "StoreURLSchemeData: " + decoded);
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
						}
					} else {
						LogUtil.e(TAG, "Invalid URN: " + urn);
					}
				}
			} else {
				LogUtil.e(TAG, "Scheme does not match expected: " + scheme);
			}
		}

				
		// Only root screens listen for tab broadcasts. Each broadcast carries a target tab index
		// and an action, 0 for pause and 1 for resume, and screens of other tabs ignore it.
		if (bRoot)
		{
			mTabBroadcastReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			        // change occurs only on tab that is active and showing
			        int iTabIndex = intent.getIntExtra("tab_index", -1);
			        if(iTabIndex == mTabIndex) {
				        int iAction = intent.getIntExtra("tab_action", -1);
				        if(iAction == 0) {
				        	onTabPause();
				        }
				        else if(iAction == 1) {
				        	onTabResume();
				        } else {
				        	LogUtil.e(TAG, "Undefined TabBroadcast action received...");
				        }
			        }

			    }
			};
		}
	}

	@Override
	public void setContentView (View view) {
		// With edge-to-edge enabled in onCreate, fitsSystemWindows pads the content away from the
		// system bars; the light status bar appearance makes the status bar icons dark.
		view.setFitsSystemWindows(true);
		super.setContentView(view);
		WindowInsetsController windowInsetsController = getWindow().getInsetsController();
		if (windowInsetsController != null) {
			windowInsetsController.setSystemBarsAppearance(
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
		}
	}

	 @Override
	 public void onBackPressed() {
		 // While the inactive-event screen is showing, back does nothing; otherwise the default
		 // back runs and overridePendingTransition(0, 0) drops the transition animation.
		 if (App.data().showingEventInactive()) return;
		 super.onBackPressed();
	     overridePendingTransition(0, 0);
	 }


	/***********************************************************************
	 * 
	 *  Method:    onResume
	 *  Purpose:   gets called when activity resumed
	 * 
	 ***********************************************************************/                
	@Override
	protected void onResume() {
		super.onResume();  
		
		currentActivity = this;
        
   		// Paired with the unregister in onPause, so the receiver is active only while this screen
   		// is resumed.
   		if (mTabBroadcastReceiver != null)
   		{
   			LocalBroadcastManager.getInstance(this).registerReceiver(
   					mTabBroadcastReceiver, new IntentFilter("com.norbera.common.Activity.TAB_BROADCAST"));
   		}
   		
   		//Check for EXIT
   		if (App.data().GetApplicationExit())
   		{
   			setResult(EP_RESULT_EXIT);
		    finish();  // shut the activity down with this result
   		}
   		
   		bPaused = false;
   		bDialogShown = false;
   		// EventBus throws when an already registered subscriber registers again, hence the check;
   		// onPause undoes the registration.
   		if (!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}

   		if (mBannerImgView != null)
   		{
			WindowManager wm = getWindowManager();
	   		EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout, wm);
   		}

   		updateManifestNotification();

   		// The showing flag is set before the launch so the inactive-event screen opens once rather
   		// than on each resume, and back stays blocked while it shows.
   		if (App.data().isEventInactive() && !App.data().showingEventInactive() && ShowInactiveEvent()) {
   			App.data().setShowingEventInactive(true);
   			NorbeRaLaunchFactory.LaunchURN(this, "urn:norbera:all:custom:id:inactiveevent");
		}


	}
	
	protected void onTabResume()
	{
		// Called by the tab receiver when this screen's tab becomes active; it runs the resume
		// work directly, outside the framework lifecycle.
		onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		currentActivity = null;
		bPaused = true;
		
		// unregister broadcast listener
   		if (mTabBroadcastReceiver != null)
   		{
   			LocalBroadcastManager.getInstance(this).unregisterReceiver(mTabBroadcastReceiver);
   		}

		if (EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
	
	protected void onTabPause()
	{
		onPause();
	}
	
	public void onClick(View v) {
		if (v != null) {
			if (v.getTag() != null) {
				// The home button goes through ComponentActivity's back handling and skips this
				// class's onBackPressed, so neither the inactive-event check nor the transition
				// override applies; the requestCode extra is written into this screen's own
				// intent.
				if (v.getTag().equals("HomeButton")) {
		    		getIntent().putExtra("requestCode", EP_RESULT_BACK_TO_MENU); 
		    		super.onBackPressed();
		    	} else if (v.getTag().equals(EPLocal.getString(275))) {
		    		Toast.makeText(NorbeRaActivity.this, EPLocal.getString(275), Toast.LENGTH_SHORT).show();
		    	}
			}
		}
	}
	
	/***********************************************************************
	 * 
	 *  Method:    finish
	 *  Purpose:   handle activity finish processing
	 * 
	 ***********************************************************************/ 
	@Override
	public void finish() {
		super.finish();
	}

	/***********************************************************************
	 * 
	 *  Method:    onKeyDown
	 *  Purpose:   process hardware button presses for child activities
	 *             process certain keys for ALL activities
	 * 
	 ***********************************************************************/ 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		//Back Button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// On a root screen, back asks for confirmation. The negative button sets the app-wide
			// exit flag and finishes with EP_RESULT_EXIT, and the positive one only dismisses.
			// Returning true consumes the key so the default back does not also run.
			if (isRoot())
			{
				//Add explicit verification before quiting
				AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
				builder.setMessage(EPLocal.getString(224))
				       .setCancelable(false)
				       .setNegativeButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				        	   App.data().SetApplicationExit();
				        	   setResult(EP_RESULT_EXIT);
				        	   finish();
				           }
				       })
				       .setPositiveButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				           	dialog.dismiss();
				           	}
				       });
				final AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
			else
			{	
				// A non-root screen finishes with EP_RESULT_NORMAL, which the parent's
				// onActivityResult only logs; control then falls through to super.onKeyDown.
				setResult(EP_RESULT_NORMAL);
				finish();
			}
		}
		//Home Button
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			setResult(EP_RESULT_BACK_TO_MENU);
			finish();
		}
		//Menu Button
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// removeSetting is called as part of the test, so each menu press removes the stored
			// authenticated flag for the current confid. When it returns true or the password
			// setting is "Disabled", the key gets the default handling; otherwise the screen
			// finishes with EP_RESULT_EXIT.
			if (SettingsHelper.removeSetting(SettingsHelper.createAppAuthenticatedIdentifier(SettingsHelper.getConfid())) || App.data().getDefine("EP_APP_PW_SETTING").equals("Disabled"))
				return super.onKeyDown(keyCode, event);
			setResult(EP_RESULT_EXIT);
			finish();
			return true;
		}
		
		//Search Button
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Same test as for the menu key, with the outcome reversed: unless removeSetting
			// returns true or the password setting is "Disabled", the screen exits; otherwise the
			// search screen is launched.
			if (!SettingsHelper.removeSetting(SettingsHelper.createAppAuthenticatedIdentifier(SettingsHelper.getConfid())) && !App.data().getDefine("EP_APP_PW_SETTING").equals("Disabled")) {
				setResult(EP_RESULT_EXIT);
				finish();
				return true;
			}
			NorbeRaLaunchFactory.launchSearchActivity(this, "", null);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public static Activity GetCurrentActivity() {
		return currentActivity;
	}
	
	/***********************************************************************
	 * 
	 *  Method:    onActivityResult
	 *  Purpose:   pass restart, exit and back-to-menu results upward
	 * 
	 ***********************************************************************/ 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	 	// Checks run in priority order: restart first, then exit, then back-to-menu. A matching
	 	// branch sets the same code and finishes, so the code reaches the parent's
	 	// onActivityResult and travels on toward the root.
	 	if ((resultCode == EP_RESULT_RESTART)) // RESTART APP
	 	{
    		setResult(EP_RESULT_RESTART);  // this causes this screen to finish
    		finish();					   // passed upward
	 	}
		else if ( (resultCode == EP_RESULT_EXIT) || (App.data().GetApplicationExit()) || (requestCode == EP_CRASH_EMAIL))
		{
			//Dig down the tree and pass the exit back up
			LogUtil.i(TAG, "Exiting application");
			App.data().exit();
			setResult(EP_RESULT_EXIT);
			App.data().SetApplicationExit();
			finish();
		}
		else if ((resultCode == EP_RESULT_BACK_TO_MENU) || (resultCode >= EP_MENU_BUTTON))
		{
			LogUtil.i(TAG, "Exiting back to main menu");
			super.setResult(resultCode);
			finish();
		}
		else if (resultCode == EP_RESULT_NORMAL)
		{
			LogUtil.v(TAG, "Exiting activity");
		}

		LogUtil.v(TAG, "ResultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only screens with a banner refresh the resolution setting and refit the banner to the
		// new window size.
		if (mBannerImgView != null)
		{
			EPUtility.updateResolutionSetting();
			
			WindowManager wm = this.getWindowManager();
	    	EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout, wm);
		}
	}
	
	protected boolean isRoot(){
		return bRoot;
	}
	
	public void restartApp(boolean bRestartApp) {
		// Goes up through getParent to the top NorbeRaActivity, so only the root or the topmost
		// such screen starts the soft restart.
		if (isRoot() || !(getParent() instanceof NorbeRaActivity)) {
			NorbeRaLaunchFactory.LaunchSoftRestart(this, null, bRestartApp);
		} else {
			((NorbeRaActivity)getParent()).restartApp(bRestartApp);
		}
	}
	
	
	@Subscribe
	public void onDisplayInsufficientSpaceDialogEvent(NorbeRaDatabase.DisplayInsufficientSpaceDialogEvent event) {
		
		// With EventBus's default thread mode, this runs on the thread that posted the event; the
		// only button finishes the screen with EP_RESULT_EXIT.
		final AlertDialog dlg = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle(EPLocal.getString(41));
		dlg.setMessage("Insufficient space on SD card for app to function. Increase free space and re-open app.");
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(198), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					NorbeRaActivity.this.setResult(EP_RESULT_EXIT);
					NorbeRaActivity.this.finish();
				}	  	    	
			});
		dlg.show();
	}

	@Subscribe
	public void onManifestInsufficientMemory(ManifestUpdateHandler.ManifestInsufficientMemoryEvent event) {

		final AlertDialog dlg = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle(EPLocal.getString(354));
		dlg.setMessage(EPLocal.getString(543));
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(82), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Dismissing also clears the system status message that came from the "manifest"
				// source.
				App.getSystemStatusManager().clearMessageFromSource("manifest");
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	@Subscribe
	public void onManifestCorruptDownloadEvent(ManifestUpdateHandler.ManifestCorruptDownloadEvent event) {
		// TODO: make this static string not one-off?

		final AlertDialog dlg = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle(EPLocal.getString(354));
		dlg.setMessage("The downloaded data update package is corrupt. A newer update will be downloaded when it becomes available.");
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(82), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				App.getSystemStatusManager().clearMessageFromSource("manifest");
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	public void SetLastTimeManifest(long ms)
	{
		// Stored as a decimal string under a key built from the current confid, so each confid
		// keeps its own timestamp; GetLastTimeManifest reads the same key.
		SettingsHelper.setMainSettingString("urn:norbera:" + App.data().getCurrentConfid() + ":manifest:ts:val", String.valueOf(ms));
	}

	private long GetLastTimeManifest()
	{	
		long ts = 0;
		String key = "urn:norbera:" + App.data().getCurrentConfid() + ":manifest:ts:val";
		String val = SettingsHelper.getMainSettingString(key);
		if (val != null && !val.isEmpty())
		{
			try
			{
				// A missing, empty or non-numeric value leaves ts at 0, so the throttle in
				// updateManifestNotification treats the last notice as long past.
				ts = Long.parseLong(val);
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "Invalid ts: " + e.getLocalizedMessage()); // keep at 0
			}
		}
	
		return ts;
	}

	private void updateManifestNotification()
	{
		// The gates run in order, and any one of them defers: the manifest manager must require a
		// notice, the user must not still need to log in or authenticate, and the subclass must
		// not block the prompt.
		if (!App.getManifestManager().notificationRequired())
		{
			LogUtil.i(TAG, "Deferring app update (notification required)...");
			return;
		}

		if (App.data().defines().userMustLogin()) // do not update
		{
			LogUtil.i(TAG, "Deferring app update (must login)...");
			return;
		}

		if (App.data().defines().userMustAuthenticate()) // do not update
		{
			LogUtil.i(TAG, "Deferring app update (must authenticate)...");
			return;
		}

		if (blockManifestUpdatePrompt()) // do not update
		{
			LogUtil.i(TAG, "Deferring app update (blocked)...");
			return;
		}

		// notify on sync at most once per 2 minutes.
		long lastTime = GetLastTimeManifest();
		long nowTime = EPTime.GetTimeSec(EPTime.LOC_UTC);
		// Throttle in seconds. With lastTime 1000 and nowTime 1100 the gap is 100, under 120, so
		// it defers; from 1120 on, setNotified runs.
		if (nowTime - lastTime < 2 * 60)//2 minutes
		{
			LogUtil.i(TAG, "Deferring app update (too soon)...");
			return;
		}

		App.getManifestManager().setNotified();
	}

	public void incrementManifestPromptResponse(boolean bUpdate)
	{
		UserProfile up = App.data().getUserProfile();
		if (up != null)
		{
			String action = bUpdate ? "update" : "later";
			// Counts the user's answer to the data-update prompt under the action "update" or
			// "later"; nothing is counted when no profile is loaded.
			UserProfileHelper.increment(up, action, "privt", "dataupdate", "");
		}
	}

	@Subscribe
	public void onManifestUpdateEvent(ManifestUpdateHandler.ManifestUpdateEvent event) {
		updateManifestNotification();
	}
	
	@Subscribe
	public void onManifestDownload(ManifestDownload.ManifestDownloadEvent event) {
		// Override this to display data in each listview Activity
	}
	
	@Subscribe
	public void onManifestDownloadMsgEvent(ManifestUpdateHandler.ManifestDownloadMsgEvent event) {
		// Screens embedded in a parent activity skip this, so only the outer screen shows the
		// dialog; the dialog is built on the UI thread because the event may arrive on another
		// thread.
		if (isChild()) return;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShowAppUpdateDlg();
			}
		});
	}
	
	protected void ShowAppUpdateDlg()
	{
		boolean bAvail = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		// The download button is added only when ANDROID_DL_LINK is non-empty, and then the
		// neutral button gets a different label; the button hands the static currentActivity, not
		// this, to PromptToDownloadLatest.
		if (App.data().getDefine("ANDROID_DL_LINK").length() > 0)
		{
			bAvail = true;
			
			builder.setPositiveButton(EPLocal.getString(265), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 dialog.dismiss();
					 EPUtility.PromptToDownloadLatest(currentActivity);
				 }
			});
		}
		
		builder.setMessage(EPLocal.getString(550));

		String text = EPLocal.getString(82);
		if (bAvail) {
			text = EPLocal.getString(264);
		}
		builder.setNeutralButton(text, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			 }
		 });
								       
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Subscribe
	public void onCellDataPromptEvent(ManifestUpdateHandler.CellDataPromptEvent event) {
		if (isChild()) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setTitle(EPLocal.getString(528));
		builder.setMessage(EPLocal.getString(529));
		builder.setCancelable(true);

		// Both answers store the cell-data flag, mark the user as prompted and start the manifest
		// download, so the download starts either way and only the stored flag differs. Cancelling
		// with back records nothing and starts nothing.
		builder.setPositiveButton(EPLocal.getString(531), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SettingsHelper.setUpdateOverCellData(true);
				SettingsHelper.setPromptedForCellData();
				App.data().startManifestUpdateDownload();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(EPLocal.getString(530), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SettingsHelper.setUpdateOverCellData(false);
				SettingsHelper.setPromptedForCellData();
				App.data().startManifestUpdateDownload();
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	
	@Subscribe
	public void showDialog(final EPAlertDialogEvent epAlertDialogEvent) {
		if (isChild()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setMessage(epAlertDialogEvent.message);
		builder.setCancelable(false);
		// Each button is added only when its label is non-null. A press posts a DialogPressEvent
		// carrying the requester's class, with true for positive or false for negative, so the
		// requester can pick out its own answer.
		if (epAlertDialogEvent.positiveButton != null) {
			builder.setPositiveButton(epAlertDialogEvent.positiveButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EventBus.getDefault().post(new DialogPressEvent(epAlertDialogEvent.callingClass, true));
					dialog.dismiss();
				}
			});
		}
		if (epAlertDialogEvent.negativeButton != null) {
			builder.setNegativeButton(epAlertDialogEvent.negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EventBus.getDefault().post(new DialogPressEvent(epAlertDialogEvent.callingClass, false));
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}

	public static class EPAlertDialogEvent {
		public final Class callingClass;
		public final String message;
		public final String positiveButton;
		public final String negativeButton;
		public EPAlertDialogEvent(Class callingClass, String message, String positiveButton, String negativeButton) {
			this.callingClass = callingClass;
			this.message = message;
			this.positiveButton = positiveButton;
			this.negativeButton = negativeButton;
		}
	}

	static public class DialogPressEvent {
		public final Class callingClass;
		public final boolean result;
		public DialogPressEvent(Class callingClass, boolean result) {
			this.callingClass = callingClass;
			this.result = result;
		}
	}
	
	public void ShowDialog(String title, String msg, final boolean bCloseActivity)
	{
		// bDialogShown lets only one ShowDialog dialog stand at a time, and a call made while one
		// is up is dropped; the flag is cleared by the button and by onResume.
		if (!bDialogShown)
		{
			bDialogShown = true;
			AlertDialog.Builder dlgBld = new AlertDialog.Builder( this, App.data().GetDialogTheme());
			dlgBld.setMessage("")
	      	.setCancelable(false)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(EPLocal.getString(82), null);
			AlertDialog dlg = dlgBld.create();
			
			// The button set on the builder is replaced by a listener that finishes a non-root
			// screen when bCloseActivity is true; a root screen stays open either way.
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal.getString(82), 
				new EPDialogOnClickListener(bCloseActivity) {	  	    	
					public void onClick(DialogInterface dialog, int which)
					{
						if (!bRoot && bCloseActivity) // close if not root, and if show user this (once), should be ok to finish
						{
							NorbeRaActivity.this.finish();
						}
						
						bDialogShown = false;
					}
				});
			dlg.show();
		}
	}
	
	/**
	 * Holds the close flag; its own onClick does nothing, so the anonymous subclass in ShowDialog
	 * supplies the behaviour.
	 */
	public class EPDialogOnClickListener implements DialogInterface.OnClickListener {
		boolean bCloseActivity = false;
		
		public EPDialogOnClickListener(boolean bClose)
		{
			bCloseActivity = bClose;
		}
		
		public void onClick(DialogInterface dialog, int which) {
		}
	}
	
	/**
	 * Hook for subclasses: returning false keeps onResume from launching the inactive-event
	 * screen.
	 */
	protected boolean ShowInactiveEvent(){
		return true;
	}

	/**
	 * Hook for subclasses: returning true makes updateManifestNotification defer.
	 */
	protected boolean blockManifestUpdatePrompt()
	{
		return false;
	}
}
