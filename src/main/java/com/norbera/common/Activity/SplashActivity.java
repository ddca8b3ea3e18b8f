/*
 * Runs the launch screen: it reads an optional urn and softRestart flag from the starting intent,
 * lays out the splash views, tells a SplashHandler which permissions still need asking, creates a
 * notification channel, and then starts the handler's splash sequence on a background thread.
 * SplashHandler is built with this activity, and the overridden interface methods below are what
 * it can call. Those calls show splash, logo or blank screens, request permissions, sync the user
 * profile, start login or authentication, and finally continue to the next activity. Static flags
 * outlive any one instance, so a re-created splash in the same process knows whether it has run
 * before and whether an authentication flow is already open.
 */
package com.norbera.common.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norbera.common.App;
import com.norbera.common.AppPasswordHandler;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.SplashHandler;
import com.norbera.common.SystemStatusMessage;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLifecycleListener;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.wang.avi.AVLoadingIndicatorView;

public class SplashActivity extends NorbeRaActivity implements SplashHandler.Interface
{
    private ImageView backgroundView;
    private static String TAG = "SplashActivity";
    /**
     * Static, so it is true only until the first onResume in the process. Every later onResume,
     * including the first one of a new instance, takes the re-entry branch.
     */
    private static boolean bFirstLoad = true;
    /**
     * Guards displayLogin and displayAuthenticate so only one login or authentication flow is
     * started at a time. It is cleared by resetAppPasswordAuthRunning, by onResume on some paths,
     * and by continueToNextActivity.
     */
    private static boolean bAppPasswordAuthRunning;
    /**
     * Set once any instance reaches continueToNextActivity; read through splashShown().
     */
    private static boolean bSplashShown = false;
    private static String lastUrn;
    /**
     * Comes from the softRestart extra; Bundle.getBoolean gives false when it is absent. When
     * true, shouldDisplaySplash returns false.
     */
    private boolean bSoftRestart;
    private String mUrn;
    private boolean bAlertNoWifiOnStartSeen = false;
    /**
     * Holds the bitmap that displaySplash or displayLogo last put into mSplashImageView.
     */
    private Bitmap mBitmap;

    private AppPasswordHandler mAppPasswordHandler = null;
    /**
     * Only the latest dialog from ShowDialog is kept here, so that onDestroy can dismiss it.
     */
    private AlertDialog mAlertDialog = null;
    private EditText mUserEdit = null;
    private EditText mPassEdit = null;

    private ImageView mSplashImageView;
    private AVLoadingIndicatorView mLoadingIndicatorView;

    private SplashHandler mSplashHandler;

    protected final String mIdentifier = "urn:norbera:udent:app";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogUtil.i(TAG, "onCreate() " + SettingsHelper.getConfid() + ".");
        super.onCreate(savedInstanceState);

        // Status messages are cleared on every creation, so the low-memory message that
        // displayLogo may add starts from an empty list.
        App.getSystemStatusManager().clearAllMessages();

        // Do initial setup

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // mUrn stays null when the intent carries no extras or no urn; the later checks allow
            // for null.
            mUrn = extras.getString("urn");
            LogUtil.i("SplashActivity", "HasURN: " + mUrn);
            bSoftRestart = extras.getBoolean("softRestart");
        }
        App.data().bExitApplication = false;    // Indicates that the app is being activated so reset bExitApplication

        setContentView(R.layout.activity_splash);
        backgroundView = findViewById(R.id.splash_image_view);
        mSplashImageView = findViewById(R.id.launchimage);
        mLoadingIndicatorView = findViewById(R.id.avloadingIndicatorView);

        mSplashHandler = new SplashHandler(this);
        lastUrn = mUrn;

        // Location is requested only when one of the two feature defines is "true" and neither
        // fine nor coarse location is granted yet.
        mSplashHandler.setAcquireLocPermissions(needLocationPermissions() && !hasLocationPermission());
        mSplashHandler.setAcquireNotifyPermissions(!hasNotifyPermission());

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new EPLifecycleListener());

        // The channel is created on the UI thread before the background splash sequence starts.
        setUpNotificationChannel();

        // Start the processes that finally launch the app, off the UI thread.
        startSplashSequence();
    }

    private boolean needLocationPermissions()
    {
        LogUtil.d(TAG, "••••• needLocationPermissions??? •••••");
        // Exact string comparison, so a define such as "TRUE" or "yes" counts as false.
        return App.data().getDefine("MODULE_LOCATION_ALERTS").equals("true") || App.data().getDefine("EP_AUTO_GPS_ALERTS").equals("true");
    }

    private boolean hasLocationPermission()
    {
        LogUtil.d(TAG, "••••• hasLocationPermission???? •••••");
        // Either grant is enough; for example, coarse granted with fine denied still returns true.
        boolean granted = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            granted = true;
        }
        return granted;
    }

    private boolean hasNotifyPermission()
    {
        LogUtil.d(TAG, "••••• hasNotifyPermission???? •••••");
        // Before API 33 posting notifications is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return true;
        }
        else
        {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The same request code serves both permission requests, so onActivityResult cannot tell which
     * one returned and handles both alike.
     */
    static private final int PERMISSION_REQUEST = 11471;
    /**
     * The message code and delay are stored so onActivityResult can resume the splash handler
     * after the permission screen closes. A second request overwrites the values from the first.
     */
    private int postPermissionsMessage;
    private long postPermissionsMessageDelay;

    @Override
    public void acquireLocPermissions(int postPermissionsMessage, long delayBeforeMessage)
    {
        LogUtil.d(TAG, "••••• Acquiring Location Permissions... •••••");
        this.postPermissionsMessage = postPermissionsMessage;
        this.postPermissionsMessageDelay  = delayBeforeMessage;
        // The handler's flag is cleared before launching, so the handler does not ask for the same
        // permission again.
        mSplashHandler.setAcquireLocPermissions(false);
        Intent i = new Intent( this, PermissionRequestActivity.class );
        i.putExtra( "request", Manifest.permission.ACCESS_FINE_LOCATION );
        i.putExtra( "handling", 4 );
        startActivityForResult( i, PERMISSION_REQUEST );
    }

    @Override
    public void acquireNotifyPermissions(int postPermissionsMessage, long delayBeforeMessage)
    {
        LogUtil.d(TAG, "••••• Acquiring Notify Permissions... •••••");
        this.postPermissionsMessage = postPermissionsMessage;
        this.postPermissionsMessageDelay  = delayBeforeMessage;
        mSplashHandler.setAcquireNotifyPermissions(false);
        Intent i = new Intent( this, PermissionRequestActivity.class );
        i.putExtra( "request", Manifest.permission.POST_NOTIFICATIONS );
        i.putExtra( "handling", 4 );
        startActivityForResult( i, PERMISSION_REQUEST );
    }

    /**
     * The name falls back from EP_APP_NAME to CONFERENCE_NAME to a fixed default, and the
     * description follows the same choice. Any exception is logged and swallowed, so a channel
     * failure does not stop startup.
     */
    private void setUpNotificationChannel() {
        try {
            String name = App.data().getDefine("EP_APP_NAME");
            String description = App.data().getDefine("EP_APP_NAME");
            if ((name == null) || (name.length() == 0)) {
                name = App.data().getDefine("CONFERENCE_NAME");
                description = App.data().getDefine("CONFERENCE_NAME");
            }
            if ((name == null) || (name.length() == 0)) {
                name = "NorbeRa";
                description = "NorbeRa Notifications";
            }

            // Use the event shortname (confid) as channel id; fallback to package name if missing
            String conf = App.data().getCurrentConfid();
            if (conf == null || conf.trim().isEmpty()) {
                conf = getPackageName();
            }
            // Any character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore; for example, "spring conf!" gives "spring_conf_".
            String channelId = conf.replaceAll("[^a-zA-Z0-9._-]", "_");

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description != null ? description : "");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists updates its name and description instead
            // of adding a duplicate.
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            Log.e("SplashActivity", "Failed to create notification channel: " + e.getMessage(), e);
        }
    }

    private void startSplashSequence()
    {
        // AsyncTask.execute runs the Runnable on AsyncTask's serial background executor, so
        // startSplash never runs on the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mSplashHandler.startSplash();
            }
        });
    }

    /**
     * Created lazily on first use, then reused for every delayed message that displayLogin and
     * displayAuthenticate post.
     */
    protected AppPasswordHandler GetAppPasswordHandler()	{
        if (mAppPasswordHandler == null) {
            mAppPasswordHandler = new AppPasswordHandler(this);
        }
        return mAppPasswordHandler;
    }

    /**
     * Constructed during activity construction without an explicit Looper, so it is bound to the
     * thread creating the activity. It is passed to the profile sync.
     */
    private Handler mUpHandler = new Handler();
    private Runnable upRunnable = null;
    @Override
    public void startSyncUserProfile()
    {
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                App.startup_bg(SplashActivity.this);
                App.data().getUserProfile().StartSyncing( mUpHandler, 30000 );
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The dialog cannot be dismissed by back or touch outside. The positive button finishes this
     * activity with EP_RESULT_EXIT, while Cancel only closes the dialog and leaves the splash
     * where it is.
     */
    protected void ShowDialog(String message)	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(EPLocal.getString(82),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id) {
                                // EP_RESULT_EXIT tells the caller to exit the app.
                                // onActivityResult treats 10 from child activities the same way.
                                setResult(EP_RESULT_EXIT);
                                finish();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id)
                            {
                                dialog.dismiss();
                            }
                        });
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    @Override
    protected void onResume()	{
        LogUtil.d(TAG, "onResume() "  + SettingsHelper.getConfid() + ".");
        super.onResume();

        // The first resume in the process is skipped because onCreate has already started the
        // sequence; only later resumes run this branch.
        if (!bFirstLoad)	{
            if (App.data().GetApplicationExit()) {
                setResult(EP_RESULT_EXIT);
                finish();
                resetAppPasswordAuthRunning();
            }
            else {
                // A parent-event URN clears both the current confid and mUrn before repeating
                // completion, so continueToNextActivity then sees an empty urn.
                if (mUrn != null && mUrn.equals("urn:norbera:all:event:parent:")) {
                    App.data().setCurrentConfid( "" );
                    mUrn = "";
                    mSplashHandler.gotoRepeatComplete();
                }
                else {
                    // When login or authentication is required, the guard is reset first so the
                    // repeated completion can open the login flow again. Both branches then call
                    // gotoRepeatComplete.
                    if (App.data().defines().userMustLogin() || App.data().defines().userMustAuthenticate()) {
                        resetAppPasswordAuthRunning();
                        mSplashHandler.gotoRepeatComplete();
                    }
                    else {
                        mSplashHandler.gotoRepeatComplete();
                    }
                }

                if (!EPUtility.externalDriveAvailable()) {
                    ShowDialog("Unable to locate external sdcard, required to run app. Please disconnect from computer or insert sdcard and restart.");
                }
            }
        }
        // Cleared after the check above, so the check sees true only on the process's first
        // resume.
        bFirstLoad = false;
    }

    /**
     * Hides both the spinner and the splash image; the black background only matters if the image
     * is shown again.
     */
    public void displayBlank()
    {
        mLoadingIndicatorView.setVisibility(View.GONE);
        mSplashImageView.setBackgroundColor(Color.BLACK);
        mSplashImageView.setVisibility(View.GONE);
    }

    @Override
    public void displaySplash()
    {
        mBitmap = FilesUtil.getStaticEventBitmap("icon_large");

        mLoadingIndicatorView.setVisibility(View.VISIBLE);
        String color = App.data().getDefine("LAUNCH_COLOR").trim();
        if( App.data().getDefine("EP_PROJECT_TYPE").equals("Event") ) {
            color = App.data().getParentDefine("LAUNCH_COLOR").trim();
        }
        if( color.isEmpty() ) {
            color = App.data().getDefine("BANNER_COLOR").trim();
        }
        if(!color.startsWith("#")) {
            color = "#" + color;
        }
        int iColor = 0;
        try {
            iColor = Color.parseColor(color);
        }catch (IllegalArgumentException ile) {
            LogUtil.e(TAG, "IllegalArgumentException: "+ile.getLocalizedMessage());
            iColor = Color.MAGENTA;
        }
        mSplashImageView.setBackgroundColor(iColor);
        // 25 dp is converted to pixels so the padding stays the same physical size on every screen
        // density.
        int Padding = EPUtility.DP(25);
        mSplashImageView.setPaddingRelative(Padding, Padding, Padding, Padding);

        mSplashImageView.setImageBitmap(mBitmap);
        backgroundView.setBackgroundColor(iColor);
    }

    @Override
    public void displayLogo()
    {
        mLoadingIndicatorView.setVisibility(View.GONE);

        // Check to see if we have the minimum memory
        if (Runtime.getRuntime().maxMemory() < 97280000L)  {
            LogUtil.d(TAG, "SSM: Creating low heap message");
            App.getSystemStatusManager().addMessage(new SystemStatusMessage(
                    "manifest",
                    "Insufficient memory - learn more",
                    2,
                    "#de1623",
                    "alert",
                    "urn:norbera:all:custom:id:statushelp#insufficientmemory"));
        }

        int Padding = EPUtility.DP(25);
        mSplashImageView.setPaddingRelative(Padding, Padding, Padding, Padding);
        String color = App.data().getDefine("SPONSOR_SPLASH_BG_COLOR").trim();
        if(!color.startsWith("#")) {
            color = "#" + color;
        }
        int iColor = 0;
        try {
            iColor = Color.parseColor(color);
        }catch (IllegalArgumentException ile) {
            LogUtil.e(TAG, "IllegalArgumentException: " + ile.getLocalizedMessage());
            iColor = Color.MAGENTA;
        }
        mSplashImageView.setBackgroundColor(iColor);
        backgroundView.setBackgroundColor(iColor);

        // Display downloaded Sponsor Image if Available...
        SettingsHelper.getMainSettingString( "confid" );
        String path = App.data().getDownloadLibraryManager().getEventStaticImagePath("sponsor@2x.png");

        // A downloaded sponsor image is preferred; a null or empty path falls back to the bitmap
        // bundled with the event's static files.
        if( (path != null) && (!path.equals("")) ) {
            Drawable d = new BitmapDrawable(path);
            mBitmap = ((BitmapDrawable) d).getBitmap();
        }
        else {
            mBitmap = FilesUtil.getStaticEventBitmap( "sponsor@2x" );
        }
        mSplashImageView.setImageBitmap(mBitmap);
    }

    public void resetAppPasswordAuthRunning() {
        bAppPasswordAuthRunning = false;
    }

    @Override
    public void displayLogin()
    {
        if (ConnectivityUtil.isOnline())
        {
            if( !bAppPasswordAuthRunning )
            {
                bAppPasswordAuthRunning = true;
                if( App.data().getDefine("EP_PROJECT_TYPE").equals("Event") ) {
                    NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "", "display_cancel_reset" );
                }
                else {
                    NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "hide_cancel", "exit_on_back" );
                }
            }
        }
        else {
            Toast.makeText(this, EPLocal.getString(231), Toast.LENGTH_LONG).show();
            Message msg = new Message();
            msg.what = 103;
            GetAppPasswordHandler().sendMessageDelayed(msg, 5000);
        }
    }

    @Override
    public boolean displayAuthenticate()
    {
	    if( bAppPasswordAuthRunning )
	    {
            return true;
        }
	    else {
            if (ConnectivityUtil.isOnline())
            {
                bAppPasswordAuthRunning = true;
                Message msg = new Message();
                msg.what = 101;
                GetAppPasswordHandler().sendMessageDelayed(msg, 2000);
                return true;
            }
            else
            {
                Toast.makeText(this, EPLocal.getString(231), Toast.LENGTH_LONG).show();
                Message msg = new Message();
                msg.what = 103;
                GetAppPasswordHandler().sendMessageDelayed(msg, 5000);
                return false;
            }
        }
    }

    @Override
    public boolean delayLogo()
    {
        return !App.getManifest().isInitialized();
    }

    @Override
    public boolean shouldDisplaySplash()
    {
        return !bSoftRestart;
    }

    @Override
    public void alertNoWifiOnStart()
    {
        // Intentionally does nothing.
    }

    @Override
    public void continueToNextActivity()
    {
        bAppPasswordAuthRunning = false;
        bSplashShown = true;
        trackAppStartup();
        mLoadingIndicatorView.setVisibility(View.GONE);

        // If is a parent URN... start in the Event Picker...
        String checkURN = (mUrn == null ? "" : mUrn);
        if ((checkURN != null) && (checkURN.equals("urn:norbera:all:event:parent:")))
        {
            SettingsHelper.setMainSettingString("confid", "");
            mUrn="";
            NorbeRaLaunchFactory.LaunchSoftRestart(this, null, false);
        }
        else
        {
            LogUtil.i(TAG, "Continuing to MainTabsActivity (forwarding URN: " + checkURN + ")");
            NorbeRaLaunchFactory.LaunchMainTabsActivity(this, mUrn);
        }
    }

    /**
     * Static, so it reports true in any instance once one splash in the process has continued
     * onward.
     */
    public static boolean splashShown()
    {
        return bSplashShown;
    }

    @Override
    protected boolean blockManifestUpdatePrompt() { return true; }

    @Override
    protected void onActivityResult( int request, int result, Intent data )
    {
        if( request == PERMISSION_REQUEST )
        {
            LogUtil.d(TAG, "••••• Permission request result received •••••");
            UserProfileHelper.trackLocationPermissions();
            Message msg = new Message();
            msg.what = postPermissionsMessage;
            if (postPermissionsMessageDelay <= 0)
            {
                mSplashHandler.sendMessage( msg );
            }
            else
            {
                mSplashHandler.sendMessageDelayed( msg, postPermissionsMessageDelay );
            }
            return;
        }
        else if ( result == EP_RESULT_EXIT )
        {
            App.data().exit();
            setResult(EP_RESULT_EXIT);
            finish();
        }
        super.onActivityResult( request, result, data );
    }

    @Override
    public void errorLoadingDatabase()
    {
        LogUtil.e(TAG, "Error Loading Database!");
        ShowDialog("Error loading database");
    }

    /**
     * Counts app launches in the user profile. The first run adds "app/count" with "1" under the
     * "privt" permission and "store"; each later run calls Increment with "1".
     */
    private void    trackAppStartup()	{
        UserProfile UP = App.data().getUserProfile();
        UserProfileHelper.trackAppStartup();

        EPUtility.notifyServerOfAppDownload();

        // Count App Starts
        if( UP.ItemExists("app","count","")) {
            UP.Increment("app","count","", UP.GetUID(), "1");
        }
        else {
            UP.AddWithPerm("privt", "app","count","", UP.GetUID(), "store", "1");
        }
    }

    @Override
    public Activity interfaceActivity() {
        return this;
    }
    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause() " + SettingsHelper.getConfid() + ".");
        super.onPause();
    }
    @Override
    protected void onDestroy()	{
        LogUtil.d(TAG, "onDestroy() " + SettingsHelper.getConfid() + ".");
        super.onDestroy();
        // Dismissing the dialog before the activity goes away prevents a leaked window. Clearing
        // the field drops the reference.
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Passes a cancelled authentication on to the splash handler.
     */
    public void AppAuthenticationCanceled() {
        mSplashHandler.appAuthenticationCanceled();
    }

    @Override
    protected boolean ShowInactiveEvent() {
        return false;
    }
}
