/*
 * Robolectric tests of screens built from DefinesViews and of the user-state icons on list rows.
 * The first test opens the More tab, a speaker detail screen and a standalone title bar, then
 * checks the visible text, the tagged buttons and the intents those buttons start. The second test
 * stores a schedule entry, notes and a like in the user profile, then opens the agenda and speaker
 * lists and checks icon visibility row by row. The helpers build activities from intents and
 * expand list adapters so that every row is built, including rows that are off screen. They then
 * flatten each row into bracketed visible text for matching.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.MoreActivity;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.View.EPBaseItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The UI framework: a screen built from DefinesViews shows the title, rows and buttons it is
 * given, and the list rows show the user's star (schedule/like) and note on their item.
 */
@RunWith(RobolectricTestRunner.class)
public class DefinesViewsTest
{
    @Test
    public void definesScreensShowTheirTitleRowsAndButtons() throws Exception
    {
        // main serves as the context for the explicit and URN-built intents below, and for the
        // activities built from them.
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // the More tab (as the tab bar opens it): the layout items that do not fit on the tab bar,
        // each opening its screen
        Activity moreTab = open(new Intent(main, MoreActivity.class).putExtra("root", true)
                .putExtra(MainTabsActivity.TAB_IDX, MainTabsActivity.maxTabs - 1));
        // The More screen lists the layout items that did not fit on the tab bar.
        ListView more = find(moreTab.getWindow().getDecorView(), ListView.class);
        assertNotNull(more);
        String shown = texts(moreTab.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[More]"));
        // Exactly two overflow entries are expected, Media and then Search, in that order.
        assertEquals(2, more.getAdapter().getCount());
        assertTrue(texts(more.getAdapter().getView(0, null, more)).contains("[Media]"));
        assertTrue(texts(more.getAdapter().getView(1, null, more)).contains("[Search]"));
        // Pending started intents are cleared so that the next read returns only the one started
        // by the item click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        // The started intent is read from the application shadow rather than from the activity
        // shadow.
        Intent media = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(media);
        assertEquals("urn:norbera:all:media::", media.getStringExtra("url"));

        // a detail screen: its title bar, the rows of its list and its buttons
        Activity speaker = open(NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:speakers:id:2001", null));
        // CreateIntent resolves the speakers id URN to SpeakerDetailActivity, which open then
        // builds.
        assertEquals(SpeakerDetailActivity.class, speaker.getClass());

        shown = texts(speaker.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[Speakers]"));
        // The rows are all the list rows joined by newlines, so the name, title and session checks
        // match text anywhere in the list.
        String rows = rows(speaker);
        assertTrue(rows, rows.contains("Maria Lopez"));
        assertTrue(rows, rows.contains("Chief Technology Officer"));
        assertTrue(rows, rows.contains("Opening Keynote"));
        // the buttons row: the speaker's web site and a note on the speaker
        speaker.getWindow().getDecorView().findViewWithTag("url").performClick();
        // The button tagged "url" starts an intent whose URI carries the speaker's web site.
        Intent site = shadowOf(speaker).getNextStartedActivity();
        assertNotNull(site);
        assertTrue(site.toUri(0), site.toUri(0).contains("https://example.com/maria"));
        speaker.getWindow().getDecorView().findViewWithTag("notes").performClick();
        Intent note = shadowOf(speaker).getNextStartedActivity();
        assertEquals(NotesViewActivity.class.getName(), note.getComponent().getClassName());
        // The notes screen gets the table and item id as separate string extras.
        assertEquals("speakers", note.getStringExtra("table"));
        assertEquals("2001", note.getStringExtra("uid"));
        // the title bar's back button closes the screen
        View back = speaker.getWindow().getDecorView().findViewWithTag("HomeButton");
        // The back button is found by its "HomeButton" tag, and clicking it must finish the detail
        // screen.
        assertNotNull(back);
        back.performClick();
        assertTrue(speaker.isFinishing());

        // a title button set as an image and then as text shows the text
        DefinesTitleButtonHeaderView header = new DefinesTitleButtonHeaderView(speaker, false);
        // BuildView is called before any button is set, so bar is already the live view that the
        // later setters change.
        View bar = header.BuildView(speaker);
        header.SetButtonImg("delete", "sp_tb_donexml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
        header.SetButtonTxt("note:done", "Done", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
        // Both calls target BUTTON_RIGHT_1, and collect skips hidden views, so "[Done]" appears
        // only if the text is shown on the slot that the image was set on.
        assertTrue(texts(bar), texts(bar).contains("[Done]"));
    }

    @Test
    public void rowsShowTheStarAndNoteOfTheirItem() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // The schedule entry for session 1001 is expected to light the schedule icon on the
        // Opening Keynote row.
        SessionDetailActivity.ScheduleSessionAdd("1001");
        // The profile entries pass table, kind, id, "0", "store" and a value, and the note text is
        // the value. Below, the note on agenda item 1002 is expected on the Building Android Apps
        // row.
        App.data().getUserProfile().Add("agenda", "note", "1002", "0", "store", "Bring the laptop");
        // The like on speaker 2003 is expected to show as Priya Nair's star, and the note on 2004
        // as Tom Becker's note icon.
        App.data().getUserProfile().Add("speakers", "like", "2003", "0", "store", "2003");
        App.data().getUserProfile().Add("speakers", "note", "2004", "0", "store", "Ask about tools");

        // the whole agenda (agenda:schedule would list only the user's schedule)
        List<View> sessions = rowViews(open(NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:agenda:day:", null)));
        View keynote = row(sessions, "Opening Keynote");
        View android = row(sessions, "Building Android Apps");
        View design = row(sessions, "Design Systems in Practice");
        // Icons that are off are INVISIBLE rather than GONE, so they keep their place in the row
        // layout.
        assertEquals(View.VISIBLE, keynote.findViewById(R.id.icon_schedule).getVisibility());
        assertEquals(View.INVISIBLE, keynote.findViewById(R.id.icon_note).getVisibility());
        assertEquals(View.VISIBLE, android.findViewById(R.id.icon_note).getVisibility());
        assertEquals(View.INVISIBLE, android.findViewById(R.id.icon_schedule).getVisibility());
        assertEquals(View.INVISIBLE, design.findViewById(R.id.icon_schedule).getVisibility());
        assertEquals(View.INVISIBLE, design.findViewById(R.id.icon_note).getVisibility());

        List<View> speakers = rowViews(open(NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:speakers::", null)));
        View nair = row(speakers, "Priya Nair");
        View becker = row(speakers, "Tom Becker");
        View lopez = row(speakers, "Maria Lopez");
        // Speaker rows are EPBaseItemView and expose their icons through STAR_IV_ID and
        // NOTE_IV_ID, while agenda rows use the R.id icon ids.
        assertTrue(nair instanceof EPBaseItemView);
        assertEquals(View.VISIBLE, nair.findViewById(EPBaseItemView.STAR_IV_ID).getVisibility());
        assertEquals(View.INVISIBLE, nair.findViewById(EPBaseItemView.NOTE_IV_ID).getVisibility());
        assertEquals(View.VISIBLE, becker.findViewById(EPBaseItemView.NOTE_IV_ID).getVisibility());
        assertEquals(View.INVISIBLE, lopez.findViewById(EPBaseItemView.STAR_IV_ID).getVisibility());
    }

    /**
     * The intent must name an explicit component, because its class is loaded by name. setup()
     * takes the activity through to resumed, and the 500 ms idle lets posted list loading finish.
     */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception
    {
        assertNotNull(intent);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    /** Every row of the screen's list, built by its adapter (also the rows scrolled off). */
    private static List<View> rowViews(Activity activity)
    {
        List<View> out = new ArrayList<View>();
        ExpandableListView exp = find(activity.getWindow().getDecorView(), ExpandableListView.class);
        // An expandable list returns only its children, without group headers. If there is no
        // expandable list, or its adapter is null, the method falls back to a plain ListView,
        // which must exist.
        if (exp != null && exp.getExpandableListAdapter() != null)
        {
            ExpandableListAdapter adapter = exp.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    out.add(adapter.getChildView(g, c, false, null, exp));
            return out;
        }
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        assertNotNull(list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(adapter.getView(i, null, list));
        return out;
    }

    private static String rows(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        for (View v : rowViews(activity))
            out.append(texts(v)).append('\n');
        return out.toString();
    }

    /**
     * Matching uses the full bracketed text, so "Maria Lopez" matches only a TextView whose whole
     * text is exactly that. If no row matches, it fails with an AssertionError that names the
     * text.
     */
    private static View row(List<View> rows, String text)
    {
        for (View v : rows)
            if (texts(v).contains("[" + text + "]"))
                return v;
        throw new AssertionError("no row " + text);
    }

    private static String texts(View v)
    {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out)
    {
        // Only visible, non-empty TextViews count, so hidden labels and empty fields never produce
        // matches such as "[]".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Depth-first search that checks v itself first, returns the first match, and returns null if
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> type)
    {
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
