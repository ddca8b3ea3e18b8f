/*
 * Robolectric tests that open the remaining routed screens and check the text they show. Most
 * tests call route(), which turns a URN into an intent through NorbeRaLaunchFactory.CreateIntent
 * from a lazily launched MainTabsActivity; open() then builds, sets up and idles the activity.
 * Other tests capture the intent an activity started and open it the same way. texts() joins every
 * visible non-empty TextView as " [text]" in tree order, so assertions match neighbouring
 * bracketed texts; helpers find views by class, tag or exact text, and clickRow taps list rows
 * through their AdapterView. Some tests first write rows into the event or user-profile database,
 * or files on disk.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.OverlayActivity;
import com.norbera.common.Activity.URNActivity;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.unittest.UnitTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The other routed screens: the event picker without a server, the selectors, the
 * day-schedule grid, add meeting, slides, journal and issues, the unit-test screen, More, the
 * overlay, URNActivity, the track list, the network list and the web detail page. Each opens
 * from its route (NorbeRaLaunchFactory.CreateIntent / LaunchURN, or its tab) and shows rows of
 * the sample event.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest
{
    /**
     * Set by main() on first use; JUnit makes a new instance per test method, so each test
     * launches its own main screen.
     */
    private MainTabsActivity main;

    @Test
    public void eventPickerOfflineShowsTheErrorAndTheStoredEvent() throws Exception
    {
        main();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity manager reports the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The event list route shows the offline message instead of server results.
        Activity picker = route("urn:norbera:all:event::");
        assertEquals(EventSelectionActivity.class, picker.getClass());
        assertTrue(texts(picker), texts(picker).contains("[Not connected to internet. Check your connection and try again.]"));

        Activity find = route("urn:norbera:all:event:find:");
        ((EditText) find(find, EditText.class)).setText("SAMPLE");
        // The find button is located by its tag "event:findcode" after "SAMPLE" is typed into the
        // first EditText.
        viewWithTag(find, "event:findcode").performClick();
        // Idling lets the lookup's posted work finish before the error text is read.
        idle();
        assertTrue(texts(find), texts(find).contains("[Not connected to internet. Check your connection and try again.]"));

        // the bundled event is on the device and can be opened
        Activity detail = route("urn:norbera:all:event:id:sampleevent");
        // The bundled sample event is reported as present even though the device is offline.
        assertTrue(texts(detail), texts(detail).contains("[stored on device]"));
        // The open button is visible for an event stored on the device.
        assertEquals(View.VISIBLE, viewWithTag(detail, "event:open").getVisibility());
    }

    @Test
    public void selectorTicksRoomsAndSelectionsListThem() throws Exception
    {
        Activity selector = route("urn:norbera:all:selector:agenda:location:Rooms");
        assertTrue(texts(selector), texts(selector).contains("[Rooms]"));
        // The adjacent brackets require Hall A and Room 101 to be consecutive visible texts, in
        // that order.
        assertTrue(texts(selector).contains("[Hall A] [Room 101]"));

        clickRow(selector, "Room 101");
        viewWithTag(selector, "selector:done").performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // Done stores the ticked room as the "location" value of the agenda table's current
        // selector set.
        assertEquals("Room 101", App.data().getTable("agenda").getCurrentSelectorSet().GetValue("location"));

        Activity selections = route("urn:norbera:all:selections:agenda:Rooms|location:Tracks|category");
        // The URN lists label|field pairs separated by colons: Rooms shows the chosen Room 101,
        // and Tracks, with nothing chosen, shows "-".
        assertTrue(texts(selections), texts(selections).contains("[Rooms] [Room 101] [Tracks] [-]"));
        viewWithTag(selections, "selections:clear").performClick();
        idle();
        // After clear, Rooms is back to "-".
        assertTrue(texts(selections), texts(selections).contains("[Rooms] [-]"));
    }

    @Test
    public void dayScheduleGridShowsTheFirstDaysSessions() throws Exception
    {
        Activity grid = route("urn:norbera:all:schedule::");
        assertEquals(DayScheduleActivity.class, grid.getClass());
        String t = texts(grid);
        assertTrue(t, t.contains("[Monday, Dec 14]"));
        assertTrue(t.contains("Opening Keynote"));
        assertTrue(t.contains("9:00 AM"));
        // Sessions from other days must be absent from the first day's grid.
        assertFalse(t.contains("Closing Keynote"));
    }

    @Test
    public void addMeetingHandsTheMeetingBack() throws Exception
    {
        Activity meeting = route("urn:norbera:all:add_meeting:exhibitor_id:3001");
        String t = texts(meeting);
        assertTrue(t, t.contains("[Northwind Labs]") && t.contains("[Booth 1]") && t.contains("[Monday, Dec 14]"));

        // The button is found by its exact text, not by a tag.
        viewWithText(meeting, "Done").performClick();
        assertTrue(meeting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(meeting).getResultCode());
        Intent result = shadowOf(meeting).getResultIntent();
        assertEquals("2026-12-14", result.getStringExtra("date"));
        assertEquals("Northwind Labs", result.getStringExtra("meetingtitle"));
        assertEquals("Booth 1", result.getStringExtra("location"));
        // Only the first five characters are compared, so "09:00" and "09:00:00" both pass.
        assertEquals("09:00", result.getStringExtra("start").substring(0, 5));
        assertEquals("10:00", result.getStringExtra("stop").substring(0, 5));
    }

    @Test
    public void slidesOfAnOpfShowOneByOne() throws Exception
    {
        main();
        String url = "http://127.0.0.1:8765/doc/clients/sampleorg/sampleevent/media/android_apps.xpub";
        // storeXpub lays out the package in the library folder for this URL, as a finished
        // download would, before the slides screen opens.
        storeXpub(url);

        Activity slides = route("urn:norbera:all:media:id:4009");
        assertEquals(SlidesActivity.class, slides.getClass());
        String t = texts(slides);
        assertTrue(t, t.contains("[Building Android Apps]") && t.contains("[1 / 2]"));
        viewWithTag(slides, "slides:next").performClick();
        assertTrue(texts(slides).contains("[2 / 2]"));
        viewWithTag(slides, "slides:next").performClick();
        // A second "next" on the last slide leaves the counter at 2 / 2.
        assertTrue(texts(slides).contains("[2 / 2]"));

        // the OPF rules: chapters follow the spine; without a spine the jpeg items; not a package
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ParseOpf opf = new ParseOpf();
        // With a spine, the chapters follow its two itemrefs.
        assertTrue(opf.Parse(write(dir, "spine.opf", opf(true))));
        assertEquals(2, opf.GetNumChapters());
        // GetJpgFile takes a zero-based index, so 1 is the second slide's image.
        assertEquals("images/s2.jpg", opf.GetOpfData().GetJpgFile(1));
        assertTrue(opf.Parse(write(dir, "nospine.opf", opf(false))));
        // Without a spine the count still comes out at 2, matching the two jpeg items in the
        // manifest.
        assertEquals(2, opf.GetNumChapters());
        // XML whose root is not an OPF package is rejected, as is a missing file below.
        assertFalse(opf.Parse(write(dir, "other.xml", "<html><title>x</title></html>")));
        assertFalse(opf.Parse(new File(dir, "missing.opf").getPath()));
    }

    @Test
    public void journalListsIssuesAndAnIssueItsArticles() throws Exception
    {
        main();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getManifest().getDatabase().GetFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Two issues with start times in November and December 2026, each with a metadata entry
        // ("Research", "Reviews") in the index table.
        db.execSQL("INSERT INTO mediaext (mediaid, name, starttime, mediatype, mediaicon, position, active) VALUES "
                + "('j1', 'Apps at Events', '2026-11-02', 'int/html', 'issue11', 20, 'true'),"
                + "('j2', 'Offline First', '2026-12-01', 'int/html', 'issue12', 21, 'true')");
        db.execSQL("INSERT INTO mediaext_metadata1_index VALUES ('j1', 'Research'), ('j2', 'Reviews')");
        db.close();

        Activity journal = route("urn:norbera:all:journal::");
        String t = texts(journal);
        // Issues are listed under month headings derived from their start times.
        assertTrue(t, t.contains("[December 2026]") && t.contains("[November 2026]"));

        clickRow(journal, "November 2026");
        Intent issue = shadowOf(journal).getNextStartedActivity();
        assertEquals(com.norbera.common.Journal.IssueActivity.class.getName(), issue.getComponent().getClassName());
        // The issue screen must show only the November article and its metadata, not the December
        // one.
        Activity articles = open(issue);
        t = texts(articles);
        assertTrue(t, t.contains("Apps at Events") && t.contains("Research"));
        assertFalse(t.contains("Offline First"));
    }

    @Test
    public void unitTestScreenRunsItsChecks() throws Exception
    {
        // LaunchURN starts the screen from the main activity, so the intent is taken from main's
        // started activities.
        NorbeRaLaunchFactory.LaunchURN(main(), "urn:norbera:all:unittest::");
        Intent intent = shadowOf(main()).getNextStartedActivity();
        assertEquals(UnitTestActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = open(intent);
        // Before a run, each check's row shows "Tap to run".
        assertTrue(texts(screen).contains("[URN parsing] [Tap to run]"));

        // Run All replaces every "Tap to run" with a result that begins with PASS for these
        // checks.
        viewWithText(screen, "Run All").performClick();
        idle();
        String t = texts(screen);
        assertTrue(t, t.contains("[Event tables] [PASS"));
        assertTrue(t, t.contains("[URN parsing] [PASS"));
        assertFalse(t.contains("Tap to run"));
    }

    @Test
    public void moreTabListsTheTabsBeyondTheBar() throws Exception
    {
        // the intent MainTabsActivity gives its last tab when the layout has more rows than tabs
        Intent tab = new Intent(main(), com.norbera.common.Activity.MoreActivity.class);
        // root and a tab index of maxTabs - 1 mark this as the last bar tab, as MainTabsActivity
        // would start it.
        tab.putExtra("root", true);
        tab.putExtra(MainTabsActivity.TAB_IDX, MainTabsActivity.maxTabs - 1);
        Activity more = open(tab);
        String t = texts(more);
        // The list must hold the entries beyond the bar, such as Media and Search, but not Agenda.
        assertTrue(t, t.contains("[Media]") && t.contains("[Search]"));
        assertFalse(t.contains("[Agenda]"));

        clickRow(more, "Search");
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(com.norbera.common.Activity.SearchListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void overlayClosesOnATapAndURNActivityLaunchesItsURN() throws Exception
    {
        // The overlay URN names its image as "image=ol_map".
        NorbeRaLaunchFactory.LaunchURN(main(), "urn:norbera:all:overlay:transparent:image=ol_map");
        Intent intent = shadowOf(main()).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), intent.getComponent().getClassName());
        Activity overlay = open(intent);
        assertFalse(overlay.isFinishing());
        // A tap anywhere on the overlay layout finishes it.
        overlay.findViewById(R.id.overlay_layout).performClick();
        assertTrue(overlay.isFinishing());

        // URNActivity takes its URN from the "urn" extra, starts the matching screen and finishes
        // itself.
        Intent urn = new Intent(main(), URNActivity.class);
        urn.putExtra("urn", "urn:norbera:all:agenda:id:1002");
        Activity launcher = open(urn);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void trackListOpensTheSessionsOfATrack() throws Exception
    {
        Activity tracks = route("urn:norbera:all:agenda:track:");
        assertEquals(AgendaCategoriesActivity.class, tracks.getClass());
        // "All" comes first, followed by the tracks in order.
        assertTrue(texts(tracks), texts(tracks).contains("[All] [Keynotes] [Development] [Design]"));
        clickRow(tracks, "Keynotes");
        Intent next = shadowOf(tracks).getNextStartedActivity();
        assertNotNull(next);
        Activity list = open(next);
        String t = texts(list);
        assertTrue(t, t.contains("Opening Keynote"));
        // Choosing Keynotes must filter out sessions of other tracks.
        assertFalse(t.contains("Building Android Apps"));
    }

    @Test
    public void networkListsTheEventsPeople() throws Exception
    {
        main();
        // The user-profile database path is built from its file name alone.
        String path = new NorbeRaDatabase(null, "userprofile.db", false).GetFilePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The row is tied to the current event id, so the network screen of this event finds it.
        db.execSQL("INSERT INTO user (confid, userid, first, last, image, name, state) VALUES (?, 'u1', 'Ann', 'Lee', '', 'Ann Lee', '1')",
                new Object[] { App.data().getCurrentConfid() });
        db.close();

        Activity network = route("urn:norbera:all:network::");
        assertEquals(NetworkActivity.class, network.getClass());

        assertTrue(texts(network), texts(network).contains("Ann Lee"));
    }

    @Test
    public void detailWebPageShowsTheItem() throws Exception
    {
        // An item URN gives a detail page showing the item's title.
        Activity detail = open(NorbeRaLaunchFactory.CreateDetailWebIntent(main(), "urn:norbera:all:agenda:id:1001", new Bundle()));
        assertFalse(detail.isFinishing());
        assertTrue(texts(detail), texts(detail).contains("[Opening Keynote]"));

        // A URN without an id opens a page that finishes at once.
        Activity none = open(NorbeRaLaunchFactory.CreateDetailWebIntent(main(), "urn:norbera:all:agenda::", new Bundle()));
        assertTrue(none.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    private MainTabsActivity main() throws Exception
    {
        // Launched on first use and then reused for the rest of the test.
        if (main == null)
            main = StartTest.launch(MainTabsActivity.class);
        return main;
    }

    private Activity route(String urn) throws Exception
    {
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main(), urn, null);
        // A URN that no route handles fails here, with the URN as the message.
        assertNotNull(urn, intent);
        return open(intent);
    }

    private static Activity open(Intent intent) throws Exception
    {
        // The activity class comes from the intent's component, so any routed screen can be built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle()
    {
        // Advances the main looper's virtual clock by 300 ms, running every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** An xpub of two slides stored as downloaded: its OPF and the slide images. */
    private static void storeXpub(String url) throws Exception
    {
        // The library object gives the folder and index path for this URL.
        DownloadLibraryXpub lib = new DownloadLibraryXpub(url, false, null);
        File dir = new File(lib.GetDir());
        new File(dir, "images").mkdirs();
        // The package's OPF is written with a spine, so the slides follow c1 and c2.
        write(dir, "default.opf", opf(true));
        // Each index line is tab-separated: the remote URL under OEBPS, the local relative path,
        // then the fields 1, 0 and 0 as written.
        StringBuilder index = new StringBuilder(url + "/OEBPS/default.opf\tdefault.opf\t1\t0\t0\n");
        for (String name : new String[] { "s1", "s2" })
        {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "images/" + name + ".jpg")))
            {
                // Real 8 × 6 JPEG data at quality 80, so the slide images decode.
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            index.append(url).append("/OEBPS/images/").append(name).append(".jpg\timages/").append(name).append(".jpg\t1\t0\t0\n");
        }
        // write takes a folder and a name, so the index path is split into its parent and file
        // name.
        write(new File(lib.GetIndexPath()).getParentFile(), new File(lib.GetIndexPath()).getName(), index.toString());
    }

    /**
     * The manifest holds two xhtml chapters and two jpeg images; a spine referencing c1 and c2 is
     * added only when spine is true.
     */
    private static String opf(boolean spine)
    {
        return "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\"><metadata>"
                + "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Building Android Apps</dc:title></metadata><manifest>"
                + "<item id=\"c1\" href=\"text/s1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/s2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"i1\" href=\"images/s1.jpg\" media-type=\"image/jpeg\"/>"
                + "<item id=\"i2\" href=\"images/s2.jpg\" media-type=\"image/jpeg\"/></manifest>"
                + (spine ? "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>" : "") + "</package>";
    }

    private static String write(File dir, String name, String text) throws Exception
    {
        // Missing folders are created, and an existing file is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f))
        {
            w.write(text);
        }
        return f.getPath();
    }

    static String texts(Activity activity)
    {
        // Idles first, so UI updates that are still pending show up in the text.
        idle();
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder texts)
    {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only TextViews with text are added, so empty labels and empty EditTexts give nothing.
        // Hall A followed by Room 101 yields " [Hall A] [Room 101]".
        if (view instanceof TextView && !(view instanceof EditText && ((TextView) view).getText().length() == 0)
                && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        // Children are visited in index order, depth first, so the output follows the on-screen
        // tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static View find(Activity activity, Class<?> type)
    {
        View v = find(activity.getWindow().getDecorView(), type, null, null);
        // The assertion message names the class that was not found.
        assertNotNull(type.getSimpleName(), v);
        return v;
    }

    private static View viewWithTag(Activity activity, Object tag)
    {
        // Tags are compared with equals, so any tag object can be matched.
        View v = find(activity.getWindow().getDecorView(), null, tag, null);
        assertNotNull(String.valueOf(tag), v);
        return v;
    }

    private static View viewWithText(Activity activity, String text)
    {
        // The text must match exactly: "Done" does not match "Done!".
        View v = find(activity.getWindow().getDecorView(), null, null, text);
        assertNotNull(text, v);
        return v;
    }

    private static View find(View view, Class<?> type, Object tag, String text)
    {
        // A null criterion is ignored. The view itself is tested before its children, so the first
        // match in depth-first order wins.
        if ((type != null && type.isInstance(view)) || (tag != null && tag.equals(view.getTag()))
                || (text != null && view instanceof TextView && text.contentEquals(((TextView) view).getText())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), type, tag, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the list row that shows the text. */
    private static void clickRow(Activity activity, String text)
    {
        View v = viewWithText(activity, text);
        // Climbs from the matched text up to the child whose parent is the AdapterView; that child
        // is the row.
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        // The row's position and item id are what a real tap would pass.
        int pos = list.getPositionForView(v);
        // performItemClick returns true only when an item click listener handled the tap.
        assertTrue(list.performItemClick(v, pos, list.getItemIdAtPosition(pos)));
        // Idling lets any work the tap posted run before the caller checks started activities.
        idle();
    }
}
