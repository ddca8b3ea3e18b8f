/*
 * Robolectric tests that open each agenda list through the launch factory, by URN intent or by a
 * launcher method, and compare the session titles its adapter holds with titles derived from the
 * SESSIONS table. Every test gets a fresh main tabs activity from start(), and restoreDefines
 * re-parses the bundled defines afterwards, so TIMEZONE or filtering changes made by one test do
 * not reach the next. Clock-dependent tests shift the TIMEZONE define so the conference-local time
 * lands on a chosen instant. When no offset under a day reaches that instant, they fall back to
 * expectations computed from the real conference clock. Filter tests find drawer items by id or
 * title and click them through the data source, as the drawer would.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SessionDayTimeListActivity;
import com.norbera.common.Activity.SessionNearMeListActivity;
import com.norbera.common.Activity.SessionNowListActivity;
import com.norbera.common.Activity.SessionOnDemandListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Activity.SessionUpcomingListActivity;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionCategoryDataSource;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.View.EPExpListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The agenda and the list data sources behind it: each agenda list opened from its URN or
 * launcher, showing the sample event's sessions; the filter drawer; long-press to schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest
{
    /** The sample event's sessions: id, date, start, stop, title, location, track. */
    private static final String[][] SESSIONS = {
            {"1001", "2026-12-14", "09:00", "10:00", "Opening Keynote", "Hall A", "Keynotes"},
            {"1002", "2026-12-14", "10:30", "11:30", "Building Android Apps", "Room 101", "Development"},
            {"1003", "2026-12-14", "10:30", "11:30", "Design Systems in Practice", "Hall A", "Design"},
            {"1004", "2026-12-14", "13:00", "14:00", "Offline Data with SQLite", "Room 101", "Development"},
            {"1005", "2026-12-14", "14:30", "15:30", "Accessible Interfaces", "Hall A", "Design"},
            {"1006", "2026-12-14", "16:00", "17:00", "Panel: The Year Ahead", "Hall A", "Keynotes"},
            {"1007", "2026-12-15", "09:00", "10:00", "Morning Keynote: Events Go Mobile", "Hall A", "Keynotes"},
            {"1008", "2026-12-15", "10:30", "11:30", "Testing Without Devices", "Room 101", "Development"},
            {"1009", "2026-12-15", "10:30", "11:30", "Color and Contrast", "Hall A", "Design"},
            {"1010", "2026-12-15", "13:00", "14:00", "Maps and Indoor Routing", "Room 101", "Development"},
            {"1011", "2026-12-15", "14:30", "15:30", "Typography for Small Screens", "Hall A", "Design"},
            {"1012", "2026-12-15", "16:00", "17:00", "Closing Keynote", "Hall A", "Keynotes"},
    };

    /**
     * Context for every launch and the source of the bundled assets that setDefines reads.
     */
    private MainTabsActivity main;

    @Before
    public void start() throws Exception
    {
        main = StartTest.launch(MainTabsActivity.class);
    }

    @After
    public void restoreDefines() throws Exception
    {
        // The identity change re-parses the unmodified defines file, undoing whatever
        // conferenceClockAt or enableTrackFilter changed in the test.
        setDefines(xml -> xml);
    }

    @Test
    public void dayTabsShowAllDaysThenEachDay() throws Exception
    {
        SessionTabListActivity list = open("urn:norbera:all:agenda:day:");

        // With the ALL tab the two sample dates give two groups, and the titles are all twelve
        // sessions in table order.
        list.onTabClick(0); // ALL: one group per day
        assertEquals(2, adapter(list).getGroupCount());
        assertEquals(titles(null, null, null), titles(list));

        list.onTabClick(1);
        assertEquals(titles("2026-12-14", null, null), titles(list));
        // Checks the rendered row text, not just the data, so the location must be visible in the
        // first day-1 row.
        assertTrue(rows(list).get(0).contains("Hall A"));

        list.onTabClick(2);
        assertEquals(titles("2026-12-15", null, null), titles(list));

        // a tab activated without a touch (accessibility, keyboard) shows its own day too
        list.onTabClick(0);
        // Returns to ALL first so the click has a visible effect, then activates the day-1 tab
        // through its content description rather than onTabClick.
        assertTrue(SessionDetailJobsTest.findDescribed(list.getWindow().getDecorView(), "Monday, December, 14").performClick());
        assertEquals(titles("2026-12-14", null, null), titles(list));
    }

    @Test
    public void timeBlockShowsTheSessionsOfThatSlot() throws Exception
    {
        NorbeRaLaunchFactory.LaunchAgendaTimeBlockActivity(main, "2026-12-15", null, "10:30:00", "11:30:00");
        // next() builds whatever activity the launcher started and checks that it is the
        // time-block list.
        SessionDayTimeListActivity list = next(SessionDayTimeListActivity.class);

        // Both sessions start at 10:30 on the second day, so the tie is broken by session number:
        // 1008 before 1009.
        assertEquals(Arrays.asList("Testing Without Devices", "Color and Contrast"), titles(list)); // by start, then number
    }

    @Test
    public void nowAndUpcomingFollowTheConferenceClock() throws Exception
    {
        // the event's time zone is set so that it is 13:30 on day 1 there: "Offline Data" runs now
        boolean set = conferenceClockAt("2026-12-14T13:30");
        SessionNowListActivity now = open("urn:norbera:all:agenda:now:");
        // When the clock could not be set, runningNow() gives the sessions actually running at the
        // real conference time.
        assertEquals(set ? Arrays.asList("Offline Data with SQLite") : runningNow(), titles(now));

        // at 14:20 upcoming holds what starts within 15 minutes: "Accessible Interfaces" (14:30)
        set = conferenceClockAt("2026-12-14T14:20");
        SessionUpcomingListActivity upcoming = open("urn:norbera:all:agenda:upcoming:");
        String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        int minute = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
        // The fallback expects what starts in the next 15 minutes; at 14:20 that window is minutes
        // 860 to 874, and 14:30 (870) falls in it.
        List<String> expected = startingWithin(today, minute, minute + 15);
        // With nothing in the first window the test expects the following 30 minutes, from
        // minute+15 up to minute+45.
        if (expected.isEmpty())
            expected = startingWithin(today, minute + 15, minute + 45);
        assertEquals(set ? Arrays.asList("Accessible Interfaces") : expected, titles(upcoming));
    }

    @Test
    public void onDemandListsOnlyUndatedSessions() throws Exception
    {
        // an event with one undated session: the on-demand list shows only it, and the drawer's
        // Upcoming still counts the last real day
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FilesUtil.getFile("sampleevent", "course_0.jet"), null, SQLiteDatabase.OPEN_READWRITE);
        // An empty date is what makes this session undated.
        db.execSQL("INSERT INTO agenda (confid, sessionid, title, active, date) VALUES ('sampleevent', '1099', 'Recorded Workshop', 'true', '')");
        db.close();
        assertEquals(Arrays.asList("Recorded Workshop"), titles(open("urn:norbera:all:agenda:ondemand:")));
        boolean set = conferenceClockAt("2026-12-14T13:30");
        SessionTabDataSource ds = (SessionTabDataSource) adapter(open("urn:norbera:all:agenda:day:")).getDataSource();
        // yyyy-MM-dd strings compare in date order, so the "future" filter is expected enabled
        // whenever today is before the last real day, 2026-12-15.
        assertEquals(set || EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD).compareTo("2026-12-15") < 0,
                secondary(ds, "future").bEnabled);
    }

    @Test
    public void trackListOpensTheSessionsOfThatTrack() throws Exception
    {
        AgendaCategoriesActivity tracks = open("urn:norbera:all:agenda:track:");
        // Four drawer rows: one for All plus one per track of the sample.
        assertEquals(4, tracks.NumDefinesListViewItems()); // All, Keynotes, Development, Design

        // Position 3 is Design in the order All, Keynotes, Development, Design.
        tracks.DefinesListViewOnItemClick(null, 3);
        SessionTabListActivity list = next(SessionTabListActivity.class);
        list.onTabClick(0);
        assertEquals(titles(null, null, "Design"), titles(list));

        // a category's own data source holds that category's sessions, by day
        SessionTabListActivity days = open("urn:norbera:all:agenda:day:");
        // Builds the Design category's data source directly, outside any list.
        SessionCategoryDataSource design = SessionCategoryDataSource.create(days, "urn:norbera:all:agenda:track:", days, "Design");
        assertEquals(2, design.getGroupCount());
        // Design has two sessions on each day: 1003, 1005, 1009 and 1011.
        assertEquals(4, design.getChildrenCount(0) + design.getChildrenCount(1));
    }

    @Test
    public void nearMeListsConcurrentSessionsInNearbyRooms() throws Exception
    {
        // Room 101 at 10:30 on day 1: Hall A is nearby and holds "Design Systems in Practice"
        NorbeRaLaunchFactory.LaunchSessionsNearMeActivity(main, "2026-12-14", "10:30:00", "11:30:00", "Room 101");
        SessionNearMeListActivity list = next(SessionNearMeListActivity.class);
        assertEquals(Arrays.asList("Design Systems in Practice"), titles(list));
    }

    @Test
    public void filterDrawerNarrowsByDayTrackLocationAndClears() throws Exception
    {
        // Must run before the list is opened, so its data source is built with the track filter in
        // the drawer.
        enableTrackFilter();
        SessionTabListActivity list = open("urn:norbera:all:agenda:day:");
        SessionTabDataSource ds = (SessionTabDataSource) adapter(list).getDataSource();
        list.onTabClick(0);

        // track: Development
        chooseMeta(ds, "categoryid", "Development");
        assertTrue(ds.filtersActive());
        assertEquals(titles(null, null, "Development"), titles(list));
        // a second track adds its sessions
        int[] design = findTitle(ds, "Design");
        ds.onFilterClick(design[0], design[1]);
        // Tracks combine by union: four Development plus four Design sessions.
        assertEquals(8, titles(list).size());
        // Clicking the same item again deselects it, leaving Development only.
        ds.onFilterClick(design[0], design[1]);
        assertEquals(titles(null, null, "Development"), titles(list));
        // Leaves the Development sub-list so the next secondary filter can be found at the top
        // level.
        ds.onFilterBackClick();

        // time of day: Morning, on top of the track
        chooseMeta(ds, "day", "Morning");
        // Filters of different kinds intersect: of the Development sessions only the two 10:30
        // ones are in the morning.
        assertEquals(Arrays.asList("Building Android Apps", "Testing Without Devices"), titles(list));
        ds.onFilterBackClick();

        // clearing brings every session back
        ds.onFilterClearClick();
        assertFalse(ds.filtersActive());
        list.onTabClick(0);
        // The tab is clicked again so the list is rebuilt after clearing.
        assertEquals(titles(null, null, null), titles(list));

        // location: the venue (its one map with sessions holds every room of the sample)
        int[] at = find(ds, "loc");
        assertNotNull(at);
        ds.onFilterClick(at[0], at[1]);
        int[] venue = findContaining(ds, "Sample Convention Center");
        ds.onFilterClick(venue[0], venue[1]);
        assertEquals(Arrays.asList("Sample Convention Center"), ds.getCurrentFilters());
        list.onTabClick(0);
        // The venue covers every room of the sample, so all twelve sessions remain.
        assertEquals(12, titles(list).size());
        ds.onFilterBackClick();
        ds.onFilterClearClick();
        assertFalse(ds.filtersActive());

        // back with the drawer open closes only the drawer, not the list
        androidx.drawerlayout.widget.DrawerLayout drawer = list.findViewById(R.id.drawer);
        drawer.openDrawer(android.view.Gravity.END, false);
        list.onBackPressed();
        assertFalse(list.isFinishing());
    }

    @Test
    public void urnPrefiltersNarrowTheAgenda() throws Exception
    {
        // a room (maps row 102 is Room 101)
        SessionTabListActivity room = open("urn:norbera:all:agenda:location:102");
        room.onTabClick(0);
        assertEquals(titles(null, "Room 101", null), titles(room));

        // the afternoon of both days
        SessionTabListActivity afternoon = open("urn:norbera:all:agenda:afternoon:");
        afternoon.onTabClick(0);
        // Sessions from 13:00 on, both days, in table order.
        assertEquals(Arrays.asList("Offline Data with SQLite", "Accessible Interfaces", "Panel: The Year Ahead",
                "Maps and Indoor Routing", "Typography for Small Screens", "Closing Keynote"), titles(afternoon));

        // a fixed set of sessions by id
        SessionTabListActivity picked = open("urn:norbera:all:agenda:id:1012:1001");
        picked.onTabClick(0);
        assertEquals(Arrays.asList("Opening Keynote", "Closing Keynote"), titles(picked));
    }

    @Test
    public void longPressSchedulesAndMyScheduleFilterShowsIt() throws Exception
    {
        SessionTabListActivity list = open("urn:norbera:all:agenda:day:");
        list.onTabClick(1);
        EPExpListView view = list.findViewById(R.id.list_view);
        // On the day-1 tab child 1 of group 0 is Building Android Apps; the packed position is
        // turned into the flat position onItemLongClick expects.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)); // Building Android Apps
        adapter(list).onItemLongClick(view, null, flat, 0);
        // The long press stores session 1002 in the user profile under agenda/schedule.
        assertTrue(App.data().getUserProfile().ItemExists("agenda", "schedule", "1002"));

        // the drawer's "my schedule" filter shows only it
        SessionTabDataSource ds = (SessionTabDataSource) adapter(list).getDataSource();
        int[] at = find(ds, "schedule");
        ds.onFilterClick(at[0], at[1]);
        list.onTabClick(0);
        assertEquals(Arrays.asList("Building Android Apps"), titles(list));
        // Cleared so the drawer state does not affect the long press that follows.
        ds.onFilterClearClick();

        // and so does the schedule URN (the sample event's Agenda tab)
        SessionTabListActivity mine = open("urn:norbera:all:agenda:schedule:");
        mine.onTabClick(0);
        assertEquals(Arrays.asList("Building Android Apps"), titles(mine));

        // a second long press takes it off again
        list.onTabClick(1);
        // The same flat position still points at Building Android Apps, so the press toggles it
        // off.
        adapter(list).onItemLongClick(view, null, flat, 0);
        assertFalse(App.data().getUserProfile().ItemExists("agenda", "schedule", "1002"));
    }

    // ---------------------------------------------------------------- helpers

    private static int minutes(String hhmm)
    {
        // Minute of day from "HH:mm": "14:30" gives 14*60+30 = 870. Needs a two-digit hour and the
        // colon at index 2.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    /** The sessions running at the conference clock's time, from the sample data. */
    private static List<String> runningNow()
    {
        String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        int minute = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
        List<String> titles = new ArrayList<>();
        for (String[] s : SESSIONS)
            if (s[1].equals(today) && minutes(s[2]) <= minute && minute < minutes(s[3]))
                titles.add(s[4]);
        return titles;
    }

    /**
     * Sets the event's TIMEZONE define to the offset that makes the conference-local time the
     * given one. When the machine's clock is too far from it for any offset, the zone stays and
     * the expectations follow the real conference time.
     */
    private boolean conferenceClockAt(String localTime) throws Exception
    {
        // Parsing the wall-clock time as UTC gives its minutes since the epoch, so the difference
        // to now is the zone offset that shows that time.
        long target = java.time.LocalDateTime.parse(localTime).toEpochSecond(java.time.ZoneOffset.UTC) / 60;
        // Integer division floors both values to whole minutes, so the conference time matches the
        // target to the minute, not the second.
        long offset = target - System.currentTimeMillis() / 60000;
        // A day or more away means no plausible zone offset, so the zone stays unchanged and the
        // caller's expectations follow the real clock.
        if (Math.abs(offset) >= 24 * 60)
            return false;
        // For example an offset of -390 minutes gives 390/60 = 6 and 390%60 = 30, so "GMT-06:30".
        String zone = String.format(java.util.Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        // Only this exact attribute text is replaced; if the bundled value differs, the zone is
        // left as it was and the date check below fails.
        setDefines(xml -> xml.replace("name=\"TIMEZONE\" value=\"America/Chicago\"", "name=\"TIMEZONE\" value=\"" + zone + "\""));
        // Confirms the conference date now matches the target day.
        assertEquals(localTime.substring(0, 10), EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD));
        return true;
    }

    /** Re-reads the event's bundled defines with the given change. */
    private void setDefines(java.util.function.UnaryOperator<String> change) throws Exception
    {
        String xml;
        // Each call starts from the bundled file, not from earlier changes, so changes never
        // accumulate.
        try (java.io.InputStream in = main.getAssets().open("data/defines_0.xml"))
        {
            xml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        String changed = change.apply(xml);
        // The parse must succeed for the change to be in force.
        assertTrue(App.getManifest().getDefinesXml().parseXmlFile(new java.io.ByteArrayInputStream(changed.getBytes(java.nio.charset.StandardCharsets.UTF_8)), true));
    }

    private static List<String> startingWithin(String day, int from, int to)
    {
        List<String> titles = new ArrayList<>();
        for (String[] s : SESSIONS)
            if (s[1].equals(day) && from <= minutes(s[2]) && minutes(s[2]) < to)
                titles.add(s[4]);
        return titles;
    }

    /** The sample titles for a day, a location and a track (null: any), in list order. */
    private static List<String> titles(String day, String location, String track)
    {
        List<String> titles = new ArrayList<>();
        for (String[] s : SESSIONS)
            if ((day == null || s[1].equals(day)) && (location == null || s[5].equals(location))
                    && (track == null || s[6].equals(track)))
                titles.add(s[4]);
        return titles;
    }

    private static void chooseMeta(SessionTabDataSource ds, String secondaryId, String title)
    {
        FilterItem secondary = secondary(ds, secondaryId);
        // The secondary id is the failure message, naming which filter the drawer lacks.
        assertNotNull(secondaryId, secondary);
        int[] at = find(ds, secondaryId);
        // Opens the secondary filter's sub-list, where the value is then clicked by title.
        ds.onFilterClick(at[0], at[1]);
        int[] meta = findTitle(ds, title);
        ds.onFilterClick(meta[0], meta[1]);
    }

    private static FilterItem secondary(SessionTabDataSource ds, String id)
    {
        int[] at = find(ds, id);
        // Null when the id is not in the drawer.
        return at == null ? null : ds.getFilterItem(at[0], at[1]);
    }

    private static int[] find(SessionTabDataSource ds, String id)
    {
        // Scans group by group and returns the first match as {group, position}.
        for (int g = 0; g < ds.getNumFilterGroups(); g++)
            for (int p = 0; p < ds.getNumFilterItems(g); p++)
                if (ds.getFilterItem(g, p).mId.equals(id))
                    return new int[]{g, p};
        return null;
    }

    private static int[] findContaining(SessionTabDataSource ds, String text)
    {
        for (int g = 0; g < ds.getNumFilterGroups(); g++)
            for (int p = 0; p < ds.getNumFilterItems(g); p++)
                if (ds.getFilterItem(g, p).mTitle.contains(text))
                    return new int[]{g, p};
        // On failure every title is collected, separated by '|', for the assertion message.
        StringBuilder all = new StringBuilder();
        for (int g = 0; g < ds.getNumFilterGroups(); g++)
            for (int p = 0; p < ds.getNumFilterItems(g); p++)
                all.append(ds.getFilterItem(g, p).mTitle).append('|');
        throw new AssertionError("no filter with " + text + " in " + all);
    }

    /** The event's defines switch on the session filter by track (EP_SESSION_FILTER_URN). */
    private void enableTrackFilter() throws Exception
    {
        // Two edits: the filtering flag goes from false to true, and the track filter URN define
        // is added before the closing tag.
        setDefines(xml -> xml.replace("\"EP_ENABLE_SESSION_FILTERING\" value=\"false\"", "\"EP_ENABLE_SESSION_FILTERING\" value=\"true\"")
                .replace("</defines>", "<define name=\"EP_SESSION_FILTER_URN\" value=\"urn:norbera:all:selections:agenda:Track|categoryid|menu_track\"/></defines>"));
        // Shows that the re-parsed defines are in force.
        assertTrue(App.data().defines().EP_ENABLE_SESSION_FILTERING);
    }

    private static int[] findTitle(SessionTabDataSource ds, String title)
    {
        for (int g = 0; g < ds.getNumFilterGroups(); g++)
            for (int p = 0; p < ds.getNumFilterItems(g); p++)
                if (ds.getFilterItem(g, p).mTitle.equals(title))
                    return new int[]{g, p};
        throw new AssertionError("no filter " + title);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String urn) throws Exception
    {
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, urn, null);
        // A null intent means the factory does not map this URN; the URN becomes the failure
        // message.
        assertNotNull(urn, intent);
        // The activity class comes from the intent, so callers only name the type they expect.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets work posted to the main looper during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (T) activity;
    }

    /** Builds the activity the last launch started, checking it is of the given class. */
    private <T extends Activity> T next(Class<T> cls)
    {
        // Lets the launcher's posted start run before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        // Fails if the launch opened a different list than the caller expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static EPExpListAdapter adapter(Activity activity)
    {
        EPExpListView view = activity.findViewById(R.id.list_view);
        return view.getEPAdapter();
    }

    /** The session titles the list shows, in order. */
    private static List<String> titles(Activity activity)
    {
        EPExpListAdapter adapter = adapter(activity);
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                titles.add(adapter.getDataSource().getTableData(g, c).Get("title"));
        return titles;
    }

    /** The texts of each row the list shows, one string per row. */
    private static List<String> rows(Activity activity)
    {
        EPExpListView view = activity.findViewById(R.id.list_view);
        EPExpListAdapter adapter = view.getEPAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
            {
                StringBuilder sb = new StringBuilder();
                // A null convertView makes the adapter build a fresh row view.
                texts(adapter.getChildView(g, c, false, null, view), sb);
                rows.add(sb.toString());
            }
        return rows;
    }

    private static void texts(View view, StringBuilder sb)
    {
        // Visible, non-empty TextViews only, each in brackets, for example "[Opening Keynote][Hall
        // A]".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            sb.append('[').append(((TextView) view).getText()).append(']');
        // Descends depth-first, so texts keep their layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), sb);
    }
}
