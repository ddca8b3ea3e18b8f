/*
 * Robolectric tests that drive the app's share, emailed-notes and calendar-export features through
 * NorbeRaLaunchFactory URNs and adapter or click handlers, then read the intents the activities
 * start back through their shadows. Each test first launches MainTabsActivity through
 * StartTest.launch, and later steps read and change the user profile and tables reached through
 * App.data(). Activities are built by hand from the intents the launch calls produce, and the main
 * looper is idled before results are checked, so that posted work has run. The schedule helper
 * reads the profile's scheduled agenda ids, sorted, so they can be compared as strings such as
 * "[1001, 1003]".
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Adapter.SessionDetailAdapter;
import com.norbera.common.Table.AgendaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Share and export: the session's share button (the ACTION_SEND text), the share screen's
 * Twitter row, the emailed notes, and the calendar (iCal) export read back into the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest
{
    @Test
    public void shareButtonOfASessionSendsItsLinkAndTitle() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        Activity detail = openSession(main, "1002");
        // The adapter comes from the first ExpandableListView found in the detail window; find
        // returns null when there is none, so this cast and call assume the detail screen holds
        // such a list.
        SessionDetailAdapter adapter = (SessionDetailAdapter) find(detail.getWindow().getDecorView(),
                ExpandableListView.class).getExpandableListAdapter();

        adapter.onHandoutButtonClick("share", 0, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the checks on type,
        // subject and text are made on the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Building Android Apps", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the app-info link with page, project and id as query values, followed
        // by a space and the event hashtag.
        assertEquals("http://127.0.0.1:8765/appinfo.php?page=Session&project=sampleevent&id=1002 #SampleEvent26",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // sharing the app sends the link of the app's page, with no subject
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:share:app:"));
        Intent app = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals(null, app.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1:8765/appinfo.php?page=App&project=sampleevent&id= #SampleEvent26",
                app.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareScreenEmailRowPostsTheSessionToTheFavoritesPage() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // CreateIntent only builds the intent; the test checks its target class, then runs
        // ShareActivity itself through resume with that same intent.
        Intent open = NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:share:session:1002", null);
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open)
                .create().start().postCreate(null).resume().get();
        idle();

        // The email row is pressed with a detached view carrying the "email" tag.
        share.onClick(tagged("email"));
        Intent web = shadowOf(share).getNextStartedActivity();
        assertNotNull(web);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        String urn = web.getStringExtra("url");
        ArrayList<String> parts = new ArrayList<String>();
        // ParseURN must accept the url extra as an html/post URN, and it fills parts with the
        // URN's values.
        assertTrue(urn, com.norbera.common.Utils.EPUtility.ParseURN(urn, "html", "post", parts));
        // The values are joined with spaces and URL-decoded, so the page URL, title and JSON body
        // can be searched as plain text.
        String all = java.net.URLDecoder.decode(String.join(" ", parts).replace("%3A", ":").replace("%3D", "="), "UTF-8");
        assertTrue(all, all.contains("web/page.php?page=favorites&project=sampleevent"));
        assertTrue(all, all.contains("Sample Event | Building Android Apps"));
        assertTrue(all, all.contains("{\"agenda\":{\"1002\":{\"current\":\"1002\"}}}"));
        // After handing the post to WebActivity, the share screen is finishing.
        assertTrue(share.isFinishing());

        // a media item: its table heads the JSON too
        ShareActivity media = Robolectric.buildActivity(ShareActivity.class,
                NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:share:media:4001", null))
                .create().start().postCreate(null).resume().get();
        idle();
        media.onClick(tagged("email"));
        urn = shadowOf(media).getNextStartedActivity().getStringExtra("url");
        // The same parts list is passed to ParseURN again for the media share.
        assertTrue(urn, com.norbera.common.Utils.EPUtility.ParseURN(urn, "html", "post", parts));
        all = java.net.URLDecoder.decode(String.join(" ", parts).replace("%3A", ":").replace("%3D", "="), "UTF-8");
        assertTrue(all, all.contains("{\"media\":{\"4001\":{\"current\":\"4001\"}}}"));
    }

    @Test
    public void shareScreenTwitterRowHandsEachSessionsLinkToTheTweetComposer() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // the short-link host is kept out of reach, as with no network: the full link is tweeted
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try
        {
            // Two ids show that the tweeted link carries each session's own id.
            for (String id : new String[] { "1002", "1004" })
            {
                ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                        NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:share:session:" + id, null))
                        .create().start().postCreate(null).resume().get();
                // the first row, "Twitter"
                ((ViewGroup) share.DefinesListViewItemView(null, null, 0)).getChildAt(0).performClick();
                // The composer intent is not started at once, so the test polls for it instead of
                // relying on a fixed idle.
                ServerJobsTest.await(() -> shadowOf(share).peekNextStartedActivity() != null, "tweet composer");
                Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertEquals("http://127.0.0.1:8765/appinfo.php?page=Session&project=sampleevent&id=" + id + " #SampleEvent26",
                        send.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        finally
        {
            // Both proxy properties are cleared even when an assertion fails, so later code in the
            // same JVM is not sent to the unreachable proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void emailedNotesHoldTheNotesWrittenAsPlainText() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // the user writes a note on a session and stars it
        NorbeRaLaunchFactory.LaunchNotesActivity(main, "agenda", "note", "1001");
        NotesViewActivity notes = Robolectric.buildActivity(NotesViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The note mixes markup and a newline, to show that the mail keeps both as typed.
        find(notes.getWindow().getDecorView(), EditText.class).setText("Ask about <b>tags</b>\nand slides");
        View done = notes.getWindow().getDecorView().findViewWithTag("note:done");
        // If the layout has no view tagged "note:done", a detached view made by tagged with that
        // tag is passed to onClick.
        notes.onClick(done != null ? done : tagged("note:done"));
        UserProfileHelper.itemAdd(main, "agenda", "like", "1001");
        // a note on a speaker and a starred PDF
        App.data().getUserProfile().Add("speakers", "note", "2001", "0", "store", "Follow up on the roadmap");
        App.data().getUserProfile().Add("agenda", "note", "1002", "0", "store", "Bring a laptop");
        UserProfileHelper.itemAdd(main, "media", "like", "4001");

        // The URN has empty type and id segments.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:emailnotes::"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EmailNotesActivity.class.getName(), open.getComponent().getClassName());
        EmailNotesActivity mail = Robolectric.buildActivity(EmailNotesActivity.class, open).setup().get();
        idle();
        // The mail screen starts the chooser on its own during setup and idling, with no click.
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Opening Keynote"));
        // the note arrives as the text typed, markup shown literally
        assertTrue(text, text.contains("Ask about <b>tags</b>"));
        assertTrue(text, text.contains("and slides"));
        assertTrue(text, text.contains("\u2605"));
        // the session lists its speaker; the speaker comes with her note and address
        int session = text.indexOf("Opening Keynote");
        // Searching from the title's position shows that the speaker's name comes after the
        // session, not only somewhere in the mail.
        assertTrue(text, text.indexOf("Maria", session) > session);
        assertTrue(text, text.contains("Follow up on the roadmap"));
        assertTrue(text, text.contains("maria.lopez@example.com"));
        // the starred PDF, with its star
        assertTrue(text, text.contains("Event Guide \u2605"));
        // the mail opens with the report title; each session and each note line keeps its own line
        assertTrue(text, text.trim().startsWith("Sample Event Notes"));
        List<String> lines = new ArrayList<String>();
        // Each line is trimmed, so indentation does not matter, but a note line must still stand
        // alone on its own line.
        for (String line : text.split("\n"))
            lines.add(line.trim());
        assertTrue(text, lines.contains("Ask about <b>tags</b>") && lines.contains("and slides"));
        assertTrue(text, lines.contains("Building Android Apps") && lines.contains("Bring a laptop"));
        // a session without a note or star is not in the mail
        assertFalse(text, text.contains("Design Systems in Practice"));
    }

    @Test
    public void exportedCalendarReadsBackToTheSameSessions() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // A single add_sched URN with two ids adds both sessions.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:add_sched:1001:1003"));
        List<String> scheduled = schedule();
        assertEquals("[1001, 1003]", scheduled.toString());

        UserProfile up = App.data().getUserProfile();
        AgendaTable agenda = (AgendaTable) App.data().getTable("agenda");
        iCal ical = new iCal();
        // The same schedule is exported twice, once with the last flag false and once with it
        // true; only the true export is checked for SUMMARY and LOCATION.
        String plain = ical.CreateICS_FromSchedule(up, agenda, "user1", "sampleorg", "sampleevent", false);
        String full = ical.CreateICS_FromSchedule(up, agenda, "user1", "sampleorg", "sampleevent", true);
        assertTrue(plain.startsWith("BEGIN:VCALENDAR") && plain.endsWith("END:VCALENDAR"));
        // ValidICS gives 2 for both exports, the same as the two scheduled sessions.
        assertEquals(2, ical.ValidICS(plain));
        assertEquals(2, ical.ValidICS(full));
        assertTrue(full, full.contains("SUMMARY:Opening Keynote"));
        assertTrue(full, full.contains("LOCATION:Hall A"));
        // 09:00-10:00 in the event's zone (America/Chicago) is 15:00-16:00 UTC
        assertTrue(full, full.contains("DTSTART:20261214T150000Z\nDTEND:20261214T160000Z"));

        // the schedule is emptied, then the exported file arrives from the calendar server
        up.Remove("agenda", "schedule", "1001");
        up.Remove("agenda", "schedule", "1003");
        assertTrue(schedule().isEmpty());
        // A one-element array lets the anonymous handler store the isOk result where the test can
        // read it after idling.
        final boolean[] updated = new boolean[1];
        IcsManager ics = new IcsManager(new IcsManager.IcsManagerHandler()
        {
            public void IcsManagerUpdated(boolean isOk)
            {
                updated[0] = isOk;
            }
        }, false);
        Map<String, List<String>> received = new HashMap<String, List<String>>();
        // The calendar text is passed under "connData" in a reply map, as HttpPostFileReceived
        // would get it.
        received.put("connData", Collections.singletonList(full));
        ics.HttpPostFileReceived(received);
        // Idling lets the import finish and run the handler before updated[0] is checked.
        idle();
        assertTrue(updated[0]);
        // The import restores exactly [1001, 1003], the schedule recorded before both were
        // removed.
        assertEquals(scheduled, schedule());

        // a reply that is not a calendar changes nothing
        up.Remove("agenda", "schedule", "1003");
        // A valid calendar preceded by an HTML login page is rejected, and 1003 is not put back.
        assertFalse(ics.ReadICS("<html>Invalid login</html>" + plain));
        assertEquals("[1001]", schedule().toString());

        // in slave mode the server's file replaces the schedule: sessions not in it are removed
        reloadDefinesWith("EP_ICS_MODE", "Slave");
        // Before the slave import the schedule is [1001, 1002]; reading a file that holds only
        // 1003 leaves [1003], so both sessions missing from the file are removed.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:add_sched:1002"));
        // The entry gives only the organisation, session id, event and user; every other field is
        // an empty string.
        String only1003 = ical.WriteICS_Header("2", "sampleorg")
                + ical.WriteICS_Entry("sampleorg", "1003", "sampleevent", "user1", "", "", "", "", "", "", "", "")
                + ical.WriteICS_Footer();
        assertTrue(ics.ReadICS(only1003));
        assertEquals("[1003]", schedule().toString());
    }

    /** Reloads the event's defines (data/defines_0.xml) with one define added. */
    private static void reloadDefinesWith(String name, String value) throws Exception
    {
        String xml;
        try (java.io.InputStream in = App.getAppContext().getAssets().open("data/defines_0.xml"))
        {
            xml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // The define is placed just before the closing tag; for EP_ICS_MODE/Slave this inserts
        // <define name="EP_ICS_MODE" value="Slave"/>.
        xml = xml.replace("</defines>", "<define name=\"" + name + "\" value=\"" + value + "\"/>\n</defines>");
        // The edited XML is parsed again into the manifest's defines, and the parse must report
        // success.
        assertTrue(App.getManifest().getDefinesXml().parseXmlFile(
                new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)), true));
    }

    // --- helpers ---

    private static void idle()
    {
        // Moving the paused main looper's clock forward 300 ms runs every task posted or delayed
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static List<String> schedule()
    {
        ArrayList<String> ids = new ArrayList<String>();
        App.data().getUserProfile().GetFieldArrayFromType("agenda", "schedule", ids);
        // Sorting removes the profile's storage order from the comparisons with strings such as
        // "[1001, 1003]".
        Collections.sort(ids);
        return ids;
    }

    /** Opens a session through its URN; the detail list is built, not laid out. */
    private static Activity openSession(Activity from, String id) throws Exception
    {
        // The detail screen class is taken from the started intent's component, so whatever
        // activity the agenda URN resolves to is built.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(from, "urn:norbera:all:agenda:id:" + id));
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create().start().postCreate(null).resume().get();
        idle();
        return detail;
    }

    private static View tagged(String tag)
    {
        // The view is made on the application context and never attached; it only carries a tag
        // for click handlers that read it.
        View v = new View(org.robolectric.RuntimeEnvironment.getApplication());
        v.setTag(tag);
        return v;
    }

    /**
     * Depth-first and pre-order, so the root itself is checked first and the first match in child
     * order wins; returns null when no view matches.
     */
    private static <V extends View> V find(View v, Class<V> cls)
    {
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }
}
