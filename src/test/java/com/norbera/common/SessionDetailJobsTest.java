/*
 * Robolectric tests that open the session detail screen from its agenda URN and check what it
 * shows and what its rows and buttons do. openSession builds the intent with NorbeRaLaunchFactory,
 * checks that it targets SessionDetailActivity, sets the activity up and runs the main looper. The
 * tests then read the adapter's group and child views with allRows, tap child rows through the
 * adapter's onChildClick, and press buttons found by tag, content description or exact text. They
 * check the intents started, the toasts and dialogs shown, and the items stored in the user
 * profile. Helpers that act call idle afterwards, so posted work has run before the asserts.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SessionDayTimeListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.DataSources.SessionDetailDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The session detail: opened from its URN as a link, a tab or a row would open it, it shows the
 * session and its buttons act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailJobsTest
{
    @Test
    public void sessionOpenedFromItsUrnShowsTimePlaceSpeakersMediaAndDescription() throws Exception
    {
        // openSession already asserts that the URN resolves to SessionDetailActivity, so a failure
        // there points at routing rather than at what the screen shows.
        SessionDetailActivity detail = openSession(StartTest.launch(MainTabsActivity.class), "1001");

        // allRows puts each non-empty TextView text in brackets, so a bracketed check matches one
        // view's whole text. An unbracketed check can also match inside a longer text or inside
        // web page data.
        String shown = allRows(detail);
        assertTrue(shown, shown.contains("[Opening Keynote]"));
        assertTrue(shown, shown.contains("[Monday, Dec 14]"));
        assertTrue(shown, shown.contains("[9:00 AM-10:00 AM (CT)]"));
        assertTrue(shown, shown.contains("[Hall A]"));
        assertTrue(shown, shown.contains("Maria Lopez"));
        assertTrue(shown, shown.contains("Welcome Video"));
        assertTrue(shown, shown.contains("Welcome to the Sample Event and a look at what the next two days hold."));
        // a description template's token is filled from the session
        java.util.HashMap<String, String> codes = new java.util.HashMap<String, String>();
        // Key and value are the same token name. The test relies only on HashCodeReplace filling
        // from and to at matching indexes, with each from entry wrapped in ## marks.
        codes.put("EP_DATA_DESCRIPTION", "EP_DATA_DESCRIPTION");
        java.util.ArrayList<String> from = new java.util.ArrayList<String>(), to = new java.util.ArrayList<String>();
        assertTrue(detail.getExpListAdapter().HashCodeReplace(codes, from, to));
        // If the token is absent, indexOf returns -1 and get throws, so the test fails there
        // instead of passing quietly.
        assertTrue(to.toString(), to.get(from.indexOf("##EP_DATA_DESCRIPTION##")).startsWith("Welcome to the Sample Event"));

        // its speaker and media rows open the speaker and the video
        shadowOf(detail).clearNextStartedActivities();
        // group() turns the region into its group index, so child 0 is the first speaker row.
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read once
        // and in order.
        assertTrue(tapRow(detail, SessionDetailDataSource.Region.SpeakerRegion, 0));
        Intent speaker = shadowOf(detail).getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), speaker.getComponent().getClassName());
        assertEquals("2001", speaker.getStringExtra("tid"));
        assertTrue(tapRow(detail, SessionDetailDataSource.Region.MediaRegion, 0));
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=SAMPLEVIDEO", video.getDataString());

        // a session of another day shows its own date and room
        String other = allRows(openSession(detail, "1010"));
        // The three checks are joined with &&, so a failure reports the whole shown text as its
        // message.
        assertTrue(other, other.contains("[Tuesday, Dec 15]") && other.contains("[Room 101]") && other.contains("Daniel Weiss"));

        // "Building Android Apps" shows its two media and no blank row; the last one opens too
        SessionDetailActivity apps = openSession(detail, "1002");
        // An exact count of 2 proves that the media region has no extra blank child row.
        assertEquals(2, apps.getExpListAdapter().getChildrenCount(group(apps, SessionDetailDataSource.Region.MediaRegion)));
        // Child 1 is the last media row; tapping it must start PdfActivity.
        assertTrue(tapRow(apps, SessionDetailDataSource.Region.MediaRegion, 1));
        assertEquals(PdfActivity.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());

        // more than one id opens the agenda list of those sessions instead
        Intent several = NorbeRaLaunchFactory.CreateIntent(detail, "urn:norbera:all:agenda:id:1001:1002", null);
        assertEquals(SessionTabListActivity.class.getName(), several.getComponent().getClassName());
        // a link to a session that is not in the event data opens an empty detail, without a crash
        String missing = allRows(openSession(detail, "9999"));
        assertFalse(missing, missing.contains("Keynote"));
    }

    @Test
    public void starStoresTheSessionInMyScheduleAndTakesItOutAgain() throws Exception
    {
        // the alarm the star sets is NotificationsJobsTest's
        SessionDetailActivity detail = openSession(StartTest.launch(MainTabsActivity.class), "1012");

        // The first tap on the "schedule" tag adds the session, which the static check and the
        // profile item's "store" operation both confirm.
        click(detail, "schedule");
        assertTrue(SessionDetailActivity.ScheduleSessionExists("1012"));
        assertEquals("store", App.data().getUserProfile().GetItem("agenda", "schedule", "1012").GetOper());

        // A second tap on the same button removes it again.
        click(detail, "schedule");
        assertFalse(SessionDetailActivity.ScheduleSessionExists("1012"));
    }

    @Test
    public void noteMapDateShareAndCreditButtonsDoTheirAction() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        SessionDetailActivity detail = openSession(main, "1001");
        // Drops intents queued while the tabs and the detail started, so that each
        // getNextStartedActivity below returns the intent of the button just pressed.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // note: the notes screen of this session
        click(detail, "notes");
        Intent notes = shadowOf(detail).getNextStartedActivity();
        assertEquals(NotesViewActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("agenda", notes.getStringExtra("table"));
        assertEquals("1001", notes.getStringExtra("uid"));

        // map: the map view at the session's room
        clickDescribed(detail, "Map");
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapEPWeb2Activity.class.getName(), map.getComponent().getClassName());
        // The map URL is a mapview URN with the session's room appended as the agenda_location
        // value.
        assertEquals("urn:norbera:all:mapview:agenda_location:Hall A", map.getStringExtra("url"));

        // date: the agenda of the whole day (calendar)
        clickText(detail, "Monday, Dec 14");
        Intent day = shadowOf(detail).getNextStartedActivity();
        assertEquals(SessionDayTimeListActivity.class.getName(), day.getComponent().getClassName());
        // The day extra uses the year-month-day form, and tsi is midnight, so the list covers the
        // whole day.
        assertEquals("2026-12-14", day.getStringExtra("day"));
        assertEquals("00:00:00", day.getStringExtra("tsi"));

        // share: the share sheet with the session's title as subject
        detail.getExpListAdapter().onHandoutButtonClick("share", 0, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Opening Keynote", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("page=Session&project=sampleevent&id=1001"));

        // credit: claiming needs a logged-in user; nothing is stored without one
        detail.getExpListAdapter().onHandoutButtonClick("credit", 0, 0);
        // No user is logged in during this test, so the claim must store nothing and only show a
        // toast mentioning login.
        assertFalse(SessionDetailActivity.CreditSessionExists("1001"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("login"));

        // favourite (like) is stored, and a second tap takes it back
        clickDescribed(detail, "Favorite");
        // The favourite is stored as a "like" item of the agenda table for this session id.
        assertTrue(App.data().getUserProfile().ItemExists("agenda", "like", "1001"));
        clickDescribed(detail, "Favorite");
        assertFalse(App.data().getUserProfile().ItemExists("agenda", "like", "1001"));
    }

    @Test
    public void starAsksForTheCalendarLoginAfterTheDownloadMessageAndAgainAfterAFailedLogin() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // Turns on remote calendar download with a user name login. The download URL is a local
        // address, and the test expects the login to come back as failed.
        ContactsJobsTest.setDefines("EP_ICS_ENABLED", "Remote", "EP_ICS_LOGIN_TYPE", "Username",
                "EP_ICS_DOWNLOAD_URL", "http://127.0.0.1:9/ics/download.php");
        SessionDetailActivity detail = openSession(main, "1002");

        // The first tap only shows the download question as a toast; the second tap opens the
        // login dialog.
        click(detail, "schedule");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Would you like to download your schedule?"));
        click(detail, "schedule");
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login);
        assertTrue(login.isShowing());

        // The first two EditTexts in tree order are taken as the user name and the password.
        List<EditText> fields = MediaJobsTest.findAll(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jane");
        fields.get(1).setText("wrong");
        assertTrue(findTagged(login.getWindow().getDecorView(), "user:ok").performClick());
        // The user name is stored when OK is pressed, before any login result arrives.
        assertEquals("jane", App.data().getUsername("urn:norbera:udent:ics"));
        // Polls up to 50 times, 100 ms apart, until a new dialog replaces the login dialog.
        // Sleeping in real time gives work outside the main looper time to finish, and idle then
        // runs what it posted back.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == login; i++)
        {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Invalid login!", ShadowToast.getTextOfLatestToast());
        // The failed login must show a new dialog, so the user is asked again.
        assertTrue(ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing());
    }

    static SessionDetailActivity openSession(android.app.Activity from, String id)
    {
        // The null third argument passes no extra data; only the URN chooses the session.
        Intent intent = NorbeRaLaunchFactory.CreateIntent(from, "urn:norbera:all:agenda:id:" + id, null);
        assertNotNull(intent);
        assertEquals(SessionDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the rows are read.
        SessionDetailActivity detail = Robolectric.buildActivity(SessionDetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    private static void idle()
    {
        // Moves the paused main looper clock forward 500 ms and runs the tasks that fall due,
        // including delayed posts inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The texts (and web page contents) of every row of the detail list, shown or scrolled off. */
    private static String allRows(SessionDetailActivity detail)
    {
        // The list is used only as the parent for getGroupView and getChildView. The null
        // convertView makes the adapter build fresh views, including rows scrolled off screen.
        ExpandableListView list = find(detail.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = detail.getExpListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++)
        {
            texts(adapter.getGroupView(g, true, null, list), out);
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list), out);
        }
        idle();
        return out.toString();
    }

    /** Taps a row of the given region of the detail list. */
    private static boolean tapRow(SessionDetailActivity detail, SessionDetailDataSource.Region region, int child)
    {
        ExpandableListView list = find(detail.getWindow().getDecorView(), ExpandableListView.class);
        // Passes a null view and id 0; the return value is the adapter's handled flag.
        boolean launched = detail.getExpListAdapter().onChildClick(list, null, group(detail, region), child, 0);
        idle();
        return launched;
    }

    /**
     * Returns the first group whose region matches. An AssertionError naming the region fails the
     * test when the region is not shown.
     */
    private static int group(SessionDetailActivity detail, SessionDetailDataSource.Region region)
    {
        for (int g = 0; g < detail.getExpListAdapter().getGroupCount(); g++)
            if (detail.getDataSource().getRegion(g) == region)
                return g;
        throw new AssertionError("no " + region);
    }

    /**
     * Walks the tree depth first. WebView is itself a ViewGroup, so its children are walked after
     * its loaded data is appended without brackets.
     */
    private static void texts(View v, StringBuilder out)
    {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
            out.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static void click(SessionDetailActivity detail, String tag)
    {
        View button = findTagged(detail.getWindow().getDecorView(), tag);
        assertNotNull("no button " + tag, button);
        assertTrue(button.performClick());
        idle();
    }

    private static void clickDescribed(SessionDetailActivity detail, String description)
    {
        View button = findDescribed(detail.getWindow().getDecorView(), description);
        assertNotNull("no button " + description, button);
        assertTrue(button.performClick());
        idle();
    }

    private static void clickText(SessionDetailActivity detail, String text)
    {
        View label = findText(detail.getWindow().getDecorView(), text);
        assertNotNull("no " + text, label);
        assertTrue(label.performClick());
        idle();
    }

    private static View findTagged(View v, String tag)
    {
        // Requires a click listener, so a view with the same tag that cannot be clicked is skipped
        // and the search goes on depth first.
        if (tag.equals(v.getTag()) && v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View f = findTagged(((ViewGroup) v).getChildAt(i), tag);
                if (f != null)
                    return f;
            }
        return null;
    }

    static View findDescribed(View v, String description)
    {
        // A null description is compared as empty. contentEquals compares characters, since
        // getContentDescription returns a CharSequence that need not be a String.
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View f = findDescribed(((ViewGroup) v).getChildAt(i), description);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static View findText(View v, String text)
    {
        // Whole-text equality, so a label that merely contains the text does not match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type)
    {
        // The root itself is checked first, then its children depth first; the first view of the
        // type is returned.
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null)
                    return f;
            }
        return null;
    }
}
