/*
 * Runs an Android service that estimates a server-based wall-clock time by fetching a count of
 * seconds over HTTP and storing its offset from SystemClock.elapsedRealtime(). sync() starts a
 * SyncTask in the background, and its onPostExecute either marks the static state as synced or
 * registers a receiver for INTENT_SYNC so the sync can be retried. ConnBroadcastReceiver sends
 * INTENT_SYNC and starts the service when the active network is connected, which drives that
 * retry. The offset and the synced flag are static, so they outlive any single service instance in
 * the process. appContext is set only by bindHelper or startHelper, and every register and
 * unregister call goes through it.
 */
package com.norbera.common.Utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SecureTimeUtil extends Service {

    private static final String TAG = "SecureTimeUtil";

    // Time util
    private static long mOffsetMs = 0;
    /**
     * Static, so once any SyncTask succeeds, onCreate and both receivers skip further syncs for
     * the rest of the process.
     */
    private static boolean mSynced = false;

    /**
     * Read once when the class loads: the norbera.time.url system property wins, and otherwise the
     * default depends on whether java.vm.name is "Dalvik".
     */
    private static final String TIME_URL = System.getProperty("norbera.time.url", "Dalvik".equals(System.getProperty("java.vm.name")) ? "https://timeserver.example/time.php" : "http://127.0.0.1:8765/time.php");

    // Broadcast Receiver
    private SecureTimeBroadcastReceiver mReceiver;

    /**
     * The action string used by the retry broadcast and its receiver filter; sender and receiver
     * must use the same value.
     */
    private static final String INTENT_SYNC = "com.norbera.testapp.Util.SecureTimeUtil.SYNC";

    // Binder
    private final IBinder mBinder = new MyBinder();

    // Static members
    private static Context appContext;

    // Construction
    public static void bindHelper(Context context, ServiceConnection serviceConnection) {
        LogUtil.d(TAG, "Starting Service...");
        Intent serviceIntent = new Intent(context, SecureTimeUtil.class);
        context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Kept so that initReceiver and onDestroy can register and unregister receivers from code
        // that has no Context parameter.
        appContext = context;
    }

    public static void startHelper(Context context) {
        LogUtil.d(TAG, "Starting Service...");
        Intent serviceIntent = new Intent(context, SecureTimeUtil.class);
        context.startService(serviceIntent);
        appContext = context;
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        // mSynced is static, so a service recreated after an earlier success does not fetch again.
        if (!mSynced) {
            sync();
        } else {
            LogUtil.d(TAG, "onCreate: Sync not necessary");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (mReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, which this catch ignores.
                appContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {}
            mReceiver = null;
        }
    }

    // Public interface
    public boolean isInSync() { return mSynced; }

    /**
     * Result is server time plus the time elapsed since the sync: with a body of "5000" and
     * elapsedRealtime 2,000,000 at sync, the offset is 3,000,000, so at elapsedRealtime 2,010,000
     * this returns 5,010,000.
     */
    public long getTimeMs() {
        if (mSynced) {
            return SystemClock.elapsedRealtime() + mOffsetMs;
        }

        // -1 tells the caller no time is available yet; each unsynced call starts one more
        // SyncTask, so callers must ask again later.
        sync();
        return -1;
    }

    // Handle Sync
    private void sync() {
        LogUtil.d(TAG, "Syncing SecureTimeUtil...");
        // A new task on every call, because an AsyncTask instance can be executed only once.
        SyncTask syncTask = new SyncTask();
        syncTask.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Hands the caller the service object itself, which works only for clients bound from the same
     * process.
     */
    public class MyBinder extends Binder {
        public SecureTimeUtil getService() {
            return SecureTimeUtil.this;
        }
    }


    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.d(TAG, "Fetching Server Time from: " + TIME_URL);
            try {
                URL url = new URL(TIME_URL);
                // The cast to HttpURLConnection covers both http and https URLs, since
                // HttpsURLConnection extends it.
                HttpURLConnection cConnection = (HttpURLConnection) url.openConnection();

                int responseCode = cConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = new BufferedInputStream(cConnection.getInputStream());
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // Lines are joined without separators, so the body must be a bare integer of
                    // seconds such as "5000"; any other text makes Long.valueOf fail.
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String res = stringBuilder.toString();
                    // Long.valueOf throws NumberFormatException for a malformed body; it is caught
                    // below and reported as a failed sync.
                    long time = Long.valueOf(res);
                    // Seconds to milliseconds, matching the elapsedRealtime units used in the
                    // offset.
                    time *= 1000;
                    // The offset is written on the background thread, but getTimeMs ignores it
                    // until onPostExecute sets mSynced on the main thread.
                    SecureTimeUtil.mOffsetMs = time - SystemClock.elapsedRealtime();
                    LogUtil.d(TAG, "Sync Successful: UTC Time: " + Long.valueOf(time));
                    responseStream.close();
                    return true;
                }
            } catch (IOException e) {
                LogUtil.d(TAG, "IOException: " + e.getLocalizedMessage());
            } catch (NumberFormatException e) {
                LogUtil.d(TAG, "NumberFormatException: " + e.getLocalizedMessage());
            }

            // Reached for non-200 responses and for either caught exception; onPostExecute treats
            // false as a failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // onPostExecute runs on the main thread, so mSynced and mReceiver change on the same
            // thread as onCreate and onDestroy.
            if (aBoolean) {
                mSynced = true;
                LogUtil.d(TAG, "Sync Success");
                // Unregister the sync receiver
                if (mReceiver != null) {
                    try { appContext.unregisterReceiver(mReceiver); } catch (Exception e) {}
                    mReceiver = null;
                }
            } else {
                LogUtil.d(TAG, "Sync Failure");
                // On failure, waits for an INTENT_SYNC broadcast to retry; initReceiver returns at
                // once if a receiver already exists.
                initReceiver();
            }
        }
    }

    // Broadcast Receiver methods
    public void initReceiver() {
        LogUtil.d(TAG, "Initializing receiver...");
        // The guard prevents a second registration when several syncs fail in a row.
        if (mReceiver != null) {
            LogUtil.d(TAG, "Receiver already initialized");
            return;
        }

        mReceiver = new SecureTimeBroadcastReceiver();
        if (appContext != null) {
            IntentFilter filter = new IntentFilter(INTENT_SYNC);

            LogUtil.d(TAG, "Registering receiver...");
            // From API 33 a runtime receiver must declare its export flag; RECEIVER_NOT_EXPORTED
            // still delivers broadcasts sent by this app, which is where ConnBroadcastReceiver
            // sends from.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(mReceiver, filter);
            }
            LogUtil.d(TAG, "Receiver Registered");
        }
    }

    /**
     * An inner class, so onReceive calls sync() on the service instance that registered it.
     */
    private class SecureTimeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSynced) {
                LogUtil.d(TAG, "SecureTimeBroadcastReceiver: Received broadcast: Sync not required");
                return;
            }

            LogUtil.d(TAG, "SecureTimeBroadcastReceiver: Received broadcast: Sync required");

            if (intent != null && intent.getAction().equals(INTENT_SYNC)) {
                LogUtil.d(TAG, "SecureTimeBroadcastReceiver: Received broadcast: Syncing...");
                sync();
            }
        }
    }

    /**
     * getService returns null before onServiceConnected and after onServiceDisconnected, so
     * callers must check for null.
     */
    public static class SecureTimeServiceConnection implements ServiceConnection {

        private SecureTimeUtil mService;

        public SecureTimeUtil getService() {
            return mService;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any binder that is not this service's MyBinder leaves mService unchanged.
            if (service instanceof MyBinder) {
                mService = ((MyBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    }

    /**
     * Holds no service reference; it recovers by starting the service and broadcasting
     * INTENT_SYNC.
     */
    public static class ConnBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSynced) {
                LogUtil.d(TAG, "ConnBroadcastReceiver: Received broadcast: Sync not required");
                return;
            }

            LogUtil.d(TAG, "ConnBroadcastReceiver: Sync Required");
            if (intent == null) {
                return;
            }

            // Getting Connectivity action (+ Events)
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && !intent.getAction().equals("android.intent.action._BOOT_COMPLETED")) {
                return;
            }

            LogUtil.d(TAG, "ConnBroadcastReceiver: Intent Action: " + intent.getAction());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // Nothing is retried without an active connected network, because the fetch would fail
            // again.
            if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                LogUtil.d(TAG, "ConnBroadcastReceiver: Network state: Disconnected");
                return;
            } else {
                LogUtil.d(TAG, "ConnBroadcastReceiver: Network state: Connected");
            }

            // reboot the broadcast receiver and tell the main app to re-sync
            SecureTimeUtil.startHelper(context);
            Intent intentSync = new Intent(SecureTimeUtil.INTENT_SYNC);
            context.sendBroadcast(intentSync);
        }
    }
}
