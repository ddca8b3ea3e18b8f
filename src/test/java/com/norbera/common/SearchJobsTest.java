/*
 * Exercises the app's search features under Robolectric, starting each test from a newly launched
 * MainTabsActivity: the global search list opened by a search URN, the search overlay for one
 * table, and the search bar's autocomplete on the agenda day list. Screens are started through
 * NorbeRaLaunchFactory. next reads the started intent from the application's shadow, and build
 * turns it into a live activity, idling the main looper so queued work runs. Results are read back
 * from the list's EPExpListAdapter and its SearchDataSource. section finds a section by table
 * name, and hits copies that section's ids. The autocomplete test polls the looper for up to ten
 * seconds because suggestions and filtering only appear after the looper has run.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SearchListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.DataSources.SearchDataSource;
import com.norbera.common.View.AutoCompleteView;
import com.norbera.common.View.EPExpListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The global search list (SearchListActivity/SearchDataSource) and the search overlay, and
 * the autocomplete of the search bar (DataIndexMgr).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest
{
    /**
     * The screen every search is launched from, assigned again before each test.
     */
    private MainTabsActivity main;

    @Before
    public void start() throws Exception
    {
        // StartTest.launch builds the given activity, so each test begins from its own newly built
        // main screen.
        main = StartTest.launch(MainTabsActivity.class);
    }

    @Test
    public void globalSearchListsHitsPerSectionAndOpensThem() throws Exception
    {
        // The search term goes into the URN's last segment as Base64. NO_WRAP keeps it on one
        // line, where the default flags would add line breaks to the URN.
        String urn = "urn:norbera:all:search:all:" + Base64.encodeToString("android".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        NorbeRaLaunchFactory.LaunchURN(main, urn);
        // next idles the looper, checks that the started intent names SearchListActivity, and
        // builds that screen from the intent.
        SearchListActivity list = next(SearchListActivity.class);
        // The adapter's data source holds one section per searched table. Sections are looked up
        // by table name, never by position, because their order is not asserted.
        SearchDataSource ds = (SearchDataSource) adapter(list).getDataSource();

        // Each section's id list is compared in order, so the ranking within a table is part of
        // what is checked.
        assertEquals(Arrays.asList("2002"), hits(ds, "speakers"));        // James Chen builds apps for Android
        assertEquals("1002", hits(ds, "agenda").get(0));                 // "Building Android Apps" first
        assertEquals(Arrays.asList("4009"), hits(ds, "media"));          // its slides
        // An empty exhibitors list still needs its section, because section throws an
        // AssertionError when no group carries the table name.
        assertEquals(new ArrayList<String>(), hits(ds, "exhibitors"));

        // a session hit opens the session
        int agenda = ds.getIdListSize() > 0 ? section(ds, "agenda") : -1;
        // Clicking child 0 of the agenda group opens the first hit. The list view itself is passed
        // and the row view is null, so the click is resolved from the group and child positions
        // alone.
        adapter(list).onChildClick(list.findViewById(R.id.list_view), null, agenda, 0, 0);
        // The started intent is read from the application's shadow, and its tid extra must carry
        // the id of the clicked session.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("tid"));

        // several words, an excluded word, a quoted phrase, no match
        search(list, "keynote");
        // A plain word matches every session whose fields contain it, and three sessions hold
        // keynote.
        assertEquals(Arrays.asList("1001", "1007", "1012"), hits(ds, "agenda"));
        search(list, "keynote -opening");
        // A leading minus removes sessions that also contain the excluded word, so 1001 drops out
        // of the three keynote hits.
        assertEquals(Arrays.asList("1007", "1012"), hits(ds, "agenda"));
        search(list, "\"closing keynote\"");
        // Quotes keep the words together as one phrase, which only 1012 contains.
        assertEquals(Arrays.asList("1012"), hits(ds, "agenda"));
        search(list, "\"closing keynote\" \"keynote\"");
        // A quoted phrase plus a quoted single word keeps only the sessions holding both, so the
        // result stays 1012.
        assertEquals(Arrays.asList("1012"), hits(ds, "agenda"));
        search(list, "zzzz");
        // With no hit in any table the adapter has no groups at all, rather than empty sections.
        assertEquals(0, adapter(list).getGroupCount());

        // cancel empties the list
        list.onSearchBarButtonClick("cancel", "");
        // After cancel the adapter shows no groups, the same as a search that found nothing.
        assertEquals(0, adapter(list).getGroupCount());

        // the fields each table is matched on: all of the searched table's, a linked table's own
        com.norbera.common.Table.DataIndexTable index = (com.norbera.common.Table.DataIndexTable) App.data().getTable("dataindex");
        // For the speakers table itself, the JSON maps the table to all five of its searched
        // fields in this order.
        assertEquals("{\"speakers\":[\"lastname\",\"firstname\",\"title\",\"org\",\"description\"]}", index.GetAssociativeJSON("speakers"));
        String fields = index.GetAssociativeJSON("agenda");
        // For agenda, only the linked speakers entry is checked, with four fields and no
        // description. The JSON is searched as text, so the agenda's own entries may sit in any
        // order around it.
        assertTrue(fields, fields.contains("\"speakers\":[\"lastname\",\"firstname\",\"title\",\"org\"]"));
        // a stop word first (as the autocomplete asks of the words before the one typed)
        assertEquals(3, index.ExactSearch("agenda", new ArrayList<String>(Arrays.asList("the", "keynote")),
                new ArrayList<String>(), new ArrayList<String>(), null, false, false, true, true));
    }

    @Test
    public void overlayFindsAsYouTypeAndOpensTheChoice() throws Exception
    {
        // The overlay is started for the speakers table only, and next then builds it from the
        // started intent.
        NorbeRaLaunchFactory.launchSearchOverlay(main, "speakers");
        SearchOverlayActivity overlay = next(SearchOverlayActivity.class);

        // onSearchBarButtonKeyInput returns the number of matching rows, so each keystroke's count
        // is asserted directly; the two-letter prefix matches one speaker.
        assertEquals(1, overlay.onSearchBarButtonKeyInput("Ch"));
        StringBuilder row = new StringBuilder();
        // Row 0 is built with no recycled view and no parent. texts wraps every non-empty TextView
        // in brackets, so a single bracketed name means the row shows exactly one text.
        texts(overlay.DefinesListViewItemView(null, null, 0), row);
        assertEquals("[James Chen]", row.toString());
        // One more letter that no speaker matches yields zero rows.
        assertEquals(0, overlay.onSearchBarButtonKeyInput("Chx"));
        // Going back to the shorter prefix brings the row back, so each input is matched afresh
        // and not only against the previous result.
        assertEquals(1, overlay.onSearchBarButtonKeyInput("Ch"));

        // Choosing row 0 must both finish the overlay and start the speaker's detail screen, with
        // the speaker's id in the tid extra.
        overlay.DefinesListViewOnItemClick(null, 0);
        assertTrue(overlay.isFinishing());
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2002", detail.getStringExtra("tid"));
    }

    @Test
    public void searchBarAutocompletesFromTheWordIndex() throws Exception
    {
        // CreateIntent builds the agenda day list's intent without starting it, and build creates
        // the activity directly from that intent.
        SessionTabListActivity sessions = build(NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:agenda:day:", null));
        View root = sessions.getWindow().getDecorView();
        // The dropdown and, below, the EditText are found by a depth-first walk of the decor view
        // that takes the first view of each class.
        AutoCompleteView dropdown = find(root, AutoCompleteView.class);
        assertNotNull(dropdown);

        // Typing three letters starts the autocomplete. The loop idles the main looper in 100 ms
        // steps, up to ten seconds of wall time, until the dropdown is visible.
        find(root, EditText.class).setText("key");
        long end = System.currentTimeMillis() + 10000;
        while (dropdown.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor only advances the looper's clock, while the ten-second limit is measured
            // with System.currentTimeMillis, so the real sleep is what moves the wall clock toward
            // the limit.
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        // The first suggestion for the prefix must be the whole word keynote.
        assertEquals("keynote", dropdown.GetData().get(0));

        // the top suggestion narrows the list to the keynotes
        end = System.currentTimeMillis() + 10000;
        // Twelve is the number of sessions before any filter, so a changed count shows that the
        // top suggestion has been applied to the list.
        while (titles(sessions).size() == 12 && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The filtered list keeps the list's own session order, read from each child's title
        // field.
        assertEquals(Arrays.asList("Opening Keynote", "Morning Keynote: Events Go Mobile", "Closing Keynote"), titles(sessions));
    }

    // ---------------------------------------------------------------- helpers

    private static void search(SearchListActivity list, String term)
    {
        // The bar's ok button runs the search. Half a second of looper time lets the search finish
        // and the list refresh before the test reads it.
        list.onSearchBarButtonClick("ok", term);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Scans the groups linearly for the first one whose table name matches. A missing table fails
     * the test instead of returning -1.
     */
    private static int section(SearchDataSource ds, String table)
    {
        for (int g = 0; g < ds.getIdListSize(); g++)
            if (ds.getTableName(g).equals(table))
                return g;
        throw new AssertionError("no section " + table);
    }

    private static List<String> hits(SearchDataSource ds, String table)
    {
        // The ids are copied into an ArrayList, so assertEquals compares them with the
        // Arrays.asList expectations by list equality.
        return new ArrayList<>(ds.getIdListItem(section(ds, table)));
    }

    private static List<String> titles(Activity activity)
    {
        // Collects the title field of every child of every group, in group order and then child
        // order.
        EPExpListAdapter adapter = adapter(activity);
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                titles.add(adapter.getDataSource().getTableData(g, c).Get("title"));
        return titles;
    }

    private static <V extends View> V find(View view, Class<V> cls)
    {
        // Pre-order depth-first search: the view itself is checked before its children, and the
        // first match is returned, or null when there is none.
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
    private static <T extends Activity> T build(Intent intent) throws Exception
    {
        // The activity class is resolved from the intent's component name, so one helper builds
        // whatever screen the intent names. The returned type parameter is not checked against
        // that class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return (T) activity;
    }

    private static <T extends Activity> T next(Class<T> cls) throws Exception
    {
        // Idling first makes sure a launch posted to the looper has happened before the started
        // intent is read. assertNotNull then fails when nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(intent);
    }

    private static EPExpListAdapter adapter(Activity activity)
    {
        // Every list screen read this way must hold an EPExpListView with the id list_view.
        EPExpListView view = activity.findViewById(R.id.list_view);
        return view.getEPAdapter();
    }

    private static void texts(View view, StringBuilder sb)
    {
        // Only non-empty TextViews add text, each in brackets, so empty labels do not appear as
        // []. A parent's text comes before its children's, which are visited in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), sb);
    }
}
