/*
 * Drives the notes screen, session comments and private messaging under Robolectric, then checks
 * both what UserProfile stores and what the views show. Each test starts the main tab activity and
 * opens screens from intents that NorbeRaLaunchFactory builds. After each open or click, the main
 * looper is idled so that posted work runs before the assertions. signIn and addUser write login
 * state and attendee rows straight into the profile's storage, so the flows see a logged-in user
 * without any login screen. The view helpers search the decor view depth-first, by tag for clicks
 * and by class for widgets, and flatten every non-empty TextView into bracketed text for contains
 * checks.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Utils.EPLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The notes view, the discussion (commenting) of a session and private messaging. What the
 * user writes is stored in the user profile and shows up on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest
{
    @Test
    public void noteWrittenIsStoredShownAgainAndRemovedWhenCleared() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        NotesViewActivity notes = openNotes(main);
        // "[Notes]" matches the bracketed form that collect produces, so it needs a TextView whose
        // whole text is exactly Notes.
        assertTrue(texts(notes).contains("[Notes]"));
        find(notes, EditText.class).setText("Bring the laptop");
        clickTagged(notes, "note:done");
        assertTrue(notes.isFinishing());
        // The note is keyed by table "agenda", kind "note", item "1001" and a trailing "0". The
        // first three are the same keys notesController passes to the launcher.
        assertEquals("Bring the laptop", App.data().getUserProfile().GetItem("agenda", "note", "1001", "0").GetVal());

        // the note is there when the notes are opened again; leaving the screen keeps an edit too
        ActivityController<NotesViewActivity> again = notesController(main);
        assertEquals("Bring the laptop", find(again.get(), EditText.class).getText().toString());
        find(again.get(), EditText.class).setText("Bring the laptop and charger");
        again.pause().stop();
        NotesViewActivity third = openNotes(main);
        assertEquals("Bring the laptop and charger", find(third, EditText.class).getText().toString());

        // clearing the text removes the note
        find(third, EditText.class).setText("  ");
        // Whitespace-only text counts as cleared, and GetNote then returns the empty string for
        // those keys.
        clickTagged(third, "note:done");
        assertEquals("", NotesViewActivity.GetNote("agenda", "note", "1001", "0"));
    }

    @Test
    public void commentNeedsALoginThenShowsUpIsStoredAndCanBeTakenBack() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        UserProfile up = App.data().getUserProfile();

        // not logged in: nothing is stored and the user is told to log in
        EPCommentingActivity discussion = openComments(main);
        find(discussion, EditText.class).setText("Great talk");
        clickTagged(discussion, "comment:send");
        // GetComments returns the count and fills the list passed in. The same list is reused for
        // every call below.
        ArrayList<Map<String, String>> comments = new ArrayList<Map<String, String>>();
        assertEquals(0, up.GetComments("agenda", "1001", comments));
        // The first send happens before signIn. Nothing is stored, a toast is shown, and the typed
        // text stays in the box.
        assertEquals(EPLocal.getString(513), ShadowToast.getTextOfLatestToast());
        assertEquals("Great talk", find(discussion, EditText.class).getText().toString());

        signIn("5001", "Olivia Adams");

        // the comment is stored and listed with its writer
        discussion = openComments(main);
        find(discussion, EditText.class).setText("Great talk");
        clickTagged(discussion, "comment:send");
        assertEquals(1, up.GetComments("agenda", "1001", comments));
        assertEquals("Great talk", comments.get(0).get("val"));
        assertEquals("5001", comments.get(0).get("userid"));
        ListView list = find(discussion, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row straight from the adapter, and texts
        // then flattens that row.
        String row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains("Great talk") && row.contains("Olivia Adams"));

        // with a second comment elsewhere, editing the first changes only the first
        assertTrue(up.AddComment("5001", "agenda", "1002", "300", "Other talk"));
        // Reusing the stored comment's "ts" for the same user and item replaces that comment, so
        // the count stays 1. The comment added for 1002 is kept apart.
        assertTrue(up.AddComment("5001", "agenda", "1001", comments.get(0).get("ts"), "Great talk, thanks"));
        assertEquals(1, up.GetComments("agenda", "1001", comments));
        assertEquals("Great talk, thanks", comments.get(0).get("val"));
        assertEquals(1, up.GetComments("agenda", "1002", comments));
        assertEquals("Other talk", comments.get(0).get("val"));

        // a long press on one's own comment offers to remove it
        discussion.DefinesListViewOnItemLongClick(null, 0);
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, up.GetComments("agenda", "1001", comments));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void messageIsStoredAndShownInTheConversationButNotSentToABlockedAttendee() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        UserProfile up = App.data().getUserProfile();
        signIn("5001", "Olivia Adams");
        addUser("5002", "Noah Brown");
        addUser("5003", ""); // an attendee who blocked messaging has no name

        // an unread message from the attendee (the server sends replies as JSON)
        up.AddWithPerm(UserProfile.PERM_FROM_NEW, "message", "from", "5002", "100", "store", "{\"reply\":\"Are you at the keynote?\"}");

        // the conversation shows it, marks it read, and a message written there is stored as outgoing
        EPMessagingActivity messaging = openConversation(main, "5002");
        assertTrue(texts(messaging).contains("[Noah Brown]"));
        ListView list = find(messaging, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Are you at the keynote?"));
        ArrayList<Map<String, String>> messages = new ArrayList<Map<String, String>>();
        up.GetMessages("5002", messages);
        // Opening the conversation alone switches the incoming message to PERM_FROM_OLD.
        assertEquals(UserProfile.PERM_FROM_OLD, messages.get(0).get("perm"));

        find(messaging, EditText.class).setText("See you there");
        clickTagged(messaging, "messaging:send");
        // The outgoing message is appended at index 1 with type "to", after the incoming one.
        assertEquals(2, up.GetMessages("5002", messages));
        assertEquals("to", messages.get(1).get("type"));
        assertEquals("See you there", messages.get(1).get("val"));
        assertEquals("", find(messaging, EditText.class).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("See you there"));

        // the messaging tab lists the attendee with the last message; a tap opens the conversation
        EPMessagingActivity inbox = Robolectric.buildActivity(EPMessagingActivity.class,
                new Intent(main, EPMessagingActivity.class)).setup().get();
        idle();
        ListView rows = find(inbox, ListView.class);
        assertEquals(1, rows.getAdapter().getCount());
        String row = texts(rows.getAdapter().getView(0, null, rows));
        assertTrue(row, row.contains("Noah Brown") && row.contains("See you there"));
        // The tap starts the conversation through the inbox. The started intent is read from the
        // inbox's shadow and carries the attendee id as "userid".
        inbox.DefinesListViewOnItemClick(null, 0);
        Intent conversation = shadowOf(inbox).getNextStartedActivity();
        assertEquals(EPMessagingActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("5002", conversation.getStringExtra("userid"));

        // a blocked attendee cannot be written to
        EPMessagingActivity blocked = openConversation(main, "5003");
        find(blocked, EditText.class).setText("Hello");
        clickTagged(blocked, "messaging:send");
        assertEquals(0, up.GetMessages("5003", messages));
        assertEquals(EPLocal.getString(283), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Resolves a messaging URN ending in the attendee id. The assert checks that the URN maps to
     * EPMessagingActivity before the activity is built.
     */
    private static EPMessagingActivity openConversation(Activity from, String id)
    {
        Intent intent = NorbeRaLaunchFactory.CreateIntent(from, "urn:norbera:all:messaging:id:" + id, null);
        assertEquals(EPMessagingActivity.class.getName(), intent.getComponent().getClassName());
        EPMessagingActivity messaging = Robolectric.buildActivity(EPMessagingActivity.class, intent).setup().get();
        idle();
        return messaging;
    }

    /** An attendee's entry as the profile server sends it. */
    private static void addUser(String id, String name)
    {
        // Splits at the first space, so "A B C" gives first "A" and last "B C". A name without a
        // space, such as "", leaves both empty.
        String first = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : "";
        String last = name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "";
        // Inserts into the profile's "user" table with conference id "sampleevent", no image and
        // state "show". The assert requires the insert to succeed.
        assertTrue(App.data().getUserProfile().db.InsertItem("user",
                new ArrayList<String>(Arrays.asList("confid", "userid", "first", "last", "image", "name", "state")),
                new ArrayList<String>(Arrays.asList("sampleevent", id, first, last, "", name, "show"))));
    }

    /** A user logged in on an earlier run: the stored login, the user's id and the user's entry. */
    private static void signIn(String id, String name)
    {
        UserProfile up = App.data().getUserProfile();
        App.data().setUsername("urn:norbera:udent:userprofile", "olivia.adams@example.com");
        // Stores the own id under priv/user/id and a "loggedin" status under system/uplogin. These
        // are the values IsLoggedIn and GetMyId are then expected to reflect.
        up.AddWithPerm("priv", "user", "id", "", "0", "store", id);
        up.AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        addUser(id, name);
        new UserProfile(); // the profile opened at start reads the stored id
        assertTrue(up.IsLoggedIn());
        assertEquals(id, up.GetMyId());
    }

    private static NotesViewActivity openNotes(Activity from)
    {
        return notesController(from).get();
    }

    private static ActivityController<NotesViewActivity> notesController(Activity from)
    {
        // The launcher starts the activity on `from`. The shadow captures the resulting intent,
        // and the controller builds it, with setup running create, start and resume.
        NorbeRaLaunchFactory.LaunchNotesActivity(from, "agenda", "note", "1001");
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<NotesViewActivity> notes = Robolectric.buildActivity(NotesViewActivity.class, intent).setup();
        idle();
        return notes;
    }

    private static EPCommentingActivity openComments(Activity from)
    {
        NorbeRaLaunchFactory.LaunchEPCommentingActivity(from, App.data().getUserProfile().GetMyId(), "agenda", "1001");
        Intent intent = shadowOf(from).getNextStartedActivity();
        EPCommentingActivity comments = Robolectric.buildActivity(EPCommentingActivity.class, intent).setup().get();
        idle();
        return comments;
    }

    private static void idle()
    {
        // Runs main-looper tasks that are due now or delayed by up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void clickTagged(Activity activity, String tag)
    {
        // findViewWithTag matches with equals on the tag. The assert message names the tag that
        // was missing.
        View v = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, v);
        // performClick returns true only when a click listener is set, so this also checks that
        // the view is wired.
        assertTrue(v.performClick());
        idle();
    }

    private static String texts(Activity activity)
    {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View v)
    {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out)
    {
        // Empty TextViews are skipped, so they add no "[]" to the output.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static <T extends View> T find(Activity activity, Class<T> type)
    {
        // Pre-order search: the view itself first, then children in index order. This returns the
        // first matching widget in the layout.
        T found = find(activity.getWindow().getDecorView(), type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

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
