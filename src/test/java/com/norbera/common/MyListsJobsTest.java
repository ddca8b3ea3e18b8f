/*
 * Marks sessions and speakers from their own screens, then reads the favourites, my-schedule and
 * history lists back. Every screen is opened from a URN: NorbeRaLaunchFactory.CreateIntent builds
 * the intent, and the activity class named in it is built and idled. Items are starred, scheduled
 * or liked by calling adapter handlers directly rather than clicking. groups reads a list's
 * HistoryDataSource into a map from table name to ids. The @Before method launches the main
 * activity anew for each test.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.norbera.common.Activity.FavoriteListActivity;
import com.norbera.common.Activity.HistoryListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.Adapter.SessionDetailAdapter;
import com.norbera.common.DataSources.HistoryDataSource;
import com.norbera.common.View.EPExpListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * My lists. A session starred (liked) or put on the schedule from its detail page, or a
 * speaker liked by a long press, shows up in favourites / my schedule; a viewed session or
 * exhibitor shows up in history, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListsJobsTest
{
    /**
     * The launching context for every intent built in open.
     */
    private MainTabsActivity main;

    @Before
    public void start() throws Exception
    {
        main = StartTest.launch(MainTabsActivity.class);
    }

    @Test
    public void starredAndScheduledItemsShowInFavoritesAndMySchedule() throws Exception
    {
        FavoriteListActivity empty = open("urn:norbera:all:favorites::");
        assertEquals(0, total(empty));

        // star session 1002 and put 1005 on the schedule from their detail pages
        Activity detail = open("urn:norbera:all:agenda:id:1002");
        // The test expects 1 back from starring. Later it passes 1 as the second argument to
        // un-star the same session.
        assertEquals(1, sessionAdapter(detail).onHandoutButtonClick("like", 0, 0));
        Activity other = open("urn:norbera:all:agenda:id:1005");
        sessionAdapter(other).onHandoutButtonClick("schedule", 0, 0);

        // like a speaker with a long press on the speaker list (Tom Becker is the first row)
        Activity speakers = open("urn:norbera:all:speakers::");
        EPExpListView view = find(speakers.getWindow().getDecorView(), EPExpListView.class);
        // The long-press handler takes a flat list position, so child 0 of group 0 is converted
        // from its packed form first.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        view.getEPAdapter().onItemLongClick(view, null, flat, 0);

        FavoriteListActivity favorites = open("urn:norbera:all:favorites::");
        Map<String, List<String>> groups = groups(favorites);
        assertEquals(Arrays.asList("1002"), groups.get("agenda"));
        // 2004 is the speaker in that first child row.
        assertEquals(Arrays.asList("2004"), groups.get("speakers"));
        assertEquals(2, total(favorites));

        SessionTabListActivity schedule = open("urn:norbera:all:agenda:schedule:");
        // Selects the first tab before the schedule adapter is read.
        schedule.onTabClick(0);
        EPExpListAdapter mine = find(schedule.getWindow().getDecorView(), EPExpListView.class).getEPAdapter();
        assertEquals(1, mine.getGroupCount());
        // 1005, the scheduled session, is the only group in my schedule. The starred 1002 does not
        // appear there.
        assertEquals("Accessible Interfaces", mine.getDataSource().getTableData(0, 0).Get("title"));

        // un-starring takes the session off the favourites
        sessionAdapter(detail).onHandoutButtonClick("like", 1, 0);
        // The agenda group stays in the list with no ids rather than vanishing. A missing group
        // would give null and fail the assertion.
        assertEquals(new ArrayList<String>(), groups(open("urn:norbera:all:favorites::")).get("agenda"));
    }

    @Test
    public void viewedItemsShowInHistoryNewestFirst() throws Exception
    {
        open("urn:norbera:all:agenda:id:1003");
        open("urn:norbera:all:exhibitors:id:3002");
        Thread.sleep(1100); // history is ordered by the view time stamp, in seconds
        open("urn:norbera:all:agenda:id:1011");

        HistoryListActivity history = open("urn:norbera:all:history::");
        Map<String, List<String>> groups = groups(history);
        // 1011 was viewed last, so it comes first. 3002 sits in a separate exhibitors group.
        assertEquals(Arrays.asList("1011", "1003"), groups.get("agenda"));
        assertEquals(Arrays.asList("3002"), groups.get("exhibitors"));

        // the rows show the titles, and a row opens the item again
        EPExpListView view = find(history.getWindow().getDecorView(), EPExpListView.class);
        EPExpListAdapter adapter = view.getEPAdapter();
        // Row 0 of group 0 is 1011, the newest view.
        assertEquals("Typography for Small Screens", adapter.getDataSource().getTableData(0, 0).Get("title"));
        // Group 0, child 1 is the second agenda row, which is 1003. The intent's "tid" extra
        // confirms this.
        adapter.onChildClick(view, null, 0, 1, 0);
        // The start is recorded on the application's shadow, not on the history activity's shadow.
        Intent again = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("1003", again.getStringExtra("tid"));
    }

    // ---------------------------------------------------------------- helpers

    /** The ids of each table group the list shows, by table name. */
    private static Map<String, List<String>> groups(Activity list)
    {
        EPExpListAdapter adapter = find(list.getWindow().getDecorView(), EPExpListView.class).getEPAdapter();
        // The favourites and history lists are both expected to use HistoryDataSource. Any other
        // source throws ClassCastException.
        HistoryDataSource ds = (HistoryDataSource) adapter.getDataSource();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
        {
            List<String> ids = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                ids.add(ds.getId(g, c));
            // LinkedHashMap keeps the adapter's group order. A table name appearing twice would
            // keep only its last group.
            groups.put(ds.getTableName(g), ids);
        }
        return groups;
    }

    private static int total(Activity list)
    {
        int n = 0;
        for (List<String> ids : groups(list).values())
            n += ids.size();
        return n;
    }

    private static SessionDetailAdapter sessionAdapter(Activity detail)
    {
        return (SessionDetailAdapter) find(detail.getWindow().getDecorView(), EPExpListView.class).getEPAdapter();
    }

    private static <V extends View> V find(View view, Class<V> cls)
    {
        if (cls.isInstance(view))
            return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                V v = find(((ViewGroup) view).getChildAt(i), cls);
                if (v != null)
                    return v;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String urn) throws Exception
    {
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, urn, null);
        assertNotNull(urn, intent);
        // Loads the class named in the intent's component, so open works for any screen a URN maps
        // to.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The cast is unchecked. If the caller's type does not match the class the URN maps to, it
        // fails with ClassCastException at the call site.
        return (T) activity;
    }
}
