/*
 * Walks the people and exhibitor screens as a user would: each screen is reached by resolving a
 * URN with NorbeRaLaunchFactory.CreateIntent and building the named activity under Robolectric,
 * and a tap is followed by taking the next started intent and building that activity in turn.
 * Lists are read through the EPExpListAdapter of the R.id.list_view view, and detail pages through
 * every non-empty TextView plus the rows their DefinesListView handler produces. The checks lean
 * on the sample event's fixed speakers, attendees, exhibitors and map data. A fresh
 * MainTabsActivity is launched before each test and is the context for URN resolution.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norbera.common.Activity.AttendeeListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SpeakerListActivity;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.Adapter.SpeakerAdapter;
import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.View.EPExpListView;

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
 * Speakers and attendees A-Z lists, their detail pages and sessions; exhibitors by
 * category, their detail page and the floor-plan tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest
{
    /**
     * Set by start before each test and used as the context when open resolves URNs.
     */
    private MainTabsActivity main;

    @Before
    public void start() throws Exception
    {
        main = StartTest.launch(MainTabsActivity.class);
    }

    @Test
    public void speakersAtoZOpenTheDetailWithTheirSessions() throws Exception
    {
        SpeakerListActivity list = open("urn:norbera:all:speakers::");
        SpeakerAdapter adapter = (SpeakerAdapter) adapter(list);
        // Sections are surname initials in alphabetical order, and rows are sorted by last name,
        // as the names list shows.
        assertEquals(Arrays.asList("B", "C", "L", "N", "O", "W"), Arrays.asList(adapter.getSections()));
        assertEquals(Arrays.asList("Tom Becker", "James Chen", "Maria Lopez", "Priya Nair", "Sara Okafor", "Daniel Weiss"), names(list));
        // Positions count headers as rows and are zero-based, so position 6 is the N header, the
        // fourth section, index 3.
        assertEquals(3, adapter.getSectionForPosition(6)); // B,Becker,C,Chen,L,Lopez,[N]

        // the search bar narrows the list, cancel brings everyone back
        find(list.getWindow().getDecorView(), EditText.class).setText("Nair");
        // The text is typed into the bar and also handed to the click handler; the filter finishes
        // later, so the loop idles the main looper and sleeps until one row remains or 10 s pass.
        list.onSearchBarButtonClick("ok", "Nair");
        long end = System.currentTimeMillis() + 10000;
        while (names(list).size() != 1 && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("Priya Nair"), names(list));
        // Cancel restores all six rows at once, with no wait.
        list.onSearchBarButtonClick("cancel", "");
        assertEquals(6, names(list).size());

        // the row "James Chen" (section C) opens his page
        adapter.onChildClick(list.findViewById(R.id.list_view), null, 1, 0, 0);
        SpeakerDetailActivity detail = next(SpeakerDetailActivity.class);
        // pageTexts includes every list row, so his three sessions appear in the text, while the
        // keynote, not one of his, must not.
        String page = pageTexts(detail);
        for (String text : new String[]{"James Chen", "Android Engineer", "Bluebird Apps", "James builds event and travel apps",
                "Building Android Apps", "Offline Data with SQLite", "Maps and Indoor Routing"})
            assertTrue(text + " in " + page, page.contains(text));
        assertTrue(page, !page.contains("Opening Keynote"));

        // the first session row opens that session
        detail.DefinesListViewOnItemClick(null, 5);
        // Read from the application's shadow, which collects activities started from any context.
        Intent session = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(session);
        assertEquals(SessionDetailActivity.class.getName(), session.getComponent().getClassName());
        assertTrue(Arrays.asList("1002", "1004", "1010").contains(session.getStringExtra("tid")));

        // a URN naming several speakers lists only them
        SpeakerListActivity two = open("urn:norbera:all:speakers:id:2005:2001");
        assertEquals(Arrays.asList("Maria Lopez", "Sara Okafor"), names(two));
    }

    @Test
    public void attendeesAtoZAndTheirDetailPage() throws Exception
    {
        // a guest is asked to log in first, and the list stays covered
        AttendeeListActivity list = open("urn:norbera:all:members::");
        // The login page is started as an activity whose extras mention login_login.html, and the
        // container holding the view tagged login is visible over the list.
        assertTrue(String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras()).contains("login_login.html"));
        assertEquals(View.VISIBLE, ((View) list.getWindow().getDecorView().findViewWithTag("login").getParent()).getVisibility());
        // logged in (the status a successful login stores), the list shows
        App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        // The list is built anew after the status is stored, and this time its covering container
        // is INVISIBLE.
        list = open("urn:norbera:all:members::");
        assertEquals(View.INVISIBLE, ((View) list.getWindow().getDecorView().findViewWithTag("login").getParent()).getVisibility());
        SpeakerAdapter adapter = (SpeakerAdapter) adapter(list);
        assertEquals(Arrays.asList("A", "B", "G", "K", "P"), Arrays.asList(adapter.getSections()));
        assertEquals(Arrays.asList("Olivia Adams", "Noah Brown", "Emma Garcia", "Liam Kim", "Ava Patel"), names(list));

        // Group 2 is section G, whose only row is Emma Garcia.
        adapter.onChildClick(list.findViewById(R.id.list_view), null, 2, 0, 0);
        Activity detail = next(AttendeeDetailActivity.class);
        String page = pageTexts(detail);
        assertTrue(page, page.contains("Emma Garcia") && page.contains("Marketing Manager") && page.contains("Northwind Labs"));

        // the URN of one attendee leads to the same page; an unknown id leads nowhere
        assertEquals("members", NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:members:id:5003", null).getStringExtra("table"));
        assertEquals(null, NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:members:id:9999", null));
    }

    @Test
    public void exhibitorsByCategoryDetailAndFloorPlan() throws Exception
    {
        ExhibitorsViewActivity expo = open("urn:norbera:all:exhibitors::");
        // pageTexts wraps each text in brackets, so the three tab labels are matched as whole
        // texts.
        String tabs = pageTexts(expo);
        assertTrue(tabs, tabs.contains("[Type]") && tabs.contains("[Map]") && tabs.contains("[List]"));
        // The Type data source groups exhibitors by category; note GetRowData takes the row before
        // the section.
        ListDataSource types = expo.getTypeDataSource();
        List<String> sections = new ArrayList<>();
        List<List<String>> titles = new ArrayList<>();
        for (int s = 0; s < types.GetNumSections(); s++)
        {
            sections.add(types.GetSection(s).Get("title"));
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < types.GetNumRows(s); r++)
                rows.add(types.GetRowData(r, s).Get("title"));
            titles.add(rows);
        }
        assertEquals(Arrays.asList("Gold Sponsors", "Exhibitors"), sections);
        // Within each category the titles come out alphabetically: two under Gold Sponsors, three
        // under Exhibitors.
        assertEquals(Arrays.asList(Arrays.asList("Mapwise", "Northwind Labs"), Arrays.asList("Bluebird Apps", "Studio Nine", "Testwell")), titles);

        // the plain list by category shows the same groups
        EPExpListAdapter byCategory = adapter(open("urn:norbera:all:old_exhibitors::"));
        assertEquals(2, byCategory.getGroupCount());
        assertEquals("Mapwise", byCategory.getDataSource().getTableData(0, 0).Get("title"));
        assertEquals(3, byCategory.getChildrenCount(1));

        // a row opens the exhibitor's page
        expo.OnListItemSelection(types.GetRowData(1, 0));
        ExhibitorDetailActivity detail = next(ExhibitorDetailActivity.class);
        String page = pageTexts(detail);
        assertTrue(page, page.contains("Northwind Labs") && page.contains("Booth 1") && page.contains("Cloud services for event organizers"));

        // the floor-plan tab shows the expo map with a pin per booth holding exhibitors
        expo.SetActiveTab(1);
        assertNotNull(expo.GetWebView().getParent());
        String[] mapName = new String[1];
        // FetchExpoMapName fills the one-element array as an out parameter.
        expo.getMapDataSource().FetchExpoMapName(mapName);
        assertEquals("Expo Hall", mapName[0]);
        // Four locations on the Expo Hall map, matching the four pins found below.
        assertEquals(4, expo.getMapDataSource().GetNumLocationsFromMapName("Expo Hall"));
        ArrayList<LocationInfo> pins = new ArrayList<>();
        // The region built from 0, 0, 1000, 600 must take in every booth; pin order isn't fixed,
        // so the locations are sorted before comparing.
        expo.getMapDataSource().GetViewablePins(new LocationRegion(0, 0, 1000, 600), new ArrayList<>(Arrays.asList("Expo Hall")), pins);
        List<String> booths = new ArrayList<>();
        for (LocationInfo pin : pins)
            booths.add(pin.location);
        java.util.Collections.sort(booths);
        assertEquals(Arrays.asList("Booth 1", "Booth 2", "Booth 3", "Booth 4"), booths);
        // with two maps asked for, the booths of either are found
        pins.clear();
        // With both maps requested, containsAll lets pins from Conference Level appear as well.
        expo.getMapDataSource().GetViewablePins(new LocationRegion(0, 0, 1000, 600), new ArrayList<>(Arrays.asList("Conference Level", "Expo Hall")), pins);
        booths.clear();
        for (LocationInfo pin : pins)
            booths.add(pin.location);
        assertTrue(booths.toString(), booths.containsAll(Arrays.asList("Booth 1", "Booth 2", "Booth 3", "Booth 4")));

        // the map page's close (epView.Close()) ends the screen
        expo.Close();
        assertTrue(expo.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String urn) throws Exception
    {
        // The activity class comes from the intent's component, so the caller names the expected
        // type only through the unchecked cast, and a wrong type fails where the result is used.
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, urn, null);
        // An unknown URN gives null, and the URN is the failure message.
        assertNotNull(urn, intent);
        return (T) build(intent, (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()));
    }

    private static <T extends Activity> T build(Intent intent, Class<T> cls)
    {
        // setup runs the activity through create, start, resume and becoming visible; the 300 ms
        // idle lets work it posts finish before the checks.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static <T extends Activity> T next(Class<T> cls)
    {
        // Idles first so a click's posted start is recorded, then takes the next started intent
        // from the application's shadow, checks its class and builds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(intent, cls);
    }

    private static <V extends View> V find(View view, Class<V> cls)
    {
        // Depth-first search returning the first match in child order, the root itself included,
        // or null when none matches.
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

    private static EPExpListAdapter adapter(Activity activity)
    {
        // Every list screen here holds an EPExpListView under R.id.list_view, whose EP adapter
        // carries the data source.
        EPExpListView view = activity.findViewById(R.id.list_view);
        return view.getEPAdapter();
    }

    /** First and last names of the list rows, in order. */
    private static List<String> names(Activity activity)
    {
        EPExpListAdapter adapter = adapter(activity);
        List<String> names = new ArrayList<>();
        // Reads the data source rather than row views, so rows off screen count too and section
        // headers don't.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
            {
                TableData data = adapter.getDataSource().getTableData(g, c);
                names.add(data.Get("firstname") + " " + data.Get("lastname"));
            }
        return names;
    }

    /** The texts of the detail page: the screen and every row of its list. */
    private static String pageTexts(Activity activity)
    {
        StringBuilder sb = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        texts(root, sb);
        // Detail pages that implement DefinesListViewHandler build their rows on demand, so each
        // row is made here with no recycled view and the decor view as parent; a null row is
        // skipped.
        if (activity instanceof DefinesListView.DefinesListViewHandler)
        {
            DefinesListView.DefinesListViewHandler handler = (DefinesListView.DefinesListViewHandler) activity;
            for (int i = 0; i < handler.NumDefinesListViewItems(); i++)
            {
                View row = handler.DefinesListViewItemView(null, (ViewGroup) root, i);
                if (row != null)
                    texts(row, sb);
            }
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb)
    {
        // Wrapping each non-empty text in brackets lets checks such as [Type] match a whole label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), sb);
    }
}
