/*
 * Drives the contact screens under Robolectric as a user would. Each test launches the main tabs
 * screen, then either opens a screen through the launch factory's intent for a URN or builds the
 * activity the previous screen just started. Every helper that builds or clicks something then
 * runs the main looper for a while, so posted work such as list reloads, dialog results and
 * finishes is done before the next assertion. Form fields and buttons are found by view tag, which
 * ties these tests to the tags the card's layout sets. The user profile in App.data() is the store
 * both screens share, and the tests read it directly to see what was saved or removed.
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
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.ContactListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Utils.EPLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/**
 * Contacts: the contacts list (urn ...:contacts), the contact detail (ContactActivity) for
 * a new, a stored and the own card (the export of the contacts to the server's page: ServerJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest
{
    @Test
    public void addedContactIsListedAndItsRowOpensTheDetailThatDeletesIt() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        ContactListActivity list = open(main, "urn:norbera:all:contacts::", ContactListActivity.class);
        // A fresh profile holds no contacts, so group 0 of the list has no child rows yet.
        assertEquals(0, listView(list).getExpandableListAdapter().getChildrenCount(0));

        // the drawer's "add contact" opens an empty card; the user fills it and taps OK
        list.onFilterItem(new FilterItem("add_contact", "", 0, FilterItem.Type.PRIMARY));
        // onFilterItem only starts the card, so its intent is taken from the list's shadow and
        // built here.
        ContactActivity card = next(list, ContactActivity.class);
        fill(card, "Jane", "Doe", "Acme", "jane@acme.com");
        click(card, "ok");
        // The card is never destroyed in this test, so isFinishing is the sign that a valid OK
        // saved it and closed it.
        assertTrue(card.isFinishing());

        // the list shows her, and her row opens her card again, now with a delete button
        list = open(main, "urn:norbera:all:contacts::", ContactListActivity.class);
        // The list is built again rather than refreshed, so its single row comes from a fresh read
        // of the profile.
        ExpandableListView rows = listView(list);
        assertEquals(1, rows.getExpandableListAdapter().getChildrenCount(0));
        // getChildView builds the row exactly as the adapter would show it, without a layout pass,
        // so its texts can be read although the list was never drawn.
        View row = rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows);
        String texts = texts(row);
        assertTrue(texts, texts.contains("Jane") && texts.contains("Doe") && texts.contains("Acme"));
        // performItemClick wants the flat position: child 0 of group 0 is packed and then
        // converted to the index the list's click handling expects.
        rows.performItemClick(row, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        ContactActivity stored = next(list, ContactActivity.class);
        assertEquals("Jane", field(stored, "first"));
        assertEquals("jane@acme.com", field(stored, "email"));

        click(stored, "delete");
        // Delete asks for confirmation first, and only the positive button of that latest dialog
        // removes the contact.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal and the finish run after the dialog's click, so the looper is drained before
        // checking either.
        idle();
        assertTrue(stored.isFinishing());
        // GetContacts fills the list it is given and returns the count, so a throwaway list is
        // enough to read zero.
        assertEquals(0, App.data().getUserProfile().GetContacts(new ArrayList<Map<String, String>>()));
    }

    @Test
    public void newCardRulesDuplicateLongNameAndOwnCard() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        UserProfile up = App.data().getUserProfile();

        // The id:new URN opens an empty card directly, without going through the list.
        ContactActivity card = open(main, "urn:norbera:all:contact:id:new", ContactActivity.class);
        fill(card, "Jane", "Doe", "", "");
        click(card, "ok");
        // the same name again: a toast, nothing stored twice
        card = open(main, "urn:norbera:all:contact:id:new", ContactActivity.class);
        fill(card, "Jane", "Doe", "Other", "");
        click(card, "ok");
        // The second card has the same first and last name and only a different organization, yet
        // it is refused with a toast and stays open, so the name pair is what counts as a
        // duplicate.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(EPLocal.getString(15)));
        assertFalse(card.isFinishing());
        ArrayList<Map<String, String>> contacts = new ArrayList<>();
        assertEquals(1, up.GetContacts(contacts));
        // The stored key is last name, a colon, then first name.
        assertEquals("Doe:Jane", contacts.get(0).get("tid"));

        // a long name is kept under a key of at most 20 characters
        card = open(main, "urn:norbera:all:contact:id:new", ContactActivity.class);
        // Worked example: a 17-character last name plus the colon is 18 characters, which leaves
        // room for just 2 letters of the 11-letter first name, so a 29-character key is cut to 20.
        fill(card, "Maximiliane", "Oberhuber-Schmidt", "", "");
        click(card, "ok");
        assertTrue(up.ItemExists("contact", "mecard", "Oberhuber-Schmidt:Ma"));

        // the own card (id 0) is stored apart from the contacts and read back into the form
        ContactListActivity list = open(main, "urn:norbera:all:contacts::", ContactListActivity.class);
        // Without an own card, the send item only shows a toast and starts nothing.
        list.onFilterItem(new FilterItem("send_qr", "", 0, FilterItem.Type.PRIMARY));
        assertEquals(EPLocal.getString(215), ShadowToast.getTextOfLatestToast());
        // This item starts the card for id 0, the user's own card.
        list.onFilterItem(new FilterItem("my_contact_info", "", 0, FilterItem.Type.PRIMARY));
        ContactActivity mine = next(list, ContactActivity.class);
        fill(mine, "Max", "Muster", "Norbera", "max@norbera.test");
        click(mine, "ok");
        // The own card is not counted as a contact, so the count stays at the two saved earlier.
        assertEquals(2, up.GetContacts(contacts));
        ArrayList<Map<String, String>> own = new ArrayList<>();
        assertEquals(1, up.GetMyContactInfo(own));
        // Opening id 0 by URN reads the saved own card back into the form's fields.
        mine = open(main, "urn:norbera:all:contact:id:0", ContactActivity.class);
        assertEquals("Muster", field(mine, "last"));

        // with the own card present, "send my card" opens the QR send screen
        list = open(main, "urn:norbera:all:contacts::", ContactListActivity.class);
        // The same item as before now starts the QR send screen, because an own card exists.
        list.onFilterItem(new FilterItem("send_qr", "", 0, FilterItem.Type.PRIMARY));
        assertEquals(QRSendActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedBadgeScanSendsALoggedOutUserToTheLoginPage() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // The define is switched on after launch by re-parsing the defines in memory, as
        // setDefines does.
        setDefines("EP_BLOCK_BADGE_SCAN", "true");
        // The redirect under test applies to a logged-out user, so that state is checked first.
        assertFalse(App.data().getUserProfile().IsLoggedIn());

        // The controller is kept, not just the activity, so the same instance can be paused and
        // resumed below.
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class,
                NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:contacts::", null)).setup();
        ContactListActivity list = controller.get();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(EPWebActivity.class.getName(), login.getComponent().getClassName());
        // The login page travels inside the intent's extras, so the test looks for its file name
        // in their string form.
        assertTrue(String.valueOf(login.getExtras()), String.valueOf(login.getExtras()).contains("login_login.html"));
        // only once per screen
        controller.pause().resume();
        // getNextStartedActivity removes the intent it returns, so the queue stays empty unless
        // the resume started the login page a second time.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen a URN leads to, as NorbeRaLaunchFactory builds its intent. */
    static <T extends Activity> T open(Activity from, String urn, Class<T> cls)
    {
        // The URN doubles as the assertion message, so a URN that leads to no screen is named when
        // it fails.
        Intent intent = NorbeRaLaunchFactory.CreateIntent(from, urn, null);
        assertNotNull(urn, intent);
        // The routing is checked before the build, so a URN that goes to another screen fails here
        // and not later as a ClassCastException.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> cls)
    {
        // Each call takes and removes the oldest intent that the given activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static void idle()
    {
        // The paused main looper's clock is moved on 300 ms, running everything that falls due by
        // then, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Replaces defines of the running event, given as name, value pairs. */
    static void setDefines(String... pairs) throws Exception
    {
        // Every call starts again from the bundled asset, so defines changed by an earlier call
        // are not carried over.
        String xml = new String(App.getAppContext().getAssets().open("data/defines_0.xml").readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
        {
            // Existing self-closing define tags with this name are removed first, so the new value
            // is the only one left.
            xml = xml.replaceAll("<define name=\"" + pairs[i] + "\"[^>]*/>", "");
            // Pairs are read two at a time, so an odd count makes pairs[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            extra.append("<define name=\"").append(pairs[i]).append("\" value=\"").append(pairs[i + 1]).append("\"/>");
        }
        // The new tags go just before the closing tag; for example, the pair EP_BLOCK_BADGE_SCAN,
        // true adds one define with value true.
        xml = xml.replace("</defines>", extra + "</defines>");
        // The edited text is parsed from memory into the manifest's defines, and the asset file
        // itself stays as it was.
        assertTrue(App.getManifest().getDefinesXml().parseXmlFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true));
    }

    private static void fill(ContactActivity card, String first, String last, String org, String email)
    {
        // fill asserts nothing, so a missing tag shows up as a NullPointerException on setText.
        View root = card.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("first")).setText(first);
        ((EditText) root.findViewWithTag("last")).setText(last);
        ((EditText) root.findViewWithTag("org")).setText(org);
        ((EditText) root.findViewWithTag("email")).setText(email);
    }

    private static String field(ContactActivity card, String tag)
    {
        return ((EditText) card.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    private static void click(Activity activity, String tag)
    {
        // Unlike fill, click asserts that the tag exists and names it when it doesn't, then idles
        // so the click's posted work is done.
        View v = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, v);
        v.performClick();
        idle();
    }

    private static ExpandableListView listView(ContactListActivity list)
    {
        return (ExpandableListView) list.findViewById(R.id.list_view);
    }

    static String texts(View view)
    {
        // Texts are joined in depth-first order, each one in brackets; a row with two labels gives
        // "[a][b]". Hidden or empty labels are included as well.
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb)
    {
        if (view instanceof android.widget.TextView)
            sb.append('[').append(((android.widget.TextView) view).getText()).append(']');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), sb);
    }
}
