/*
 * Robolectric tests of the media features. They cover the media list and what each kind of row
 * opens, media URNs that filter the list or open one item, the PDF screen for a file already
 * downloaded and for a failed download, the like, note and share buttons of an internal HTML page,
 * and the ad shown in a session's detail list. Most tests launch a URN from the main screen, catch
 * the started intent, build that activity, and read its rows by building child views straight from
 * the list's adapter. Rows are found by their title text view, and ad rows, which have no title,
 * are matched by view class name instead. The started intents are then checked for action, target
 * class and extras.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.MediaListActivity;
import com.norbera.common.Adapter.MediaAdapter;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.XmlData.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Media: the media list with the sample event's items of each type, what a row click
 * opens (internal HTML page, PDF download then viewer, external page, YouTube), and the ads of
 * data/ad.xml in the session detail list.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
    /**
     * URL of the sample event guide. The media list's PDF row and the media id 4001 both resolve
     * to it, and the download-library test keys its item by it.
     */
    private static final String PDF_URL = "http://127.0.0.1:8765/doc/clients/sampleorg/sampleevent/media/event_guide.pdf";

    @Test
    public void mediaListShowsTheShownTypesAndEachRowOpensItsViewer() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        MediaListActivity list = openNext(main, "urn:norbera:all:media::", MediaListActivity.class);
        ExpandableListView lv = find(list.getWindow().getDecorView(), ExpandableListView.class);
        assertNotNull(lv);

        // Titles are read from every row the adapter builds, across all groups.
        List<String> titles = rowTitles(lv);
        assertTrue(titles.toString(), titles.contains("Event Guide"));
        assertTrue(titles.contains("Welcome Video"));
        assertTrue(titles.contains("Event Website"));
        assertTrue(titles.contains("Venue Directions"));
        assertTrue(titles.contains("Code of Conduct"));
        assertTrue(titles.contains("Slides: Building Android Apps"));
        // "video" and "cache/html" are not among the types the unfiltered list shows
        assertFalse(titles.contains("Keynote Recording"));
        assertFalse(titles.contains("Wi-Fi and Services"));

        // YouTube and external pages go to the outside viewer with their own URL
        Intent yt = clickRow(list, lv, "Welcome Video");
        assertEquals(Intent.ACTION_VIEW, yt.getAction());
        assertEquals("https://www.youtube.com/watch?v=SAMPLEVIDEO", yt.getDataString());
        Intent ext = clickRow(list, lv, "Venue Directions");
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("http://127.0.0.1:8765/doc/clients/sampleorg/sampleevent/directions.html", ext.getDataString());
        // the sponsor's ad row opens its link as from a session's detail
        Intent ad = clickRow(list, lv, "MediaAdItemView");
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("https://example.com/northwind", ad.getDataString());
        // a page on the event's own domain stays in the app
        Intent web = clickRow(list, lv, "Event Website");
        assertEquals(EPWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/doc/clients/sampleorg/sampleevent/index.html", web.getStringExtra("url"));
        // the PDF goes to the download-then-open screen with its URL and media id
        Intent pdf = clickRow(list, lv, "Event Guide");
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(PDF_URL, pdf.getStringExtra("url"));
        assertEquals("4001", pdf.getStringExtra("uid"));
        // opening an item records it as viewed
        assertTrue(App.data().getUserProfile().ItemExists("media", "viewed", "4001"));
    }

    @Test
    public void intHtmlItemShowsItsPageFromTheMediaTable() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        MediaListActivity list = openNext(main, "urn:norbera:all:media::", MediaListActivity.class);
        ExpandableListView lv = find(list.getWindow().getDecorView(), ExpandableListView.class);
        // An internal HTML item opens IntHtmlViewActivity with only its id, and the page text is
        // taken from the media table.
        Intent page = clickRow(list, lv, "Code of Conduct");
        assertEquals(IntHtmlViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("4006", page.getStringExtra("uid"));

        IntHtmlViewActivity html = Robolectric.buildActivity(IntHtmlViewActivity.class, page).setup().get();
        idle();
        StringBuilder loaded = new StringBuilder();
        // The activity may hold several WebViews, so the data of every one that loaded content is
        // gathered before the check.
        for (WebView wv : findAll(html.getWindow().getDecorView(), WebView.class))
        {
            if (shadowOf(wv).getLastLoadDataWithBaseURL() != null)
                loaded.append(shadowOf(wv).getLastLoadDataWithBaseURL().data);
        }
        assertTrue(loaded.toString(), loaded.toString().contains("Be kind and respectful to everyone at the event."));

        // the page's handout buttons: like, note, share
        assertEquals(1, html.onHandoutButtonClick("like", 0, 0));
        assertTrue(App.data().getUserProfile().ItemExists("media", "like", "4006"));
        // "notes" opens the notes screen for the media table and this item's id.
        html.onHandoutButtonClick("notes", 0, 0);
        Intent note = shadowOf(html).getNextStartedActivity();
        assertEquals(NotesViewActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("media", note.getStringExtra("table"));
        assertEquals("4006", note.getStringExtra("uid"));
        html.onHandoutButtonClick("share", 0, 0);
        // "share" starts a chooser, and the wrapped ACTION_SEND intent is taken from its
        // EXTRA_INTENT. The shared text begins with the app's info page link for this item.
        Intent send = shadowOf(html).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Code of Conduct", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:8765/appinfo.php?page=IntHtml&project=sampleevent&id=4006"));

        // back in the list the liked row shows its star, the others do not
        assertEquals(View.VISIBLE, row(lv, "Code of Conduct").findViewById(com.norbera.common.View.EPBaseItemView.STAR_IV_ID).getVisibility());
        assertEquals(View.INVISIBLE, row(lv, "Event Guide").findViewById(com.norbera.common.View.EPBaseItemView.STAR_IV_ID).getVisibility());
    }

    private static View row(ExpandableListView lv, String rowTitle)
    {
        // Builds each child view fresh, with no view to reuse, so the row reflects the data as it
        // is now. A missing title fails the test.
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
            {
                View v = a.getChildView(g, c, false, null, lv);
                if (title(v).equals(rowTitle))
                    return v;
            }
        throw new AssertionError("no row " + rowTitle);
    }

    @Test
    public void mediaUrnsFilterTheListOrOpenOneItem() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // a type URN lists only that type
        MediaListActivity pdfs = openNext(main, "urn:norbera:all:media:type:pdf", MediaListActivity.class);
        List<String> titles = rowTitles(find(pdfs.getWindow().getDecorView(), ExpandableListView.class));
        assertEquals("[Event Guide]", titles.toString());

        // several ids list those items
        MediaListActivity two = openNext(main, "urn:norbera:all:media:id:4002:4005", MediaListActivity.class);
        titles = rowTitles(find(two.getWindow().getDecorView(), ExpandableListView.class));
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Welcome Video") && titles.contains("Venue Directions"));

        // one id opens the item itself
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:media:id:4002"));
        Intent yt = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=SAMPLEVIDEO", yt.getDataString());
        // an unknown id opens nothing
        NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:media:id:9999");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void downloadedPdfOpensInTheViewerAndFailedDownloadCloses() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // the guide is already in the download library: the screen hands the file to a PDF viewer
        DownloadLibrary lib = App.data().getDownloadLibraryManager().getDownloadLibrary();
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(PDF_URL);
        lib.AddItemList(urls);
        DownloadLibraryItem item = lib.GetItem(PDF_URL);
        File file = new File(item.GetFilePath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Writes a minimal file with a PDF header and end marker so that the viewer intent has
            // a real file to point at.
            out.write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        }
        // bLocal marks the item as already present, so PdfActivity hands the file over instead of
        // downloading it.
        item.bLocal = true;

        NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:media:id:4001");
        Intent open = shadowOf(main).getNextStartedActivity();
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        idle();
        // With the file present, the PDF screen starts the viewer itself and then finishes.
        Intent viewer = shadowOf(pdf).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // the file is handed over through the app's file provider, readable by the viewer
        assertEquals("content", viewer.getData().getScheme());
        assertEquals(App.getAppContext().getPackageName() + ".fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(pdf.isFinishing());

        // a PDF whose download fails (nothing listens there) says so and closes
        int freePort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the download fails to connect.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0))
        {
            freePort = probe.getLocalPort();
        }
        String missing = "http://127.0.0.1:" + freePort + "/doc/missing.pdf";
        // A bare PDF URL is also a launchable URN and opens the PDF screen with that URL.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, missing));
        Intent open2 = shadowOf(main).getNextStartedActivity();
        assertEquals(missing, open2.getStringExtra("url"));
        PdfActivity failing = Robolectric.buildActivity(PdfActivity.class, open2).setup().get();
        // Waits up to 20 seconds of wall time, idling the looper between sleeps, for the failed
        // download to close the screen.
        long end = System.currentTimeMillis() + 20000;
        while (!failing.isFinishing() && System.currentTimeMillis() < end)
        {
            idle();
            Thread.sleep(50);
        }
        assertTrue(failing.isFinishing());
        // A failed download starts no viewer.
        assertNull(shadowOf(failing).getNextStartedActivity());
        // an unreachable host counts as a missing file: it is dropped from the library
        assertEquals("File Not Found", ShadowToast.getTextOfLatestToast());
        assertNull(lib.GetItem(missing));
    }

    @Test
    public void adFromAdXmlIsShownInTheSessionDetailListAndOpensItsLink() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // Parses the ad XML through a data object built with a null argument. The sample file has
        // one ad in group 0, and its first description trims to "[]".
        AdXml ads = AdData.GetAdXml(new AdData(null));
        assertNotNull(ads);
        assertEquals(1, ads.getNumSubItems(0));
        assertEquals("[]", ads.GetDescriptionFirst(0).trim());

        // Opening session 1001 from the main screen produces the detail intent.
        NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:id:1001");
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        // created and resumed; the rows are built through the list's adapter below
        Activity detail = Robolectric.buildActivity(
                Class.forName(detailIntent.getComponent().getClassName()).asSubclass(Activity.class), detailIntent)
                .create().start().postCreate(null).resume().get();
        idle();
        ExpandableListView lv = find(detail.getWindow().getDecorView(), ExpandableListView.class);
        assertNotNull(lv);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // group 0 is the ad row: built from ad1, counted as viewed
        View ad = adapter.getChildView(0, 0, false, null, lv);
        assertTrue(ad.getClass().getName(), ad instanceof ViewGroup);
        assertTrue(App.data().getUserProfile().ItemExists("ad", "viewed", "ad1"));

        // a tap on it opens the ad's link outside the app
        ((ExpandableListView.OnChildClickListener) adapter).onChildClick(lv, ad, 0, 0, 0);
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertNotNull(link);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8765/", link.getDataString());
        assertTrue(App.data().getUserProfile().ItemExists("ad", "clicked", "ad1"));
    }

    // --- helpers ---

    private static void idle()
    {
        // Advances 300 ms of fake looper time, which is enough for posted loads and row updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Launches the URN from the activity and builds the activity it starts. */
    private static <T extends Activity> T openNext(Activity from, String urn, Class<T> expected) throws Exception
    {
        // LaunchURN reports whether the URN was handled, and the next started intent must target
        // the expected class.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(from, urn));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(urn, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        // Ten rounds of looper idling and short real sleeps give list loading time to finish
        // before rows are read.
        for (int i = 0; i < 10; i++)
        {
            idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static List<String> rowTitles(ExpandableListView lv)
    {
        // Visits groups in order and each group's children in order, so titles follow the list's
        // display order.
        List<String> titles = new ArrayList<String>();
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                titles.add(title(a.getChildView(g, c, false, null, lv)));
        return titles;
    }

    private static String title(View row)
    {
        // Rows without this title view, such as ad rows, give an empty title instead of failing.
        TextView tv = row.findViewById(com.norbera.common.View.BaseMediaItemView.TITLE_TV_ID);
        return tv == null ? "" : tv.getText().toString();
    }

    /** Clicks the media row with this title (or view class) and returns the intent it started. */
    private static Intent clickRow(Activity list, ExpandableListView lv, String rowTitle)
    {
        // The adapter is cast to MediaAdapter to reach onChildClick, which this helper calls
        // directly.
        MediaAdapter a = (MediaAdapter) lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
            {
                View row = a.getChildView(g, c, false, null, lv);
                // Matching by simple class name as well lets rows without a title, such as
                // "MediaAdItemView", be clicked.
                if (title(row).equals(rowTitle) || row.getClass().getSimpleName().equals(rowTitle))
                {
                    a.onChildClick(lv, row, g, c, 0);
                    // The click must start an activity, and the first intent started from the list
                    // is returned.
                    Intent started = shadowOf(list).getNextStartedActivity();
                    assertNotNull(rowTitle, started);
                    return started;
                }
            }
        // Fails the test when no row matches.
        throw new AssertionError("no row " + rowTitle);
    }

    private static <V extends View> V find(View root, Class<V> cls)
    {
        // Returns the first view in depth-first order, which is the root itself when the root
        // matches.
        List<V> all = findAll(root, cls);
        return all.isEmpty() ? null : all.get(0);
    }

    static <V extends View> List<V> findAll(View root, Class<V> cls)
    {
        List<V> out = new ArrayList<V>();
        collect(root, cls, out);
        return out;
    }

    private static <V extends View> void collect(View v, Class<V> cls, List<V> out)
    {
        // Pre-order walk: a matching view is added before its descendants are searched, and
        // matches nested inside a match are still collected.
        if (cls.isInstance(v))
            out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
