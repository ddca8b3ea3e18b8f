/*
 * All messages run on the main looper. The token is fetched on a worker thread, which reports back
 * with message 102, carrying an array of the entry followed by the token. mDialog and bChecking
 * are shared between the dialog, the worker's result and new requests. Together they make sure
 * only one dialog or one check runs at a time. Every message is dropped once the splash activity
 * is gone or finishing.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app-password gate of the start screen (EP_APP_PW_SETTING not "Disabled").
 *
 * SplashActivity sends 101 when the app password must be entered: a dialog asks for it, and the
 * entry is checked against the app password token published at EP_APP_PASSWORD_TOKEN_URL. Only
 * an entry equal to that token (surrounding white space aside) passes; it marks the event as
 * authenticated (SettingsHelper.setAppAuthenticatedBool) and the splash sequence, which re-checks
 * every 500 ms, goes on. A wrong entry, an empty or unreadable token, or no connection never
 * passes: the dialog is shown again. Cancel hands over to SplashActivity.AppAuthenticationCanceled.
 *
 * SplashActivity sends 103 when login or authentication could not start because the device was
 * offline: once online again the check is run again (the login page, or the start sequence for
 * the password); while offline 103 is repeated every 5 s.
 */
public class AppPasswordHandler extends Handler
{
    private static final String TAG = "AppPasswordHandler";

    /**
     * Sent from outside to ask for the password.
     */
    private static final int MSG_AUTHENTICATE = 101;
    /**
     * Sent only by this handler's worker thread.
     */
    private static final int MSG_TOKEN_RESULT = 102;
    /**
     * Sent from outside, then sent again here while the device is offline.
     */
    private static final int MSG_RETRY_OFFLINE = 103;

    /**
     * Milliseconds between offline checks.
     */
    private static final long RETRY_DELAY = 5000;
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * A weak reference, so delayed retry messages do not keep a closed activity alive.
     */
    private final WeakReference<SplashActivity> mActivity;
    private AlertDialog mDialog = null;
    /**
     * True from the moment an entry is submitted until its result message is handled.
     */
    private boolean bChecking = false;

    public AppPasswordHandler(SplashActivity activity)
    {
        // The main looper lets the worker's result show dialogs and toasts on the UI thread.
        super(Looper.getMainLooper());
        mActivity = new WeakReference<SplashActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        SplashActivity activity = mActivity.get();
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        switch (msg.what)
        {
            case MSG_AUTHENTICATE:
                ShowPasswordDialog(activity);
                break;

            case MSG_TOKEN_RESULT:
                // Cleared before CheckPassword, because CheckPassword may send 101 again and
                // ShowPasswordDialog ignores 101 while a check runs.
                bChecking = false;
                String[] result = (String[]) msg.obj;
                CheckPassword(activity, result[0], result[1]);
                break;

            case MSG_RETRY_OFFLINE:
                RetryWhenOnline(activity);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void ShowPasswordDialog(final SplashActivity activity)
    {
        // Extra 101 messages while a dialog is open or a check is running are ignored, so only one
        // prompt appears.
        if ((mDialog != null && mDialog.isShowing()) || bChecking)
        {
            return;
        }

        final EditText passEdit = new EditText(activity);
        // The text is masked as it is typed.
        passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passEdit.setHint(EPLocal.getString(85));
        passEdit.setSingleLine(true);
        int pad = EPUtility.DP(20);
        passEdit.setPaddingRelative(pad, pad / 2, pad, pad / 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, App.data().GetDialogTheme());
        builder.setTitle(EPLocal.getString(85));
        builder.setView(passEdit);
        // Back and touches outside the dialog cannot close it; only the two buttons can.
        builder.setCancelable(false);
        builder.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                // Cleared so that a later 101 may open a new dialog.
                mDialog = null;
                FetchTokenAndCheck(passEdit.getText().toString());
            }
        });
        builder.setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                mDialog = null;
                SplashActivity a = mActivity.get();
                if (a != null)
                {
                    // The running flag is reset before the cancel hand-over.
                    a.resetAppPasswordAuthRunning();
                    a.AppAuthenticationCanceled();
                }
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Reads the token off the UI thread and hands it, with the entry, back as MSG_TOKEN_RESULT
     * (a null token when it could not be read).
     */
    private void FetchTokenAndCheck(final String entered)
    {
        // Set before the thread starts, so a 101 that arrives during the fetch cannot open a
        // second dialog.
        bChecking = true;
        final String url = TokenUrl();
        new Thread(new Runnable()
        {
            public void run()
            {
                String token = ReadToken(url);
                // The message belongs to this handler, so the worker's send is handled on the main
                // thread.
                Message m = obtainMessage(MSG_TOKEN_RESULT, new String[] { entered, token });
                sendMessage(m);
            }
        }).start();
    }

    private static String TokenUrl()
    {
        String url = App.data().defines().EP_APP_PASSWORD_TOKEN_URL;
        // With no URL the reader returns null, which takes the "could not read" path.
        if (url == null)
            return "";
        // The development server named as localhost:8888 is reached where HttpConnection says.
        if (url.contains("localhost:8888"))
            url = url.replace("https://localhost:8888", "http://localhost:8888").replace("localhost:8888", HttpConnection.EmulatorHost());
        return url;
    }

    /**
     * The body of the token file, or null when it cannot be read.
     */
    private static String ReadToken(String tokenUrl)
    {
        if (tokenUrl == null || tokenUrl.length() == 0)
            return null;
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            // Any status other than 200 counts as unreadable, as does an I/O or runtime failure
            // below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                LogUtil.e(TAG, "Token request failed: " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            // The whole body, newlines included, is decoded as UTF-8. CheckPassword trims it
            // later.
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e)
        {
            LogUtil.e(TAG, "ReadToken: " + e.getLocalizedMessage());
            return null;
        } finally
        {
            // The connection is closed on every path, success or failure.
            if (conn != null)
                conn.disconnect();
        }
    }

    private void CheckPassword(SplashActivity activity, String entered, String token)
    {
        if (token == null)
        {
            // The token could not be read, so nothing can be checked: ask again.
            Toast.makeText(activity, EPLocal.getString(231), Toast.LENGTH_LONG).show();
            // Waits a second before asking again, so the toast can be read.
            sendEmptyMessageDelayed(MSG_AUTHENTICATE, 1000);
            return;
        }
        String expected = token.trim();
        String given = (entered == null) ? "" : entered.trim();
        // A token of "abc\n" and an entry of " abc" both trim to "abc" and pass. A blank token
        // never passes, even against a blank entry.
        if (expected.length() > 0 && given.equals(expected))
        {
            LogUtil.i(TAG, "App password accepted");
            // Stored for the current confid, so the flag belongs to this event.
            SettingsHelper.setAppAuthenticatedBool(SettingsHelper.getConfid(), true);
            // The splash sequence sees the event authenticated on its next check and goes on.
            return;
        }
        Toast.makeText(activity, EPLocal.getString(444), Toast.LENGTH_LONG).show();
        // Asks again straight away, with a fresh dialog.
        sendEmptyMessage(MSG_AUTHENTICATE);
    }

    private void RetryWhenOnline(SplashActivity activity)
    {
        if (!ConnectivityUtil.isOnline())
        {
            // Still offline: checks again in 5 s, for as long as the device stays offline.
            sendEmptyMessageDelayed(MSG_RETRY_OFFLINE, RETRY_DELAY);
            return;
        }
        if (App.data().defines().userMustLogin())
        {
            // Opens the login page; its return resumes the splash sequence.
            activity.displayLogin();
        }
        else
        {
            // The offline attempt ended the splash sequence's checking, so the start screen runs
            // again, password check included.
            activity.resetAppPasswordAuthRunning();
            // Restarting the activity runs the start sequence from the beginning.
            activity.recreate();
        }
    }
}
