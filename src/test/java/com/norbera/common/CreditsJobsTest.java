/*
 * Robolectric test that drives the credit list from start to finish through URN launches on the
 * main tabs activity. It first checks that an empty list shows a notice dialog, then stores
 * credits with SessionDetailActivity.CreditSessionAdd and checks that the credited session appears
 * under a pending group and opens when tapped. The stored credits and the user profile persist
 * through the whole test method, so each step depends on the ones before it. Three helpers walk
 * the view tree: find locates the list, and texts with collectTexts flattens row text for
 * matching.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Activity.CreditListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Utils.EPLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Credits and certificates: a credited session in the credit list's pending group (the
 * claim, credit and certificate pages of the server: ServerJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsJobsTest
{
    @Test
    public void creditedSessionIsListedAsPendingAndOpensTheSession() throws Exception
    {
        // main is only the launching context; LaunchURN records the started intent on its shadow
        // instead of running the activity, so each screen is built by hand from
        // getNextStartedActivity.
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // with no credit yet the list says it is empty
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:credit:"));
        CreditListActivity empty = Robolectric.buildActivity(CreditListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling the main looper for 500 ms runs posted work, such as list loading and showing the
        // notice dialog, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, find(empty.getWindow().getDecorView(), ExpandableListView.class).getExpandableListAdapter().getGroupCount());
        // getLatestDialog returns the last dialog shown, which here is expected to be the
        // empty-list notice whose message equals EPLocal string 235.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertEquals(EPLocal.getString(235), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

        // what the session's credit confirm dialog stores
        assertTrue(SessionDetailActivity.CreditSessionAdd("1002"));

        // The URN now ends in the credited session id 1002, where the first launch had an empty
        // id.
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:credit:1002"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreditListActivity.class.getName(), open.getComponent().getClassName());
        // The controller is kept so this same activity instance can be paused and resumed near the
        // end of the test.
        ActivityController<CreditListActivity> controller = Robolectric.buildActivity(CreditListActivity.class, open).setup();
        CreditListActivity credits = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ExpandableListView lv = find(credits.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // Exactly one group is expected, titled Pending, and it holds the single stored credit.
        assertEquals(1, adapter.getGroupCount());
        assertTrue(texts(adapter.getGroupView(0, true, null, lv)).contains("Pending"));
        assertEquals(1, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, lv);
        assertTrue(texts(row), texts(row).contains("Building Android Apps"));

        // a tap on the row opens that session
        ((ExpandableListView.OnChildClickListener) adapter).onChildClick(lv, row, 0, 0, 0);
        // The adapter doubles as the child click listener, so calling onChildClick directly starts
        // the session without a laid-out list; its intent is read from the credits activity's
        // shadow.
        Intent session = shadowOf(credits).getNextStartedActivity();
        assertNotNull(session);
        assertTrue(session.getExtras().toString(), session.getExtras().toString().contains("1002"));

        // once the screen was paused and resumed, a profile sync still rebuilds the list
        controller.pause().resume();
        assertTrue(SessionDetailActivity.CreditSessionAdd("1004"));
        App.data().getUserProfile().NotifyUserProfileSyncSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        // adapter is the reference taken before the pause, so a count of 2 requires that existing
        // adapter to be refreshed by the sync; an adapter that was replaced instead would still
        // report 1.
        assertEquals(2, adapter.getChildrenCount(0));
    }

    // --- helpers ---

    private static String texts(View v)
    {
        // Produces bracketed texts in depth-first order, for example "[Pending][...]". Unlike the
        // helper in DefinesViewsTest, it also includes invisible and empty TextViews.
        StringBuilder sb = new StringBuilder();
        collectTexts(v, sb);
        return sb.toString();
    }

    private static void collectTexts(View v, StringBuilder sb)
    {
        if (v instanceof TextView)
            sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * Depth-first search that checks v itself first, returns the first match in child order, and
     * returns null when nothing matches.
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
