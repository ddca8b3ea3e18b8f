/*
 * Drives the app's notification paths end to end under Robolectric: each test launches
 * MainTabsActivity through StartTest, changes event data on disk or calls a manager directly, then
 * reads back what the shadowed AlarmManager, NotificationManager, dialogs or started activities
 * hold. The secure clock is steered by reflection on SecureTimeUtil's static mOffsetMs and mSynced
 * fields, and every test ends with mSynced cleared so no secure time carries into the next one.
 * Alarm checks poll, because the schedule alarm is set off the main thread. Event times are built
 * in the CONF zone and turned into epoch milliseconds, the unit the shadows report.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SecureTimeUtil;
import com.norbera.common.XmlData.AlertDbData;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Notifications: the alarm set when a session is put on My Schedule and the notification
 * it fires, the inbox notification of chat messages, the current alerts of alert.jet, and media
 * held back by their embargo times measured on the secure clock.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest
{
    /** The sample event's TIMEZONE define. */
    private static final ZoneId CONF = ZoneId.of("America/Chicago");
    /**
     * insertAlert writes the alert rows' start and stop with this pattern, and setSecureTime and
     * the alarm check parse event times with it.
     */
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The secure clock's time source (the app's norbera.time.url setting) points at a closed port,
     * so only the tests set the secure time, whatever server runs beside them.
     */
    @BeforeClass
    public static void noTimeServer()
    {
        System.setProperty("norbera.time.url", "http://127.0.0.1:9/time.php");
    }

    /**
     * Runs after every test; clearing mSynced puts the secure clock back to unsynced, the state
     * the embargo test expects to refuse media in, while mOffsetMs is left as it was.
     */
    @After
    public void forgetSecureTime() throws Exception
    {
        secureField("mSynced").setBoolean(null, false);
    }

    @Test
    public void starredSessionAlarmFiresItsNotificationAndUnstarCancelsIt() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // the keynote moves to tomorrow so its reminder lies ahead whatever day the test runs
        String tomorrow = LocalDate.now(CONF).plusDays(1).toString();
        // execCourse writes straight to the course database file, so the new date is on disk
        // before ScheduleSessionAdd builds the reminder from it.
        execCourse("UPDATE agenda SET date=? WHERE sessionid='1001'", tomorrow);

        assertTrue(SessionDetailActivity.ScheduleSessionAdd("1001"));
        // awaitAlarm polls because the alarm is set on a worker thread, and it asserts that
        // exactly one alarm exists.
        ShadowAlarmManager.ScheduledAlarm alarm = awaitAlarm();
        // EP_SCHEDULE_ITEM_ALERT_MINUTES_BEFORE is 10: 8:50 event time for the 9:00 keynote
        long expected = LocalDateTime.parse(tomorrow + " 08:50:00", DT).atZone(CONF).toInstant().toEpochMilli();
        // The comparison is in epoch milliseconds, so the expected value carries the Chicago
        // offset of tomorrow's date, daylight saving included.
        assertEquals(expected, alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent delivers what the alarm would deliver at 8:50; the 200
        // ms of looper idling lets the receiver post its notification before onlyNotification
        // asserts there is exactly one.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Notification n = onlyNotification();
        // titled with the app, the text names the room and the session
        assertEquals("Hall A: Opening Keynote", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries the session's URN, which routes a tap back to session 1001.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("urn:norbera:all:agenda:id:1001", tap.getStringExtra("urn"));

        // Removing the session from My Schedule must also cancel its alarm, again off the main
        // thread, hence the polling wait for an empty list.
        assertTrue(SessionDetailActivity.ScheduleSessionRemove("1001"));
        awaitNoAlarm();
        assertFalse(SessionDetailActivity.ScheduleSessionExists("1001"));

        // a session that has already begun gets no reminder
        App.data().getBackgroundMgr().getEPConnectDataManager().agendaAlarm("1002", LocalDate.now(CONF).minusDays(1).toString(),
                "10:30:00", "Room 101: Building Android Apps", "");
        // agendaAlarm is called directly with yesterday's date and a 10:30 start, so the reminder
        // time is already past; the list is read at once since the earlier wait left it empty.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void messagesFromTwoSendersCollectIntoOneInboxNotification() throws Exception
    {
        StartTest.launch(MainTabsActivity.class);
        // The manager is the app's own, so what it posts shows up in the application's shadow
        // NotificationManager.
        com.norbera.common.Manager.MessageNotificationMgr mgr = App.data().getBackgroundMgr().getMessageNotificationMgr();

        // The third argument is passed as null; with a single message the notification text is the
        // sender and a tap opens that one chat.
        mgr.MessageNotification("Ann Lee", "Hello", null, "urn:norbera:all:messaging:id:u1");
        Notification first = onlyNotification();
        assertEquals("Ann Lee", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("urn:norbera:all:messaging:id:u1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("urn"));

        mgr.MessageNotification("Bob Ray", "Hi there", null, "urn:norbera:all:messaging:id:u2");
        // The second message replaces the first rather than adding a second notification:
        // onlyNotification still finds exactly one, now with a count and one line per message in
        // arrival order.
        Notification both = onlyNotification();
        assertEquals("2 new messages", both.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = both.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertTrue(lines[0].toString().contains("Hello") && lines[1].toString().contains("Hi there"));
        // two senders: a tap opens the chat dashboard rather than one chat
        assertEquals(NorbeRaLaunchFactory.CreateChatDashboardURN(), shadowOf(both.contentIntent).getSavedIntent().getStringExtra("urn"));
    }

    @Test
    public void currentAlertShowsAndOpensWhileEndedAndFutureOnesStayHidden() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        LocalDateTime now = LocalDateTime.now(CONF);
        // The alert data object is taken before the file is rewritten; ReOpenDatabase later makes
        // it read the changed file.
        AlertDbData alerts = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
        String path = FilesUtil.getFile(App.data().getCurrentConfid(), "alert.jet");
        // alert.jet is an SQLite file in the current conference's folder; emptying it leaves only
        // the four rows below to decide the fragment.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM alert");
        // Times are relative to now in the event zone: "now" spans an hour either side and is
        // current, "ended" ran 3 to 2 hours ago, "later" starts in 2 hours, and "ios" is current
        // but limited by the device value os=ios.
        insertAlert(db, "now", "Doors open", now.minusHours(1), now.plusHours(1), "");
        insertAlert(db, "ended", "Coffee is over", now.minusHours(3), now.minusHours(2), "");
        insertAlert(db, "later", "Party tonight", now.plusHours(2), now.plusHours(3), "");
        insertAlert(db, "ios", "Only on iPhones", now.minusHours(1), now.plusHours(1), "os=ios");
        // Closing writes the rows out before the app reopens the file.
        db.close();
        assertTrue(alerts.ReOpenDatabase(path));

        // Only alerts inside their time window and passing the device filter appear; the first
        // assert prints the whole fragment when it fails.
        String html = alerts.GetAlertItemsAsHtmlFragment();
        assertTrue(html, html.contains("Doors open"));
        assertFalse(html.contains("Coffee is over"));
        assertFalse(html.contains("Party tonight"));
        assertFalse(html.contains("Only on iPhones"));
        // Each listed alert links to a URN built from the row's id.
        assertTrue(html.contains("urn:norbera:all:alert:id:now"));

        // the alert's link opens its text
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:alert:id:now", null);
        // An alert URN resolves to EPWebActivity with the alert's text in the str extra; an id
        // missing from the table gives a null intent rather than an error.
        assertEquals(EPWebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("str").contains("Doors open"));
        assertNull(NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:alert:id:nosuch", null));
    }

    @Test
    public void embargoedMediaOpensOnlyInsideItsTimesOnTheSecureClock() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // media 4013 "Lunch is served" is available 2026-12-14 12:00 to 13:00 event time
        String urn = "urn:norbera:all:media:id:4013";

        // With no synced secure time the media is refused, and the message is a fixed string
        // rather than one naming the opening times.
        secureField("mSynced").setBoolean(null, false);
        assertFalse(opens(main, urn));
        assertEquals(com.norbera.common.Utils.EPLocal.getString(524), dialogMessage());

        // not yet: the message names the day and time it opens, in the event's zone
        setSecureTime("2026-12-14 11:30:00");
        assertFalse(opens(main, urn));
        assertTrue(dialogMessage(), dialogMessage().contains("2026") && dialogMessage().contains("Central"));

        // 12:30 lies inside 12:00 to 13:00, so an activity starts; 13:30 is past the end and is
        // refused with the times message again.
        setSecureTime("2026-12-14 12:30:00");
        assertTrue(opens(main, urn));

        setSecureTime("2026-12-14 13:30:00");
        assertFalse(opens(main, urn));
        assertTrue(dialogMessage(), dialogMessage().contains("2026") && dialogMessage().contains("Central"));
    }

    // ---------------------------------------------------------------------------------------

    private static boolean opens(MainTabsActivity main, String urn)
    {
        // Drains every intent already started so the result reflects only what LaunchURN starts;
        // resetting ShadowDialog likewise makes getLatestDialog see only this launch's dialog.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        ShadowDialog.reset();
        NorbeRaLaunchFactory.LaunchURN(main, urn);
        // Runs the tasks posted to the main looper before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity() != null;
    }

    private static String dialogMessage()
    {
        // Asserts a dialog was shown and reads android.R.id.message, the standard message view of
        // an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void setSecureTime(String eventTime) throws Exception
    {
        // The offset is stored relative to SystemClock.elapsedRealtime: the chosen instant in
        // epoch milliseconds minus the current elapsed time; mSynced is set only after the offset
        // is in place.
        long ms = LocalDateTime.parse(eventTime, DT).atZone(CONF).toInstant().toEpochMilli();
        secureField("mOffsetMs").setLong(null, ms - SystemClock.elapsedRealtime());
        secureField("mSynced").setBoolean(null, true);
    }

    private static Field secureField(String name) throws Exception
    {
        // Both fields are static, so callers use the Field with a null receiver; setAccessible
        // allows writing them whatever their access modifier.
        Field f = SecureTimeUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void insertAlert(SQLiteDatabase db, String id, String name, LocalDateTime start, LocalDateTime stop, String device)
    {
        // type is always 'alert' and desc is the name plus " (details)", so an alert's opened text
        // contains its name.
        db.execSQL("INSERT INTO alert (id, name, desc, type, start, stop, device) VALUES (?, ?, ?, 'alert', ?, ?, ?)",
                new Object[] { id, name, name + " (details)", DT.format(start), DT.format(stop), device });
    }

    private static void execCourse(String sql, String arg)
    {
        // Opens the course database at the path the manifest gives, binds arg as the only
        // parameter and closes the handle on each call.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getManifest().getDatabase().GetFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, new Object[] { arg });
        db.close();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        // The shadow of the application's AlarmManager records alarms as they are set and drops
        // them when cancelled, which awaitNoAlarm relies on.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms();
    }

    /** The schedule alarms are set on a worker thread. */
    private static ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws Exception
    {
        // Polls every 20 ms for up to 10 s of wall time, then asserts exactly one alarm, so a
        // second scheduled alarm also fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (alarms().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(1, alarms().size());
        return alarms().get(0);
    }

    private static void awaitNoAlarm() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // Same 10 s wall-clock polling, waiting for the cancel to land.
        while (!alarms().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(alarms().isEmpty());
    }

    private static Notification onlyNotification()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted; the inbox test relies on the second message
        // still leaving one entry.
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
