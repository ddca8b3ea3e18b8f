package com.norbera.common.Manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

/**
 * Base for managers whose alarms deliver back to the concrete subclass as a broadcast receiver.
 */
public abstract class EPManager extends BroadcastReceiver {
    private static final String TAG = "EPManager";
    protected Context currContext = null;
    protected static final String ACTION_RUN = "action:run";
    /**
     * Broadcasts whose "action" extra equals ACTION_RUN go to run(); all others go to
     * onReceiveBroadcast.
     */
    protected static String RUN_ALARM_ID = "id:run";

    /**
     * Creates an alarm that goes off at the specified time to trigger a broadcast
     * to invoke onReceive()
     *
     * @param var - The extras to pass in to the onReceive()
     * @param ms  - The time to start the alarm in a long
     */
    protected void createAlarm(String id, Bundle var, long ms) {
        try {
            Context context = App.getAppContext();

            Intent intent = new Intent(context, this.getClass());
            intent.putExtras(var);
            // Without FLAG_UPDATE_CURRENT an existing pending intent with the same request code
            // and component keeps its old extras while only the trigger time changes.
            PendingIntent pintent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Allowed to fire in doze; security or other failures are logged and the alarm is
            // simply not set.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pintent);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "Unable to set timer(Security Exception): " + ms + " " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to set timer: " + ms + " " + e.getMessage());
        }
    }

    public void removeAlarm(String id) {
        Context context = App.getAppContext();

        Intent intent = new Intent(context, this.getClass());
        // Matches by component and the id's hash code only; extras are ignored when matching, so
        // this finds the alarm made for the same id.
        PendingIntent pintent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pintent);
    }

    /**
     * Hook for alarms based on proximity to a beacon; does nothing here
     *
     * @param var
     * @param uuid
     * @param major
     * @param ms
     */
    protected void createBeaconAlarm(String id, Bundle var, String uuid, String major, long ms) {
    }


    /**
     * The extras is appended to a Broadcast Intent that is sent to an AlarmManager.
     * Once the delay elapses, onReceive() will be called with the value of extras, followed by a call to run()
     *
     * @param id
     * @param ms
     * @param var
     */
    protected void createSingleAlarm(String id, long ms, Bundle var) {
        try {
            Context context = App.getAppContext();

            Intent intent = new Intent(context, this.getClass());
            intent.putExtras(var);
            // FLAG_UPDATE_CURRENT makes a repeated call with the same id replace the stored
            // extras; ms is a delay from now, not an absolute time.
            PendingIntent pintent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, pintent);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "Unable to set timer(Security Exception): " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to set timer: " + e.getMessage());
        }
    }

    /**
     * Creates a repeating alarm
     *
     * @param id
     * @param ms
     * @param bundle
     */
    protected void createRepeatingAlarm(String id, long ms, Bundle bundle) {
        Context context = App.getAppContext();

        Intent intent = new Intent(context, this.getClass());
        intent.putExtras(bundle);
        PendingIntent pintent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First fires ms from now and then every ms; an id sharing a hash code with another alarm
        // of the same class replaces it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, ms, pintent);
    }

    /**
     * Creates an alarm that goes off depending on proximity to a location
     *
     * @param var
     * @param lat
     * @param lng
     * @param radius
     */
    protected void createGpsAlarm(String id, Bundle var, double lat, double lng, float radius, long expires) {
        Context context = App.getAppContext();

        Intent intent = new Intent(context, this.getClass());
        intent.putExtras(var);

        // expires is passed to the location manager unchanged; invalid coordinates or radius are
        // logged instead of thrown.
        PendingIntent pintent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            lm.addProximityAlert(lat, lng, radius, expires, pintent);

        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "Error: " + e.getLocalizedMessage());

        } catch (SecurityException e)
        {
            LogUtil.e(TAG, "ERROR: **** THIS SHOULD NOT HAVE HAPPENED!!! **** How did it get this far without location permission? " + e.getLocalizedMessage());
        }
    }

    public abstract void run();

    protected abstract void onReceiveBroadcast(Context context, Bundle var);


    @Override
    public void onReceive(Context context, Intent intent) {
        currContext = context;
        Bundle var = intent.getExtras();
        // Broadcasts without extras cannot be routed and are only logged.
        if (var == null) {
            LogUtil.e(TAG, "Invalid Broadcast received by " + this.getClass().getSimpleName());
        } else {
            String action = var.getString("action");
            if (action != null && action.equals(ACTION_RUN)) {
                run();
            } else {
                onReceiveBroadcast(context, var);
            }
        }
    }
}
