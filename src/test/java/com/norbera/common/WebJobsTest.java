package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.SSOWebViewActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The web pages: local pages with actions (EPWebActivity) filled by their handlers and
 * acting on the data they post, the custom and home HTML pages, logged-in server pages
 * (WebActivity) and SSO pages. Robolectric's WebView runs no script, so the tests read the HTML
 * handed to the view and post what a page's script would post.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest
{
    @Test
    public void localPagesAreLoadedWithTheirTokensFilled() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        EPWebActivity about = openPage(main, "urn:norbera:all:webview:link:about.html");
        String html = html(about.epWebView);
        assertTrue(html.contains("<div style=\"text-align:center;\">Sample Event</div>"));
        assertTrue(html.contains("<p>The sample event bundled with the app.</p>"));
        assertTrue(html.contains("sampleevent<br/>Sample Event<br/><b>(Release Version)</b>"));
        assertTrue(html.contains("<b>Timezone: </b>America/Chicago"));
        assertFalse(html, html.contains("##"));
        // the page's scripts may read no other file and no other origin
        assertFalse(about.epWebView.getSettings().getAllowFileAccessFromFileURLs()
                || about.epWebView.getSettings().getAllowUniversalAccessFromFileURLs());

        // the settings URN opens the settings page (no one-sign-on) with the stored choices filled in
        EPWebActivity settings = openPage(main, "urn:norbera:all:settings:");
        assertEquals("page_settings.html", settings.epWebView.GetPage());
        html = html(settings.epWebView);
        assertTrue(html.contains("Cellular Data Use"));
        assertFalse(html, html.contains("##"));

        EPWebActivity login = openPage(main, "urn:norbera:all:webview:link:login_login.html");
        html = html(login.epWebView);
        assertTrue(html.contains("urn:norbera:all:webview:action:ep_up_login"));
        assertTrue(html.contains("<h2>Log In</h2>"));
        assertFalse(html, html.contains("##"));

        // a page given whole (a message item) is shown as it is, without a handler
        EPWebActivity message = openPage(main, "urn:norbera:all:media:id:4013");
        assertTrue(html(message.epWebView).contains("Lunch is served in the Expo Hall."));
        assertNull(message.epWebView.GetActionHandler());
    }

    @Test
    public void dataAPagePostsRunsItsAction() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // login without a password: the page comes back asking for both
        EPWebActivity login = openPage(main, "urn:norbera:all:webview:link:login_login.html");
        post(login, "{\"urn\":\"urn:norbera:all:webview:action:ep_up_login\",\"username\":\"olivia@example.com\",\"password\":\"\"}");
        assertTrue(html(login.epWebView).contains("$('.error_missing').show();"));
        assertFalse(App.data().getUserProfile().IsLoggedIn());

        // settings: the data-use switch is stored
        EPWebActivity settings = openPage(main, "urn:norbera:all:settings:");
        post(settings, "{\"urn\":\"urn:norbera:all:webview:action:setting_data_use_low\"}");
        assertFalse(SettingsHelper.getUpdateOverCellData());
        post(settings, "{\"urn\":\"urn:norbera:all:webview:action:setting_data_use_high\"}");
        assertTrue(SettingsHelper.getUpdateOverCellData());

        // about: the hidden debug link switches logging and colours the link
        EPWebActivity about = openPage(main, "urn:norbera:all:webview:link:about.html");
        boolean debug = LogUtil.EP_DEBUG;
        post(about, "{\"urn\":\"urn:norbera:all:webview:action:ep_log_debug\"}");
        assertEquals(!debug, LogUtil.EP_DEBUG);
        assertTrue(shadowOf(about.epWebView).getLastEvaluatedJavascript().contains(debug ? "red" : "green"));

        // a link to a page in the page stays in the same view, with that page's handler
        about.epWebView.HandleURN("urn:norbera:all:webview:link:login_login.html");
        assertEquals("login_login.html", about.epWebView.GetPage());
        assertTrue(html(about.epWebView).contains("<h2>Log In</h2>"));
    }

    @Test
    public void closeGoesBackThroughThePagesOfTheViewButALoginWithoutCancelCannotBeLeft() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // about, then its link to the login page: the page's close goes back to about, then closes the screen
        EPWebActivity page = openPage(main, "urn:norbera:all:webview:link:about.html");
        page.epWebView.HandleURN("urn:norbera:all:webview:link:login_login.html");
        assertEquals("login_login.html", page.epWebView.GetPage());
        close(page);
        assertEquals("about.html", page.epWebView.GetPage());
        assertTrue(html(page.epWebView).contains("The sample event bundled with the app."));
        assertFalse(page.isFinishing());
        close(page);
        assertTrue(page.isFinishing());

        // a login that may not be skipped stays up: closing only shows the login page again
        NorbeRaLaunchFactory.LaunchEPWebActivity(main, "urn:norbera:all:webview:link:login_login.html", "hide_cancel");
        EPWebActivity login = Robolectric.buildActivity(EPWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(html(login.epWebView).contains("display:none;"));
        close(login);
        assertEquals("login_login.html", login.epWebView.GetPage());
        assertFalse(login.isFinishing());
        assertFalse(App.data().getUserProfile().IsLoggedIn());
    }

    @Test
    public void customAndHomePagesShowTheCustomTableAndFollowTheirLinks() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:custom:id:customhome", null);
        assertEquals(HomeCustomIntHtmlViewActivity.class.getName(), intent.getComponent().getClassName());
        HomeCustomIntHtmlViewActivity home = Robolectric.buildActivity(HomeCustomIntHtmlViewActivity.class, intent).setup().get();
        idle();
        String html = html(home.mWebView);
        assertTrue(html, html.contains("<h1>Sample Event</h1><p>December 14-15, 2026, Sample Convention Center.</p>"));

        // the page's link to the agenda opens the agenda
        assertTrue(shadowOf(home.mWebView).getWebViewClient().shouldOverrideUrlLoading(home.mWebView, "urn:norbera:all:agenda:schedule:"));
        idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SessionTabListActivity.class.getName(), next.getComponent().getClassName());

        // a page keeps values of its own through its script bridge; another page does not see them
        HomeCustomJsInterface homeBridge = (HomeCustomJsInterface) shadowOf(home.mWebView).getJavascriptInterface("Android");
        homeBridge.SetPreference("visited", "yes");
        assertEquals("yes", homeBridge.GetPreference("visited"));
        HomeCustomIntHtmlViewActivity faq = Robolectric.buildActivity(HomeCustomIntHtmlViewActivity.class,
                NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:custom:id:faq", null)).setup().get();
        idle();
        assertTrue(html(faq.mWebView).contains("<h1>FAQ</h1><p>Badges are picked up at registration.</p>"));
        HomeCustomJsInterface faqBridge = (HomeCustomJsInterface) shadowOf(faq.mWebView).getJavascriptInterface("Android");
        assertEquals("", faqBridge.GetPreference("visited"));

        // a logged-in user's account goes to the page's script, not to a remote page the view shows
        App.data().setUsername("urn:norbera:udent:oso", "olivia@example.com");
        App.data().setPassword("urn:norbera:udent:oso", "p+w");
        App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        EPWebAuthListener auth = (EPWebAuthListener) shadowOf(home.mWebView).getJavascriptInterface("epWebAuthListener");
        auth.GetAuth("a1");
        idle();
        assertTrue(shadowOf(home.mWebView).getLastEvaluatedJavascript().contains("p+w"));
        shadowOf(home.mWebView).getWebViewClient().onPageStarted(home.mWebView, "https://example.com/", null);
        auth.GetAuth("a2");
        idle();
        String js = shadowOf(home.mWebView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("epWebAuth.GetAuthResponse(\"a2\"") && !js.contains("p+w") && !js.contains("olivia"));
    }

    @Test
    @Config(shadows = WebJobsTest.PostRecordingWebView.class)
    public void serverPagesNeedTheLoginAndPostItsCredentialsToTheirUrl() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        String target = "http://127.0.0.1:8765/web/schedule.php?os=++OS++";
        ArrayList<String> values = new ArrayList<String>();
        values.add(EPUtility.CreateURNValue("b64url", Base64.encodeToString(target.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        values.add(EPUtility.CreateURNValue("confid", App.data().getCurrentConfid()));
        values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
        values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
        String urn = EPUtility.CreateURN("html", "post", values);
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, urn, null);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        // logged out: the login page is shown first and nothing is posted
        PostRecordingWebView.lastUrl = null;
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(EPWebActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("urn:norbera:all:webview:link:login_login.html", login.getStringExtra("url"));
        assertEquals(null, PostRecordingWebView.lastUrl);

        // logged in: the page posts the user's credentials to the decoded URL
        App.data().setUsername("urn:norbera:udent:userprofile", "olivia@example.com");
        App.data().setPassword("urn:norbera:udent:userprofile", "p+w");
        App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        Robolectric.buildActivity(WebActivity.class, intent).setup();
        idle();
        assertEquals("http://127.0.0.1:8765/web/schedule.php?os=android", PostRecordingWebView.lastUrl);
        String body = new String(PostRecordingWebView.lastData, StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("confid=sampleevent&username=olivia%40example.com&password="));
        assertFalse(body, body.contains("++"));

        // offline: the page says so and nothing is posted
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        PostRecordingWebView.lastUrl = null;
        WebActivity offline = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        assertNull(PostRecordingWebView.lastUrl);
        assertTrue(html(offline.definesWebView.GetWebView()).contains("You currently do not have Internet access."));
    }

    @Test
    public void ssoPageOpensInTheBrowserOnlyForALoggedInUser() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        String url = "http://127.0.0.1:8765/doc/clients/sampleorg/sampleevent/portal.html";
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:media:id:4008", null);
        assertEquals(SSOWebViewActivity.class.getName(), intent.getComponent().getClassName());

        // logged out: the login page, and back without logging in the page closes
        org.robolectric.android.controller.ActivityController<SSOWebViewActivity> sso =
                Robolectric.buildActivity(SSOWebViewActivity.class, intent).setup();
        Intent login = shadowOf(sso.get()).getNextStartedActivity();
        assertEquals("urn:norbera:all:webview:link:login_login.html", login.getStringExtra("url"));
        sso.pause().resume();
        assertTrue(sso.get().isFinishing());
        assertEquals(null, shadowOf(sso.get()).getNextStartedActivity());

        // logged in: the page opens in a Chrome tab
        App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = "com.android.chrome";
        chrome.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        SSOWebViewActivity opened = Robolectric.buildActivity(SSOWebViewActivity.class, intent).setup().get();
        Intent tab = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse(url), tab.getData());
        assertEquals("com.android.chrome", tab.getPackage());
        assertTrue(opened.isFinishing());
    }

    /** Records what a page posts (Robolectric's WebView does not keep it). */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView
    {
        static String lastUrl;
        static byte[] lastData;

        @Implementation
        protected void postUrl(String url, byte[] postData)
        {
            lastUrl = url;
            lastData = postData;
        }
    }

    private static EPWebActivity openPage(Activity from, String urn)
    {
        Intent intent = NorbeRaLaunchFactory.CreateIntent(from, urn, null);
        assertEquals(EPWebActivity.class.getName(), intent.getComponent().getClassName());
        EPWebActivity page = Robolectric.buildActivity(EPWebActivity.class, intent).setup().get();
        idle();
        return page;
    }

    /** Posts the page's data as its script does, through the page's bridge. */
    private static void post(EPWebActivity page, String json)
    {
        EPWebView.ExternalJSListener bridge =
                (EPWebView.ExternalJSListener) shadowOf(page.epWebView).getJavascriptInterface(EPWebView.JS_BRIDGE_NAME);
        bridge.RetrieveData(json);
        idle();
    }

    /** The page's close button, through the page's bridge. */
    private static void close(EPWebActivity page)
    {
        ((EPWebView.ExternalJSListener) shadowOf(page.epWebView).getJavascriptInterface(EPWebView.JS_BRIDGE_NAME)).Close();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String html(WebView w)
    {
        assertNotNull(shadowOf(w).getLastLoadDataWithBaseURL());
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }
}
