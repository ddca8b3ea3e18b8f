/*
 * Drives an app's startup screens as a chain of Handler messages: a splash, then a logo while app
 * data for the current confid is reset and initialised, then login, authentication or permission
 * requests, and finally a hand-off to the next activity. The hosting screen supplies every visible
 * step through the nested Interface, and this class only decides the order and timing of those
 * steps. Each delivered message first clears all pending messages, so only the most recently
 * scheduled step survives. The flow begins at startSplash, and every step runs on the Handler's
 * looper thread.
 */
package com.norbera.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

// Logo message handler
public class SplashHandler extends Handler {
	private static final String TAG = "SplashHandler";
	/**
	 * Callbacks into the hosting screen, set once by the constructor and dereferenced by almost
	 * every step, so the constructor must be given a non-null value.
	 */
	private Interface mSplashHandlerInterface = null;
	
	/**
	 * Message codes for the steps of the flow; a code with no case in handleMessage reaches only
	 * the superclass handler.
	 */
	private static final int MSG_SPLASH_START    = 10;
	private static final int MSG_LOGO_START      = 11;
	private static final int MSG_LOGO_BUSY       = 12;
	private static final int MSG_LOGO_COMPLETE   = 13;
	private static final int MSG_NEXT_ACTIVITY   = 14;

	private static final int MSG_SHUT_DOWN       = 104;
	
	/**
	 * Delays in milliseconds: 5500 for the splash before the logo step, 3000 for the logo before
	 * completion, and 1000 both as the retry interval while delayLogo() is true and as the delay
	 * used by delayNextActivity.
	 */
	private static final long TIME_SPLASH        = 5500;
	private static final long TIME_LOGO          = 3000;
	private static final long TIME_LOGO_DELAY    = 1000;
	
	/**
	 * Confid whose data setupData last reset; it is empty until setupData first runs, so the first
	 * logo step always resets and initialises data.
	 */
	protected String appConfidReset = "";
	/**
	 * Set by appAuthenticationCanceled(); checkAuthOrContinue reads it once and clears it.
	 */
	private boolean appAuthenticationCanceled = false;
        
    /**
     * Which permission requests the next-activity methods route through before moving on; both
     * start as required.
     */
    private boolean appLocPermissionsRequired = true;
    private boolean appNotifyPermissionsRequired = true;
    
	public interface Interface {
		void errorLoadingDatabase();
		void startSyncUserProfile();
		
		Activity interfaceActivity();
		
		void continueToNextActivity(); // function to move to the next activity 

		boolean shouldDisplaySplash();
		void displaySplash();
		void displayLogo();
		boolean displayAuthenticate();
		boolean delayLogo();
		
        void displayLogin();
        
		void alertNoWifiOnStart();
		
        void acquireLocPermissions(int nextMessage, long msgNextActivityDelay);
        void acquireNotifyPermissions(int nextMessage, long msgNextActivityDelay);
        
	}
	
public SplashHandler(Interface iSplash) {
		LogUtil.i("SplashHandler", "Creating SplashHandler " + SettingsHelper.getConfid() + ".");

		mSplashHandlerInterface = iSplash;
	}
	
	/**
	 * Posts the first step at once; shouldDisplaySplash then picks between a 5500 ms splash and a
	 * 1 ms hop to the logo step.
	 */
	public void startSplash() {
		Message.obtain(this, MSG_SPLASH_START, 0, 0).sendToTarget();
	}
	
	/**
	 * A delay of zero or less posts immediately; any positive delay is in milliseconds.
	 */
	public void startLogo(long delay) {
		Message msg = new Message();
		msg.what = MSG_LOGO_START;
		if (delay <= 0) sendMessage(msg);
		else sendMessageDelayed(msg, delay);
	}

	public void delayNextActivity() {
		startNextActivity(TIME_LOGO_DELAY);
	}
	
	/**
	 * Re-runs the completion check after 500 ms, so once an authentication screen has been shown
	 * the login and authentication rules are checked again.
	 */
	public void gotoRepeatComplete() {
		Message msg = new Message();
		msg.what = MSG_LOGO_COMPLETE;
		sendMessageDelayed(msg, 500);
	}

    public void setAcquireLocPermissions(boolean enable) {
        appLocPermissionsRequired = enable;
    }
    
    public void setAcquireNotifyPermissions(boolean enable) {
        appNotifyPermissionsRequired = enable;
    }
    
    /**
     * Location is requested before notifications. With both flags set, the code handed on with the
     * location request is MSG_LOGO_START. With neither set, MSG_LOGO_START is posted directly, at
     * once when msgDelay is zero or less.
     */
    public void startNextActivity(long msgDelay) {
		if (appLocPermissionsRequired) {
            LogUtil.d(TAG, "••••• send to get location permissions •••••");

            // if both are required then acquire one then call into the other (the call is delayed
            // so that the function can return)
            int nextMessage;
            if (appNotifyPermissionsRequired) {
                nextMessage = MSG_LOGO_START;
            } else {
                nextMessage = MSG_NEXT_ACTIVITY;
            }
            mSplashHandlerInterface.acquireLocPermissions(nextMessage, msgDelay);
        } else if (appNotifyPermissionsRequired) {
            LogUtil.d(TAG, "••••• send to get notifications permissions •••••");
            mSplashHandlerInterface.acquireNotifyPermissions(MSG_LOGO_START, msgDelay);
        } else {
	        Message msg = new Message();
	        msg.what = MSG_LOGO_START;
	        if (msgDelay <= 0) sendMessage(msg);
	        else sendMessageDelayed(msg, msgDelay);
        }
	}

    /**
     * Same routing as startNextActivity, but the notify-only branch and the no-permission branch
     * use MSG_NEXT_ACTIVITY, so with both flags cleared continueToNextActivity runs after msgDelay
     * ms.
     */
    public void goDirectToNextActivity(long msgDelay) {
		LogUtil.d(TAG, "••••• goDirectToNextActivity(" + msgDelay + ") •••••");
        if (appLocPermissionsRequired) {
            LogUtil.d(TAG, "••••• send to get location permissions •••••");

            // if both are required then acquire one then call into the other (the call is delayed
            // so that the function can return)
            int nextMessage;
            if (appNotifyPermissionsRequired) {
                nextMessage = MSG_LOGO_START;
            } else {
                nextMessage = MSG_NEXT_ACTIVITY;
            }
            mSplashHandlerInterface.acquireLocPermissions(nextMessage, msgDelay);
        } else if (appNotifyPermissionsRequired) {
            LogUtil.d(TAG, "••••• send to get notifications permissions •••••");
            mSplashHandlerInterface.acquireNotifyPermissions(MSG_NEXT_ACTIVITY, msgDelay);
        } else {
	        Message msg = new Message();
	        msg.what = MSG_NEXT_ACTIVITY;
	        sendMessageDelayed(msg, msgDelay);
        }
	}
	
	protected Boolean checkForInactiveEvent() {
		return App.data().isEventInactive();
	}
	
	/**
	 * Runs when the logo step completes. Login takes precedence over authentication, and when
	 * neither is needed the flow moves on after 50 ms. After a cancel, an Event project empties
	 * the saved confid and soft-restarts; any other project type shows a toast and finishes the
	 * activity 1000 ms later via MSG_SHUT_DOWN.
	 */
	public void checkAuthOrContinue() {
		LogUtil.v(TAG, "checkAuthOrContinue " + SettingsHelper.getConfid() + ".");
		if (!appAuthenticationCanceled) {
            if (App.data().defines().userMustLogin()) {
                mSplashHandlerInterface.displayLogin();
            } else if (App.data().defines().userMustAuthenticate()) {
			    if (mSplashHandlerInterface.displayAuthenticate()) gotoRepeatComplete(); // if authentication was displayed then repeat the logo complete step
		    } else {
			    goDirectToNextActivity(50);
		    }
        } else {
            appAuthenticationCanceled = false;
            if (App.data().getDefine("EP_PROJECT_TYPE").equals("Event")) {
                Toast.makeText(App.getAppContext(), EPLocal.getString(342), Toast.LENGTH_SHORT).show();
                SettingsHelper.setMainSettingString("confid","");
                NorbeRaLaunchFactory.LaunchSoftRestart(mSplashHandlerInterface.interfaceActivity(), null,false);
            } else {
                Toast.makeText(App.getAppContext(), EPLocal.getString(219), Toast.LENGTH_SHORT).show();
                Message msg = new Message();
                msg.what = SplashHandler.MSG_SHUT_DOWN;
                sendMessageDelayed(msg,1000);
            }
		}
	}
	
    @Override
	public void handleMessage(Message msg) {
		
		// Clearing here keeps at most one step pending, so a newly delivered message cancels any
		// step scheduled earlier.
		removeCallbacksAndMessages(null); // clear any messages 

		switch(msg.what) {
			case MSG_SHUT_DOWN:
				mSplashHandlerInterface.interfaceActivity().finish();
				break;

			case MSG_SPLASH_START:
				LogUtil.v(TAG, "••••• MSG_SPLASH_START" + SettingsHelper.getConfid() + ".");
				if (mSplashHandlerInterface.shouldDisplaySplash()) {
					mSplashHandlerInterface.displaySplash();
					startLogo(TIME_SPLASH);
				} else {
					startLogo(1);
				}
				break;
				
			case MSG_LOGO_START:
				LogUtil.v(TAG, "••••• MSG_LOGO_START" + SettingsHelper.getConfid() + ".");
				if (mSplashHandlerInterface.delayLogo()) {
					// do not show logo while a delay is requested; try again later
					LogUtil.v(TAG, "Splash sto`p delayed");
					startLogo(TIME_LOGO_DELAY);
				} else {
					// display logo...
					if (setupData()) {
						mSplashHandlerInterface.startSyncUserProfile();
						mSplashHandlerInterface.displayLogo();
						Message msg1 = new Message();
						msg1.what = MSG_LOGO_COMPLETE;
						sendMessageDelayed(msg1, TIME_LOGO);
					} else {
						// error setting up necessary app data
						// we can not continue beyond this point
						LogUtil.v(TAG, "••••• Error initializing app data. App must quit.");
						mSplashHandlerInterface.errorLoadingDatabase();
					}
				}
				break;

			case MSG_LOGO_COMPLETE:
				LogUtil.v(TAG, "••••• MSG_LOGO_COMPLETE" + SettingsHelper.getConfid() + ".");
				checkAuthOrContinue();
				break;

			case MSG_NEXT_ACTIVITY:
				LogUtil.v(TAG, "••••• MSG_NEXT_ACTIVITY" + SettingsHelper.getConfid() + ".");
				mSplashHandlerInterface.continueToNextActivity();
				break;
		}
		
		super.handleMessage(msg);
	}
	
	/**
	 * Returns true without doing any work when the stored confid is non-empty and equal to the
	 * saved setting. Otherwise it records the new confid, rebuilds the App data and returns the
	 * result of init(), logging the time of each phase. Dividing the nanoTime difference by
	 * 1000000 gives milliseconds, so 2,500,000 ns is logged as 2ms.
	 */
	private boolean setupData() {
		// check to make sure data is setup for the current confid
		
		if (appConfidReset.equals(SettingsHelper.getMainSettingString("confid")) && !appConfidReset.isEmpty()) return true;
		// otherwise refresh the data and initialize it
		appConfidReset = SettingsHelper.getMainSettingString("confid");
		
		long startResetTime = System.nanoTime();
		App.resetData();
		long stopResetTime = System.nanoTime();
		LogUtil.i(TAG, " resetData(" + ((stopResetTime - startResetTime) / 1000000) + "ms): ");
		
		startResetTime = System.nanoTime();
		boolean retVal = App.data().init();
		stopResetTime = System.nanoTime();
		LogUtil.i(TAG, " App.data().init(" + ((stopResetTime - startResetTime) / 1000000) + "ms): ");
		
		return retVal;
		
	}

	public void appAuthenticationCanceled() {
		appAuthenticationCanceled = true;
	}
	
}
