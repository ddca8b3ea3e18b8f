/*
 * Robolectric tests of location handling: the permission prompt that the splash screen starts,
 * what the user's allow or deny does, and how the geofence alerts stored in alert.jet show in the
 * alert HTML fragment. Whether an alert shows depends on the simulated GPS fix, the minutes since
 * it was first shown and the location permission. splashPermissionRequest drives the splash until
 * it starts the prompt. at() sets the shadow LocationManager's last known fix. writeAlerts
 * rewrites the alert table and reopens the AlertDbData over it. Two tests launch MainTabsActivity
 * first, so App.data() is ready before alerts or settings are read.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.XmlData.AlertDbData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Location: the permission prompt the splash starts (PermissionRequestActivity) with the
 * user allowing or denying, and the geofence alerts of alert.jet (EPBoundary: an alert whose
 * region holds the device shows, for the minutes its URN gives).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest
{
    /**
     * writeAlerts takes the current time in this zone before it formats alert start and stop
     * stamps with DT.
     */
    private static final ZoneId CONF = ZoneId.of("America/Chicago");
    /**
     * Stamps take the form "2026-12-14 09:00:00".
     */
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The sample venue (venues.gps). */
    private static final double LAT = 39.7990, LON = -89.6440;

    /**
     * The title check accepts either "Permission" or "Permissions" at the end, so a prompt for one
     * or for several permissions both pass.
     */
    @Test
    public void splashPromptGrantedReturnsOk() throws Exception
    {
        Intent request = splashPermissionRequest();
        // setup() runs the activity through create, start and resume, so its explanation dialog is
        // already showing when the latest dialog is read.
        ActivityController<PermissionRequestActivity> prompt = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        assertTrue(title, title.endsWith("Permission") || title.endsWith("Permissions"));

        // The positive button leads to the platform permission request; idling the main looper
        // runs the click's posted work before the request is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the last requestPermissions call; its first permission must be the
        // one the splash put in the REQUEST extra.
        String[] asked = shadowOf(prompt.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(request.getStringExtra(PermissionRequestActivity.REQUEST), asked[0]);

        // The permission is granted in the shadow application first, so any check the result
        // handler makes sees it as held; the result is then delivered by hand because Robolectric
        // shows no system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        prompt.get().onRequestPermissionsResult(4, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(prompt.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt.get()).getResultCode());
    }

    @Test
    public void deniedLocationIsRememberedAndNotAskedAgain() throws Exception
    {
        // Launching the main screen first gives App.data() and the settings that the denial is
        // written to.
        StartTest.launch(MainTabsActivity.class);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class);
        request.putExtra(PermissionRequestActivity.REQUEST, Manifest.permission.ACCESS_FINE_LOCATION);
        request.putExtra(PermissionRequestActivity.HANDLING, PermissionRequestActivity.RETURN_RESULT);
        // Both fine and coarse location are denied, so the app holds no location permission at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityController<PermissionRequestActivity> prompt = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location Permission", ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The denial result is delivered by hand, with RETURN_RESULT as the request code.
        prompt.get().onRequestPermissionsResult(PermissionRequestActivity.RETURN_RESULT,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
        // The refusal is stored in the settings; the second launch below relies on it.
        assertTrue(SettingsHelper.locationPermissionDenied());

        // After the denial a second dialog explains the consequence; its OK finishes the prompt
        // with RESULT_CANCELED, not RESULT_OK.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Without permission, this feature of the app will not function.",
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt.get()).getResultCode());

        // a second request after the denial closes at once, without a prompt, and not as granted
        ShadowDialog.reset();
        // ShadowDialog was reset just before, so a null latest dialog proves this launch showed no
        // prompt at all.
        PermissionRequestActivity again = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void geofenceAlertShowsInsideItsRegionForItsMinutes() throws Exception
    {
        StartTest.launch(MainTabsActivity.class);
        // Both alerts share the centre LAT,LON and the 200 field; the first fires inside and its
        // trailing 10 gives its minutes, the second fires outside. The URN is stored in the icon
        // column by writeAlerts.
        AlertDbData alerts = writeAlerts(
                "venue", "Welcome to the venue", "urn:norbera:all:location:gps:" + LAT + "," + LON + ":200:inside:10",
                "away", "Come back soon", "urn:norbera:all:location:gps:" + LAT + "," + LON + ":200:outside");

        // The fix lies exactly on the centre, so only the inside alert qualifies.
        at(LAT, LON);
        String html = alerts.GetAlertItemsAsHtmlFragment();
        assertTrue(html, html.contains("Welcome to the venue"));
        assertFalse(html.contains("Come back soon"));
        // the first showing is recorded; within its 10 minutes it keeps showing
        assertTrue(UserProfileHelper.notifiedSecAgo(App.data().getUserProfile(), "venue") > 0);
        assertTrue(alerts.GetAlertItemsAsHtmlFragment().contains("Welcome to the venue"));

        // 11 minutes after the first showing the alert is over
        long elevenMinAgo = System.currentTimeMillis() / 1000L - 11 * 60;
        // This overwrites the stored notification time with a timestamp in seconds, 660 s in the
        // past, which is beyond the alert's 10 minutes (600 s). For example, now = 1,000,000 s is
        // stored as 999,340.
        App.data().getUserProfile().AddWithSystem("boundary", "notified", "venue", String.valueOf(elevenMinAgo));
        assertFalse(alerts.GetAlertItemsAsHtmlFragment().contains("Welcome to the venue"));

        // 5 km away: only the outside alert
        at(LAT + 0.045, LON);
        // 0.045 degrees of latitude is about 0.045 × 111 km ≈ 5 km north, far outside the region,
        // so the outside alert applies.
        html = alerts.GetAlertItemsAsHtmlFragment();
        assertTrue(html, html.contains("Come back soon"));

        // without location permission no geofence alert shows
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix is still 5 km away, so only the missing permission hides the outside alert here.
        assertFalse(alerts.GetAlertItemsAsHtmlFragment().contains("Come back soon"));
    }

    // ---------------------------------------------------------------------------------------

    /** Runs the splash until it starts its permission prompt and returns that intent. */
    private static Intent splashPermissionRequest() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent starts the splash as a home-screen launch would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The wait is up to 60 s of real time. Each pass advances the main looper 250 ms of
        // virtual time, then checks the next started activity.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // getNextStartedActivity removes the intent it returns, so activities started before
            // the prompt are consumed and skipped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PermissionRequestActivity.class.getName()))
                return next;
            // A short real sleep lets work on background threads progress between passes.
            Thread.sleep(20);
        }
        // Reached only when no prompt started within the deadline.
        throw new AssertionError("no permission prompt");
    }

    /** The device's last fix, 10 m accurate. */
    private static void at(double lat, double lon)
    {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix claims 10 m accuracy and is stamped with the current time.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Only the GPS provider gets the fix; other providers keep whatever last location they
        // had.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Replaces the alerts of alert.jet by current ones (id, name, location URN triples). */
    private static AlertDbData writeAlerts(String... rows)
    {
        // Each row is valid from one hour before to one hour after this moment.
        LocalDateTime now = LocalDateTime.now(CONF);
        // The AlertDbData is fetched before the file is rewritten, and it is reopened below so
        // that it reads the new rows.
        AlertDbData alerts = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
        String path = FilesUtil.getFile(App.data().getCurrentConfid(), "alert.jet");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Every existing alert is removed, so only the rows given here remain.
        db.execSQL("DELETE FROM alert");
        // rows are read three at a time as id, name and location URN; the URN goes into the icon
        // column. A length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 3)
            db.execSQL("INSERT INTO alert (id, name, type, icon, start, stop) VALUES (?, ?, 'alert', ?, ?, ?)",
                    new Object[] { rows[i], rows[i + 1], rows[i + 2], DT.format(now.minusHours(1)), DT.format(now.plusHours(1)) });
        // The handle is closed before AlertDbData reopens the same file.
        db.close();
        // A failed reopen fails the test here rather than later at a content check.
        assertTrue(alerts.ReOpenDatabase(path));
        return alerts;
    }
}
