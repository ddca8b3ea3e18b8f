/*
 * Checks the splash screen's app-password gate under Robolectric. Each test rewrites the installed
 * event's defines so that a password is required with a given token location, starts
 * SplashActivity from the launcher intent and then works the password dialog. run advances the
 * main looper in 250 ms steps, grants any permission request and records a start of
 * MainTabsActivity in mainTabsStarted, which is how a test sees that the splash went on.
 * runUntilPasswordDialog polls for a newly shown dialog, so a refused password shows up as a fresh
 * dialog. The token comes either from an in-process HTTP server or from a file path that is never
 * created.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start job with the app password required (EP_APP_PW_SETTING not "Disabled"): the splash
 * asks for the password and does not go on to MainTabsActivity until the event is authenticated.
 * The token is served on this machine by the test itself, or names a file that cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPasswordGateTest
{
    /**
     * Set by startAskingForPassword; run reads started activities and grants permissions through
     * it.
     */
    private Application app;
    private ActivityController<SplashActivity> splash;
    /**
     * Only run sets this, when it sees MainTabsActivity among the started intents; that activity
     * is never built.
     */
    private boolean mainTabsStarted = false;

    @Test
    public void onlyThePasswordOfTheTokenPassesTheSplash() throws Exception
    {
        // the event's token, served on this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token.txt", exchange -> {
            // The body ends in a newline, yet the password typed without one is accepted below.
            byte[] body = "opensesame\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            Dialog asked = startAskingForPassword("http://127.0.0.1:" + server.getAddress().getPort() + "/token.txt");

            // a wrong password is refused and the question comes back
            Dialog again = answer(asked, "guess");
            assertEquals(EPLocal.getString(444), ShadowToast.getTextOfLatestToast());
            // Keeps the app running a while so that a late start of the main tabs would still be
            // noticed.
            run(Duration.ofSeconds(10));
            assertFalse(mainTabsStarted);
            assertFalse(SettingsHelper.getAppAuthenticatedBool(SettingsHelper.getConfid()));

            // the token's password authenticates the event and the splash goes on
            editText(again.getWindow().getDecorView()).setText("opensesame");
            ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run(Duration.ofSeconds(15));
            assertTrue(SettingsHelper.getAppAuthenticatedBool(SettingsHelper.getConfid()));
            assertTrue(mainTabsStarted);
        }
        finally
        {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unreadableTokenNeverPassesTheSplash() throws Exception
    {
        // The file is never created, so the token can never be read.
        Dialog asked = startAskingForPassword("file://" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "no-token.txt").getAbsolutePath());
        answer(asked, "guess");
        assertEquals(EPLocal.getString(231), ShadowToast.getTextOfLatestToast());
        run(Duration.ofSeconds(10));
        assertFalse(mainTabsStarted);
        assertFalse(SettingsHelper.getAppAuthenticatedBool(SettingsHelper.getConfid()));
    }

    /** Types the password, presses OK and returns the question asked again. */
    private Dialog answer(Dialog asked, String password) throws Exception
    {
        editText(asked.getWindow().getDecorView()).setText(password);
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The question must come back as a new dialog; the refused one is not reused.
        Dialog again = runUntilPasswordDialog(asked);
        assertNotSame(asked, again);
        return again;
    }

    @Test
    public void cancellingThePasswordClosesTheApp() throws Exception
    {
        Dialog asked = startAskingForPassword("file://" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "no-token.txt").getAbsolutePath());
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(Duration.ofSeconds(5));
        assertTrue(splash.get().isFinishing());
        assertEquals(EPLocal.getString(219), ShadowToast.getTextOfLatestToast());
        assertFalse(mainTabsStarted);
        assertFalse(SettingsHelper.getAppAuthenticatedBool(SettingsHelper.getConfid()));
    }

    /** The event requires the app password with the given token; the app starts and asks for the password. */
    private Dialog startAskingForPassword(String tokenUrl) throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The defines are changed before the splash starts, so it reads the password setting.
        requirePassword(tokenUrl);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Null means any showing dialog counts as the question.
        Dialog asked = runUntilPasswordDialog(null);
        // The dialog must show the prompt text itself, not only contain an input field.
        assertTrue(shows(asked.getWindow().getDecorView(), EPLocal.getString(85)));
        return asked;
    }

    /** Rewrites the event's installed defines so the app password is required, then lets the app read them anew. */
    private void requirePassword(String tokenUrl) throws Exception
    {
        // App statics outlive a test: install the event into this test's files dir first
        App.resetData();
        App.getManifest();
        // Reads the installed copy in the files dir, not the bundled asset.
        File defines = new File(FilesUtil.getFile(App.data().getCurrentConfid(), "defines_0.xml"));
        assertTrue(defines.isFile());
        String xml = new String(Files.readAllBytes(defines.toPath()), StandardCharsets.UTF_8);
        // Each replace matches only the exact shipped define text, and the assertions below catch
        // a mismatch.
        xml = xml.replace("name=\"EP_APP_PW_SETTING\" value=\"Disabled\"", "name=\"EP_APP_PW_SETTING\" value=\"Required\"")
                .replace("value=\"http://127.0.0.1:8765/secure/token.txt\"", "value=\"" + tokenUrl + "\"");
        Files.write(defines.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The second reset makes the app read the rewritten file.
        App.resetData();
        assertTrue(App.data().defines().userMustAuthenticate());
        assertEquals(tokenUrl, App.data().defines().EP_APP_PASSWORD_TOKEN_URL);
    }

    /** Runs the app until a password dialog other than previous is showing. */
    private Dialog runUntilPasswordDialog(Dialog previous) throws Exception
    {
        // Up to 240 steps of 250 ms, so one minute of looper time before giving up.
        for (int i = 0; i < 240; i++)
        {
            run(Duration.ofMillis(250));
            Dialog latest = ShadowDialog.getLatestDialog();
            // Skips the previous dialog and any dismissed one.
            if (latest != null && latest != previous && latest.isShowing())
                return latest;
        }
        throw new AssertionError("the password was not asked for");
    }

    /** Advances the app by the given time, answering the permission prompt and noting a start of MainTabsActivity. */
    private void run(Duration time) throws Exception
    {
        // Steps are 250 ms and the last one is not shortened, so 1100 ms runs five steps.
        for (long done = 0; done < time.toMillis(); done += 250)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Gives background threads, such as the token fetch, real time, because idleFor
            // advances only the looper's clock.
            Thread.sleep(20);
            Intent next;
            // Drains every started intent, since one step can start several activities.
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
            {
                String cls = next.getComponent() == null ? "" : next.getComponent().getClassName();
                if (cls.equals(PermissionRequestActivity.class.getName()))
                {
                    // Grants the permissions and returns RESULT_OK to the splash as if the prompt
                    // had been accepted.
                    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                    shadowOf(splash.get()).receiveResult(next, Activity.RESULT_OK, null);
                }
                else if (cls.equals(MainTabsActivity.class.getName()))
                    mainTabsStarted = true;
            }
        }
    }

    private static boolean shows(View view, String text)
    {
        // Input fields are excluded so typed text cannot match the prompt.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static EditText editText(View view)
    {
        if (view instanceof EditText)
            return (EditText) view;
        // Depth-first, so the first input field in view order is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
