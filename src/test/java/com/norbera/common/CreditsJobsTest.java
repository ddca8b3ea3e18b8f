package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norbera.common.Activity.CreditListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 12, credits and certificates: a credited session in the credit list's pending group, and
 * the credit and certificate URNs that become posts to the EP_CREDIT_URL_* server pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsJobsTest
{
    @Test
    public void creditedSessionIsListedAsPendingAndOpensTheSession() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // with no credit yet the list says it is empty
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:credit:"));
        CreditListActivity empty = Robolectric.buildActivity(CreditListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, find(empty.getWindow().getDecorView(), ExpandableListView.class).getExpandableListAdapter().getGroupCount());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertEquals(EPLocal.getString(235), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

        // what the session's credit confirm dialog stores
        assertTrue(SessionDetailActivity.CreditSessionAdd("1002"));

        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:agenda:credit:1002"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreditListActivity.class.getName(), open.getComponent().getClassName());
        CreditListActivity credits = Robolectric.buildActivity(CreditListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ExpandableListView lv = find(credits.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertTrue(texts(adapter.getGroupView(0, true, null, lv)).contains("Pending"));
        assertEquals(1, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, false, null, lv);
        assertTrue(texts(row), texts(row).contains("Building Android Apps"));

        // a tap on the row opens that session
        ((ExpandableListView.OnChildClickListener) adapter).onChildClick(lv, row, 0, 0, 0);
        Intent session = shadowOf(credits).getNextStartedActivity();
        assertNotNull(session);
        assertTrue(session.getExtras().toString(), session.getExtras().toString().contains("1002"));
    }

    @Test
    public void creditAndCertificateUrnsPostToTheirServerPages() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        Map<String, String> defines = new HashMap<String, String>();
        defines.put("EP_CREDIT_URL_CREDITS", "http://127.0.0.1:8765/web/credit.php?os=++OS++&id=++CURRENTID++");
        defines.put("EP_CREDIT_URL_CERTIFICATES", "http://127.0.0.1:8765/web/certificate.php?os=++OS++&id=++CURRENTID++");
        addDefines(defines);

        // the credit claim of one session
        Map<String, String> post = launchPost(main, "urn:norbera:all:credit:id:1002");
        assertEquals("http://127.0.0.1:8765/web/credit.php?os=android&id=1002", post.get("b64url"));
        assertEquals("sampleevent", post.get("confid"));
        assertEquals("++USERNAME++", post.get("username"));
        assertEquals("++PASSWORD++", post.get("password"));

        // the certificate page; without an id command the id is left empty
        post = launchPost(main, "urn:norbera:all:certificate::");
        assertEquals("http://127.0.0.1:8765/web/certificate.php?os=android&id=", post.get("b64url"));
    }

    // --- helpers ---

    /** Launches the URN and returns the fields of the html:post URN the web screen was started with. */
    private static Map<String, String> launchPost(Activity from, String urn)
    {
        assertTrue(NorbeRaLaunchFactory.LaunchURN(from, urn));
        Intent web = shadowOf(from).getNextStartedActivity();
        assertNotNull(urn, web);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("0", web.getStringExtra("zoom"));
        ArrayList<String> parts = new ArrayList<String>();
        assertTrue(EPUtility.ParseURN(web.getStringExtra("url"), "html", "post", parts));
        Map<String, String> fields = new HashMap<String, String>();
        for (String part : parts)
        {
            String[] key = new String[1];
            String[] value = new String[1];
            assertTrue(EPUtility.ParseURNValue(part, key, value));
            ArrayList<String> items = new ArrayList<String>();
            EPUtility.ParseURNSubValue(value[0], items);
            String v = items.isEmpty() ? "" : items.get(0);
            if (key[0].equals("b64url"))
                v = new String(Base64.decode(v, Base64.DEFAULT), StandardCharsets.UTF_8);
            fields.put(key[0], v);
        }
        return fields;
    }

    /** Reloads the event's defines (data/defines_0.xml) with these defines added. */
    private static void addDefines(Map<String, String> extra) throws Exception
    {
        String xml;
        try (InputStream in = App.getAppContext().getAssets().open("data/defines_0.xml"))
        {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder add = new StringBuilder();
        for (Map.Entry<String, String> e : extra.entrySet())
            add.append("<define name=\"").append(e.getKey()).append("\" value=\"")
                    .append(e.getValue().replace("&", "&amp;")).append("\"/>\n");
        xml = xml.replace("</defines>", add + "</defines>");
        assertTrue(App.getManifest().getDefinesXml().parseXmlFile(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true));
    }

    private static String texts(View v)
    {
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
