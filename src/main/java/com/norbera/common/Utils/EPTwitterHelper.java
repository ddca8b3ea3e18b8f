/*
 * Listens for tweet-composer upload and cancel broadcasts and shows a dialog for each upload
 * outcome. A caller builds the helper with a context and an activity, then calls registerReceiver
 * to attach one receiver for three actions, and later calls unregisterReceiver to detach it. The
 * receiver field is shared by these two methods, so registration must come first. A success
 * broadcast shows a plain confirmation. A failure broadcast takes the tweet text from the retry
 * intent's extras and shows a dialog whose retry button reopens the composer with that text.
 */
package com.norbera.common.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;

public class EPTwitterHelper {

    private static final String TAG = "EPTwitterHelper";

    /**
     * mContext registers and unregisters the receiver, while mActivity is used only to relaunch
     * the composer.
     */
    private Context mContext;
    private Activity mActivity;
    private IntentFilter twitterReceiverFilter;
    private BroadcastReceiver twitterBroadcastReceiver;

    private static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    private static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    private static final String COMPOSE_CANCEL = "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL";

    public EPTwitterHelper(Context c, Activity a) {
        mContext = c;
        mActivity = a;
    }

    public void registerReceiver() {
        // Each call builds a new receiver and overwrites the field, so unregisterReceiver only
        // detaches the most recent one.
        twitterBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d("Twitter", "TweetBroadcast Received");

                if(intent.getAction().equals(UPLOAD_SUCCESS)) {
                    tweetSuccessDialog(context);
                }
                else if(intent.getAction().equals(UPLOAD_FAILURE)) {
                    LogUtil.d("Twitter", "upload Fail, my broadcast receiver");
                    Intent retryIntent = intent.getParcelableExtra("EXTRA_RETRY_INTENT");
                    Bundle bundle = retryIntent.getExtras();
                    // With this empty default, the failure dialog still appears, quoting empty
                    // text, when the retry intent carries no extras.
                    String tweetText = "";
                    if(bundle != null) {
                        bundle.setClassLoader(getClass().getClassLoader());

                        tweetText = bundle.getString("EXTRA_TWEET_TEXT");
                    }
                    tweetFailDialog(context, tweetText);
                }
                else if(intent.getAction().equals(COMPOSE_CANCEL)) {
                    // A cancel is only logged and shows no dialog.
                    LogUtil.d(TAG, "tweet compose cancel broadcast received");

                }
            }
        };

        twitterReceiverFilter = new IntentFilter();
        twitterReceiverFilter.addAction(UPLOAD_FAILURE);
        twitterReceiverFilter.addAction(UPLOAD_SUCCESS);
        twitterReceiverFilter.addAction(COMPOSE_CANCEL);

        // From Android 13 (TIRAMISU), RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent
        // from within the app, and older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(twitterBroadcastReceiver, twitterReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(twitterBroadcastReceiver, twitterReceiverFilter);
        }

    }

    /**
     * Call this only after registerReceiver, because Android throws IllegalArgumentException when
     * asked to unregister a receiver that is not currently registered.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(twitterBroadcastReceiver);
    }

    private void tweetSuccessDialog(Context context) {
        // setCancelable(false) means only the OK button can close this dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle))
                .setTitle("Sent")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void tweetFailDialog(Context context, final String tweetText) {
        LogUtil.d("Twitter", "fail dialog, last tweet text: " + tweetText);
        // Both buttons dismiss the dialog, and "Try Again" also hands the same text back to the
        // composer so the tweet can be resent.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle))
                .setTitle("Cannot send tweet")
                .setMessage("The tweet \""+tweetText+"\" cannot be sent because it is a duplicate tweet, or the connection to Twitter failed.")
                .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The composer is launched through the stored activity, not the context
                        // the broadcast arrived on.
                        NorbeRaLaunchFactory.LaunchEPTweetComposerActivity(mActivity, tweetText);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
