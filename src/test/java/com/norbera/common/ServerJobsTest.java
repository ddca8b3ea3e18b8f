package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norbera.common.Activity.ContactListActivity;
import com.norbera.common.Activity.CreditListActivity;
import com.norbera.common.Activity.EventFindActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Manifest.ManifestParser;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.WebAction.UPLoginWebAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The jobs that talk to the event server, against its stand-in (stubs/server/EventServer.java)
 * started here on 127.0.0.1:8765, where the sample event's defines point: the user profile
 * (login page, sync round trip, registration, logout, account delete, profile screen),
 * the event data update, the photo upload and its gallery, event images downloaded into a
 * DownloadLibrary, the schedule as an iCal calendar on the server, the secure time, credits
 * (claimed, listed and certified), the event picker and the contacts export page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest
{
    /**
     * Base address of the local event server. The port must match the one passed to the server
     * process and the one probed in startServer.
     */
    private static final String SERVER = "http://127.0.0.1:8765/";
    /**
     * The server process, shared by every test of the class and destroyed in stopServer.
     */
    private static Process server;
    /**
     * Temporary directory the server publishes event files from. Tests write into it to change
     * what the server offers.
     */
    private static Path data;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // the event's files as the server publishes them (the built assets: manifest, defines, course)
        data = Files.createTempDirectory("eventserver-data");
        // Only regular files at the top level of target/assets/data are copied and subdirectories
        // are skipped, so the built assets must exist before the class runs. try-with-resources
        // closes the directory stream.
        try (java.util.stream.Stream<Path> files = Files.list(new File("target/assets/data").toPath()))
        {
            // The method reference adapts the stream to Iterable for the for-each loop. Such an
            // Iterable can be iterated only once, which is all this loop does.
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(p))
                    Files.copy(p, data.resolve(p.getFileName()));
        }
        // Points the norbera.time.url property at the server's time.php before any test launches
        // the app.
        System.setProperty("norbera.time.url", SERVER + "time.php");
        File log = new File("target/eventserver.log");
        // Runs the server's source file with the launcher of the same JDK, passing two accounts
        // and a separate temporary uploads directory. Output and errors go to one log file, which
        // the loop below reads.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/EventServer.java", "--port", "8765", "--data", data.toString(),
                "--account", "jane:secret:Jane:Doe", "--account", "pat+events@example.com:Pw! 7%x:Pat:Lee", "--uploads", Files.createTempDirectory("eventserver-uploads").toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        // ready once it says it listens (it stops at once when the port is taken)
        long end = System.currentTimeMillis() + 60000;
        // Reads the whole log every 200 ms until the ready line appears. A dead process, or 60
        // seconds without that line, fails with the log's content, so a port clash shows in the
        // message.
        while (!(log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("EventServer on")))
        {
            if (!server.isAlive() || System.currentTimeMillis() > end)
                throw new AssertionError("event server stand-in did not start: "
                        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            Thread.sleep(200);
        }
        // A real connection confirms the port accepts before any test runs, and the socket is
        // closed at once.
        try (Socket s = new Socket("127.0.0.1", 8765))
        {
            assertTrue(s.isConnected());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // Null when startServer failed before the process was created.
        if (server != null)
        {
            server.destroy();
            // waitFor blocks until the process has exited, so its port is released before the run
            // goes on.
            server.waitFor();
        }
    }

    @Test
    public void loginSyncsTheProfileWithTheServer() throws Exception
    {
        MainTabsActivity main = start();
        UserProfile up = App.data().getUserProfile();

        // login posts the credentials through the login page's bridge and waits until the profile
        // is logged in and the page is finishing. A non-empty id shows the profile now has a user.
        EPWebActivity page = login(main, "jane", "secret");
        assertTrue(page.isFinishing());
        assertTrue(up.GetMyId().length() > 0);

        // a note made here reaches the server with the next sync ...
        assertTrue(up.Add("agenda", "note", "1001", "0", "store", "Ask about offline data"));
        sync(up);
        // ... and comes back to a device that has none of it
        assertTrue(up.DeleteAllUserData());
        up.ResetAllUserData();
        assertEquals(null, up.GetItem("agenda", "note", "1001"));
        login(main, "jane", "secret");
        UserProfileItem note = up.GetItem("agenda", "note", "1001");
        assertNotNull(note);
        assertEquals("Ask about offline data", note.GetVal());
    }

    @Test
    public void refusedLoginsKeepTheUserOutAndTellWhy() throws Exception
    {
        MainTabsActivity main = start();
        UserProfile up = App.data().getUserProfile();

        // post opens the login page and hands its bridge the JSON the form would send. A wrong
        // password must keep the login page and report error_password.
        EPWebView page = post(main, "urn:norbera:all:webview:link:login_login.html",
                "{\"urn\":\"" + UPLoginWebAction.URN_LOGIN + "\",\"username\":\"jane\",\"password\":\"wrong\"}");
        await(() -> page.GetError().contains("error_password"), "wrong password page");
        assertEquals("login_login.html", page.GetPage());
        assertFalse(up.IsLoggedIn());
        // After a refusal, no password is stored under the profile's key.
        assertEquals("", App.data().getPassword("urn:norbera:udent:userprofile"));

        // An unknown user name is reported as error_nouser.
        EPWebView page2 = post(main, "urn:norbera:all:webview:link:login_login.html",
                "{\"urn\":\"" + UPLoginWebAction.URN_LOGIN + "\",\"username\":\"nobody\",\"password\":\"x\"}");
        await(() -> page2.GetError().contains("error_nouser"), "unknown user page");

        EPWebView page3 = post(main, "urn:norbera:all:webview:link:login_login.html",
                "{\"urn\":\"" + UPLoginWebAction.URN_LOGIN + "\",\"username\":\"jane\",\"password\":\"\"}");
        // An empty password is reported as error_missing, and the user is still logged out
        // afterwards.
        await(() -> page3.GetError().contains("error_missing"), "missing password page");
        assertFalse(up.IsLoggedIn());
    }

    @Test
    public void registrationLogoutAndAccountDelete() throws Exception
    {
        MainTabsActivity main = start();
        UserProfile up = App.data().getUserProfile();

        // registering on the registration page makes an account one can log in with
        EPWebView reg = post(main, "urn:norbera:all:webview:link:login_registration.html",
                "{\"urn\":\"urn:norbera:all:webview:action:ep_up_registration\",\"username\":\"max\",\"username_confirm\":\"max\","
                        + "\"password\":\"pw1\",\"password_confirm\":\"pw1\",\"name_first\":\"Max\",\"name_last\":\"Muster\"}");
        // A successful registration is seen as the page switching to the confirmation page.
        await(() -> "login_regconfirm.html".equals(reg.GetPage()), "registration confirmed");
        // the same name again is refused and the form comes back
        EPWebView again = post(main, "urn:norbera:all:webview:link:login_registration.html",
                "{\"urn\":\"urn:norbera:all:webview:action:ep_up_registration\",\"username\":\"max\",\"username_confirm\":\"max\","
                        + "\"password\":\"pw2\",\"password_confirm\":\"pw2\",\"name_first\":\"Max\",\"name_last\":\"Muster\"}");
        // A second registration with the same name lands back on the registration form with a
        // non-empty error.
        await(() -> "login_registration.html".equals(again.GetPage()) && again.GetError().length() > 0, "registration refused");

        // Logging in with the newly registered credentials shows that the account exists on the
        // server.
        login(main, "max", "pw1");

        // the profile screen shows the signed-in user
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:userprofile::"));
        // The profile screen's intent is read from the main screen's shadow and must carry the
        // current user's id as userid. It is kept so the screen can be built again later.
        Intent profileIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        assertEquals(up.GetMyId(), profileIntent.getStringExtra("userid"));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, profileIntent).setup().get();
        idle();
        // ContactsJobsTest.texts gathers the screen's texts, so the first and last names given at
        // registration can be searched for.
        String texts = ContactsJobsTest.texts(profile.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Max") && texts.contains("Muster"));

        // logout from the logout page
        EPWebView out = post(main, "urn:norbera:all:webview:link:login_logout.html",
                "{\"urn\":\"urn:norbera:all:webview:action:ep_up_logout\"}");
        // Logout is checked in two waits: first the profile state, then the page turning into the
        // login page.
        await(() -> !up.IsLoggedIn(), "logged out");
        await(() -> "login_login.html".equals(out.GetPage()), "login page after logout");

        // account delete from the profile screen: the server drops the account
        login(main, "max", "pw1");
        // A new profile screen is built after logging in again, so it reflects the signed-in user.
        profile = Robolectric.buildActivity(UserProfileActivity.class, profileIntent).setup().get();
        idle();
        // The delete control is found by its localized label, looked up by id through local, and
        // must match the whole text of a TextView.
        View delete = withText(profile.getWindow().getDecorView(), local(171));
        assertNotNull(delete);
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the first dialog confirms the delete. The server's answer then
        // appears in a new dialog, whose text is awaited.
        await(() -> ContactsJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Your account has been deleted"), "delete confirmed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the result dialog and idling must leave the user logged out.
        idle();
        assertFalse(up.IsLoggedIn());
        // Logging in again with the deleted credentials gets error_nouser, so the account is gone
        // from the server and not only from the device.
        EPWebView gone = post(main, "urn:norbera:all:webview:link:login_login.html",
                "{\"urn\":\"" + UPLoginWebAction.URN_LOGIN + "\",\"username\":\"max\",\"password\":\"pw1\"}");
        await(() -> gone.GetError().contains("error_nouser"), "deleted account refused");
        assertFalse(up.IsLoggedIn());
    }

    @Test
    public void pollFindsANewerManifestAndDownloadsIt() throws Exception
    {
        start();
        // A fresh start has manifest version 0.
        assertEquals(0, App.getManifestManager().currentManifestVersion());

        // the server publishes version 1 of the event: the manifest and its package
        String manifest = new String(Files.readAllBytes(data.resolve("manifest.xml")), StandardCharsets.UTF_8);
        // Builds package_1.zip from the version 0 files, naming each entry with the _1 suffix the
        // new version refers to.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(data.resolve("package_1.zip").toFile())))
        {
            // Each pair is the source file name in the data directory, then the entry name inside
            // the zip.
            for (String[] f : new String[][] {{"course_0.jet", "course_1.jet"}, {"defines_0.xml", "defines_1.xml"}, {"activity_0.xml", "activity_1.xml"}})
            {
                zip.putNextEntry(new ZipEntry(f[1]));
                zip.write(Files.readAllBytes(data.resolve(f[0])));
                zip.closeEntry();
            }
        }
        // The new manifest is written to a temporary file and moved over the old one atomically,
        // so the server never serves a half-written manifest.
        Path tmp = data.resolve("manifest.tmp");
        // Only the version attribute changes, and the rest of the manifest stays as published.
        Files.write(tmp, manifest.replace("<Manifest version=\"0\"", "<Manifest version=\"1\"").getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, data.resolve("manifest.xml"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        try
        {
            // the update handler's first poll comes 15 s after the start
            await(() -> App.data().getManifestUpdateVersion() == 1, "version 1 installed");
            // The manifest parsed from the device's disk must also say version 1, and the renamed
            // course file must be in the event's directory.
            assertEquals(1, ManifestParser.parseManifestLocalForVersion("sampleevent"));
            assertTrue(new File(FilesUtil.getFile("sampleevent", "course_1.jet")).isFile());
            // With version 1 downloaded while version 0 was started, updateAvailable must be true.
            assertTrue(App.getManifestManager().updateAvailable());
            // the open screen tells the user that new data is ready (a status message that restarts)
            await(() -> App.getManifestManager().getNotified()
                    && App.getSystemStatusManager().getStatus().contains(SystemStatusMessage.MESSAGE_UPDATE_AVAILABLE), "user told of the new data");
        }
        finally
        {
            // The original manifest is put back the same atomic way even when a wait fails, so
            // later tests see version 0 on the server.
            Files.write(tmp, manifest.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, data.resolve("manifest.xml"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    @Test
    public void updateChecksGoOnAfterABadAnswerNoNetworkOrDeclinedCellData() throws Exception
    {
        start();
        // A handler for the sample event is created against the server, and its messages are fed
        // to it by hand.
        ManifestUpdateHandler handler = ManifestUpdateHandler.create("sampleevent", SERVER);
        // 1 is the next check (MSG_ATTEMPT_UPDATE), 2 a download (MSG_DOWNLOAD_MANIFEST)
        handler.projectsApiResponse(true, "<html>Service unavailable</html>", "");
        // An HTML error page, where the projects API answer is expected, must still leave the next
        // check queued.
        assertTrue(handler.hasMessages(1));

        // The shadow connectivity manager lets the test set the network the app sees.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        handler.handleMessage(handler.obtainMessage(2));
        // With no active network, a download request ends with the next check queued and not with
        // a stopped cycle.
        assertTrue(handler.hasMessages(1));

        // A connected mobile network, with updates over cell data turned off, is declined the same
        // way.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SettingsHelper.setUpdateOverCellData(false);
        handler.handleMessage(handler.obtainMessage(2));
        assertTrue(handler.hasMessages(1));
        // All pending messages are removed so the handler does not run into later tests.
        handler.removeCallbacksAndMessages(null);
    }

    @Test
    public void returnAfterFiveMinutesAwayRestartsOnNewerData() throws Exception
    {
        start();
        // Only the local manifest copy is bumped to version 1 on disk, so updateAvailable sees
        // newer data without any download.
        Path local = new File(FilesUtil.getFile("sampleevent", "manifest.xml")).toPath();
        Files.write(local, new String(Files.readAllBytes(local), StandardCharsets.UTF_8)
                .replace("<Manifest version=\"0\"", "<Manifest version=\"1\"").getBytes(StandardCharsets.UTF_8));
        assertTrue(App.getManifestManager().updateAvailable());

        // the app's process goes to the background and comes back six minutes later
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process lifecycle is moved to RESUMED first, so the pause and stop events that
        // follow are valid transitions.
        process.setCurrentState(Lifecycle.State.RESUMED);
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Six minutes of clock advance is more than the five minutes away that the test's name
        // requires.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // Earlier started activities are cleared, so the intent read after the return is the one
        // the return started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // Coming back to the foreground after the long absence, with newer data present, must
        // start SplashActivity with softRestart set.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(com.norbera.common.Activity.SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("softRestart", false));
    }

    @Test
    public void photoTakenForUploadReachesTheServerAndTheGallery() throws Exception
    {
        MainTabsActivity main = start();
        // The upload URL in the defines is pointed at the local server's image endpoint.
        ContactsJobsTest.setDefines("EP_IMGUR_UPLOAD_URL", SERVER + "3/image");
        Application app = RuntimeEnvironment.getApplication();
        // A camera feature and the camera permission are given to the app, so the take-a-photo
        // path can go straight to the camera intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // with profiles on, uploading needs a login: the screen asks for it first
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:uploads::"));
        // The uploads intent is kept so the screen can be built again after the login.
        Intent uploadsIntent = shadowOf(main).getNextStartedActivity();
        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class, uploadsIntent).setup().get();
        // The first build of the uploads screen starts the login page instead, which shows in the
        // started intent's extras.
        assertTrue(String.valueOf(shadowOf(uploads).getNextStartedActivity().getExtras()).contains("login_login.html"));
        login(main, "jane", "secret");
        // A controller is kept so the same screen can be recreated below.
        org.robolectric.android.controller.ActivityController<UploadsActivity> screen = Robolectric.buildActivity(UploadsActivity.class, uploadsIntent).setup();
        uploads = screen.get();
        idle();
        // "take a photo" in the source chooser
        dialogWith(local(552)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The camera intent is read from the uploads screen's shadow, and its EXTRA_OUTPUT names
        // the file the picture is to be written to.
        Intent camera = shadowOf(uploads).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app stores its picture where it was asked to
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's last path segment is used as a file name in the current event's
        // directory.
        File photo = new File(FilesUtil.getDir(App.data().getCurrentConfid()), output.getLastPathSegment());
        // A solid-colour 800 by 600 bitmap is saved as JPEG at quality 90 as the camera's picture.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the screen is recreated while the camera app is open, and then gets the camera's result
        uploads = screen.recreate().get();
        // The result reaches the recreated instance with request code 1 and no data intent, so the
        // photo's location is not taken from the result.
        uploads.onActivityResult(1, Activity.RESULT_OK, null);

        UserProfile up = App.data().getUserProfile();
        // photoLink scans the image library, so the wait ends once an entry under the server's
        // uploads path appears.
        await(() -> photoLink() != null, "uploaded photo in the gallery");
        String link = photoLink();
        assertTrue(link, link.startsWith(SERVER + "uploads/"));
        // the screen shows it, and the server serves it
        assertTrue(ContactsJobsTest.texts(uploads.getWindow().getDecorView()).contains(local(551)));
        // The link is fetched over plain HTTP. The body must be over 100 bytes and start with the
        // JPEG start-of-image marker FF D8.
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream())
        {
            byte[] jpeg = in.readAllBytes();
            assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        }
    }

    @Test
    public void eventImageIsDownloadedIntoTheLibraryAndAMissingOneIsNot() throws Exception
    {
        start();
        // The server's event_images folder gets a copy of a bundled PNG under a new name.
        Files.createDirectories(data.resolve("event_images"));
        byte[] png = Files.readAllBytes(new File("src/main/assets/event_images/map_expo.png").toPath());
        Files.write(data.resolve("event_images/hall_b.png"), png);
        DownloadLibraryManager libraries = App.data().getDownloadLibraryManager();

        // asked for first, the image is queued; once downloaded its local file is given
        assertEquals("", libraries.getEventImagePath("hall_b.png"));
        // Downloads are started explicitly after the first lookup, and the wait ends when the
        // lookup returns a non-empty path.
        libraries.startDownloadLibraryDownloads();
        await(() -> libraries.getEventImagePath("hall_b.png").length() > 0, "image downloaded");
        // A byte-for-byte comparison with the source file shows that the download was stored
        // unchanged.
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(new File(libraries.getEventImagePath("hall_b.png")).toPath())));

        // one the server does not have stays without a local file
        assertEquals("", libraries.getEventImagePath("nowhere.png"));
        libraries.startDownloadLibraryDownloads();
        // The queued item is keyed by its full server URL, made from the event's doc path and the
        // image name.
        DownloadLibraryItem missing = libraries.getEventImageLibrary().GetItem(SERVER + "doc/clients/sampleorg/sampleevent/event_images/nowhere.png");
        assertNotNull(missing);
        // bFailed marks that the attempt has ended. GetLocal stays false and the lookup still
        // gives an empty path.
        await(() -> missing.bFailed, "missing image tried");
        assertFalse(missing.GetLocal());
        assertEquals("", libraries.getEventImagePath("nowhere.png"));
    }

    @Test
    public void scheduleGoesToTheServerCalendarAndComesBack() throws Exception
    {
        start();
        // ICS sync is switched to remote master mode with the local server's upload and download
        // URLs, and the ics credentials below are set for the account.
        ContactsJobsTest.setDefines("EP_ICS_ENABLED", "Remote", "EP_ICS_MODE", "Master",
                "EP_ICS_UPLOAD_URL", SERVER + "ics/upload.php", "EP_ICS_DOWNLOAD_URL", SERVER + "ics/download.php");
        App.data().setUsername("urn:norbera:udent:ics", "jane");
        App.data().setPassword("urn:norbera:udent:ics", "secret");
        UserProfile up = App.data().getUserProfile();
        // Session 1002 is put into the schedule, so the uploaded calendar must mention it.
        assertTrue(up.Add("agenda", "schedule", "1002", "0", "store", "1002"));

        // Slot 0 counts successful handler calls and slot 1 failed ones. An array lets the lambda
        // change the counts.
        final int[] updates = new int[2];
        IcsManager.IcsManagerHandler handler = ok -> updates[ok ? 0 : 1]++;
        // UploadICS sends the calendar, and the wait polls the server's copy with calendar until
        // it contains 1002.
        new IcsManager(handler, true).UploadICS();
        await(() -> calendar().contains("1002"), "calendar on the server");

        // a device without the session in its schedule gets it from the server's calendar
        assertTrue(up.Remove("agenda", "schedule", "1002"));
        // With the session removed locally, the schedule check is false before the download.
        assertFalse(UserProfileHelper.SessionIdInSchedule("1002"));
        // The wait ends at the first handler call of either kind, and exactly one success is
        // required.
        new IcsManager(handler, false).Run();
        await(() -> updates[0] + updates[1] > 0, "calendar download");
        assertEquals(1, updates[0]);
        assertTrue(UserProfileHelper.SessionIdInSchedule("1002"));
    }

    /** The calendar the server keeps for jane ("" when it cannot be read). */
    private static String calendar()
    {
        // Posts the account's form fields to the download endpoint. Any I/O error, including the
        // one getInputStream throws for an error status, yields an empty string, so the await
        // condition simply stays false.
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "ics/download.php").openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write("username=jane&password=secret".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = conn.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }

    @Test
    public void secureTimeComesFromTheServer() throws Exception
    {
        start();
        // The secure time is polled until it is set, and it must then be within a minute of the
        // machine's clock.
        await(() -> App.data().getSecureTimeMs() > 0, "secure time synced");
        assertTrue(Math.abs(App.data().getSecureTimeMs() - System.currentTimeMillis()) < 60000);
    }

    @Test
    @Config(shadows = WebJobsTest.PostRecordingWebView.class)
    public void creditsClaimedOnASessionAndOnTheClaimPageAreListedAndCertified() throws Exception
    {
        MainTabsActivity main = start();
        UserProfile up = App.data().getUserProfile();

        // logged out, the credit list's button opens the login page; the account's password has a
        // space and signs in it, its name is an e-mail address
        CreditListActivity list = ContactsJobsTest.open(main, "urn:norbera:all:agenda:credit:", CreditListActivity.class);
        // With nobody logged in, the action bar button leads to the login page.
        list.onActionBarClick();
        EPWebActivity loginPage = ContactsJobsTest.next(list, EPWebActivity.class);
        send(find(loginPage.getWindow().getDecorView(), EPWebView.class), loginJson("pat+events@example.com", "Pw! 7%x"));
        // A successful login means both a logged-in profile and the login page finishing.
        await(() -> up.IsLoggedIn() && loginPage.isFinishing(), "login from the credit list");

        // two sessions' credit buttons, confirmed: the claims are stored and synced to the server
        for (String id : new String[] { "1002", "1004" })
        {
            // Each session's detail screen has a view tagged credit, and the positive button of
            // its dialog confirms the claim.
            SessionDetailActivity detail = SessionDetailJobsTest.openSession(main, id);
            detail.getWindow().getDecorView().findViewWithTag("credit").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // GetSyncedIds fills this list during the wait, and the condition needs both claimed ids
        // in it.
        java.util.List<String> synced = new java.util.ArrayList<String>();
        await(() -> up.GetSyncedIds("agenda", "credit", synced, true) && synced.contains("1002") && synced.contains("1004"), "credits synced");

        // the claim page of another session records its credit on the server ...
        String claim = served(main, "urn:norbera:all:credit:id:1008", "/attendee/index.php?subpage=credits&os=android&id=1008");
        // The server's reply to the replayed claim post must confirm session 1008.
        assertTrue(claim, claim.contains("Credit claimed for session 1008"));
        // ... which the next sync brings to the credit list
        sync(up);
        // The credit list is opened again after the sync, so it reads the updated profile.
        list = ContactsJobsTest.open(main, "urn:norbera:all:agenda:credit:", CreditListActivity.class);
        // Rows are read through the list view's adapter, building each child view so its texts can
        // be searched.
        android.widget.ExpandableListView rows = find(list.getWindow().getDecorView(), android.widget.ExpandableListView.class);
        android.widget.ExpandableListAdapter credits = rows.getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < credits.getGroupCount(); g++)
            for (int i = 0; i < credits.getChildrenCount(g); i++)
                shown.append(ContactsJobsTest.texts(credits.getChildView(g, i, false, null, rows)));
        // All three sessions must show by title, including the one claimed on the server page.
        for (String title : new String[] { "Building Android Apps", "Offline Data with SQLite", "Testing Without Devices" })
            assertTrue(shown.toString(), shown.toString().contains(title));

        // the certificate page, posted with the password encoded once, names the user and the sessions
        String certificate = served(main, "urn:norbera:all:certificate::", "/attendee/index.php?subpage=certificates&os=android&id=");
        // The certificate must name the user and list the three sessions in this order.
        assertTrue(certificate, certificate.contains("Pat Lee")
                && certificate.contains("<li>Session 1002</li><li>Session 1004</li><li>Session 1008</li>"));
    }

    @Test
    public void eventPickerListsTheServedEventFindsItByCodeAndOpensIt() throws Exception
    {
        MainTabsActivity main = start();
        // The event list comes from the server, and the wait ends when exactly one event shows.
        EventSelectionActivity picker = ContactsJobsTest.open(main, "urn:norbera:all:event::", EventSelectionActivity.class);
        await(() -> picker.NumDefinesListViewItems() == 1, "events listed");
        assertTrue(ContactsJobsTest.texts(picker.DefinesListViewItemView(null, null, 0)).contains("Sample Event"));

        // the search by the event's code finds it, and a tap opens its page, which offers to open it
        picker.getWindow().getDecorView().findViewWithTag("event:find").performClick();
        // next reads the search screen started from the picker.
        EventFindActivity search = ContactsJobsTest.next(picker, EventFindActivity.class);
        // The event code goes into the first EditText, and the view tagged event:findcode runs the
        // search.
        find(search.getWindow().getDecorView(), android.widget.EditText.class).setText("sample26");
        search.getWindow().getDecorView().findViewWithTag("event:findcode").performClick();
        await(() -> search.NumDefinesListViewItems() == 1, "event found by code");
        // Choosing the only result opens the event's detail screen, which must show the event's
        // name and a visible open control.
        search.DefinesListViewOnItemClick(null, 0);
        EventDetailActivity event = ContactsJobsTest.next(search, EventDetailActivity.class);
        await(() -> ContactsJobsTest.texts(event.getWindow().getDecorView()).contains("Sample Event"), "event page");
        assertEquals(View.VISIBLE, event.getWindow().getDecorView().findViewWithTag("event:open").getVisibility());
    }

    @Test
    @Config(shadows = WebJobsTest.PostRecordingWebView.class)
    public void exportedContactsAreShownOnTheServerPage() throws Exception
    {
        MainTabsActivity main = start();
        // A contact card is decoded from MECARD text and stored with AddWithPrivate under a
        // last-name and first-name key.
        MECard jane = new MECard();
        jane.Decode("MECARD:N:Doe,Jane;ORG:Acme;EMAIL:jane@acme.com;;");
        App.data().getUserProfile().AddWithPrivate("contact", "mecard", "Doe:Jane", "1765700000", jane.Encode(-1));

        ContactListActivity list = ContactsJobsTest.open(main, "urn:norbera:all:contacts::", ContactListActivity.class);
        // Choosing the export filter item opens a WebActivity whose post to the server page is
        // recorded, and served replays it.
        list.onFilterItem(new FilterItem("export_contact_info", "", 0, FilterItem.Type.PRIMARY));
        ContactsJobsTest.next(list, WebActivity.class);
        String page = served("/web/page.php?page=contact&project=sampleevent&");
        // The page must list the card's name, organisation and e-mail as one list item.
        assertTrue(page, page.contains("<li><b>Jane Doe</b><br>Acme<br>jane@acme.com</li>"));
    }

    // ------------------------------------------------------------------ helpers

    /** Launches the URN and builds the web screen it starts; returns what the server answers its post. */
    private static String served(Activity from, String urn, String path) throws Exception
    {
        // Earlier started activities are cleared, so next finds the web screen this URN opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(NorbeRaLaunchFactory.LaunchURN(from, urn));
        ContactsJobsTest.next(from, WebActivity.class);
        return served(path);
    }

    /**
     * What the stand-in answers the post the last built web screen made to the given path: the test
     * plays the web view, which Robolectric does not load.
     */
    private static String served(String path) throws Exception
    {
        // The recording shadow keeps the URL and body of the last post. The URL must be on the
        // local server and contain the expected path, with anything after it allowed.
        String url = WebJobsTest.PostRecordingWebView.lastUrl;
        assertTrue(url, url != null && url.contains("127.0.0.1:8765" + path));
        // (escaping what the web view escapes in an address)
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + new URL(url).getFile().substring(1).replace("|", "%7C")).openConnection();
        conn.setDoOutput(true);
        // The recorded bytes are sent unchanged as the POST body.
        conn.getOutputStream().write(WebJobsTest.PostRecordingWebView.lastData);
        try (InputStream in = conn.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static MainTabsActivity start() throws Exception
    {
        return StartTest.launch(MainTabsActivity.class);
    }

    /** Opens a local page and posts to its handler what the page's form would post. */
    private static EPWebView post(Activity from, String pageUrn, String json) throws Exception
    {
        // open launches the page URN and builds the EPWebActivity. The EPWebView is the first one
        // found in a depth-first walk of its window.
        EPWebActivity activity = ContactsJobsTest.open(from, pageUrn, EPWebActivity.class);
        EPWebView web = find(activity.getWindow().getDecorView(), EPWebView.class);
        send(web, json);
        return web;
    }

    /** Posts to the page's handler what the page's form would post. */
    private static void send(EPWebView web, String json)
    {
        assertNotNull(web);
        // The bridge object that the page's JavaScript would call is taken from the shadow by its
        // registered name. RetrieveData receives the JSON as the form would send it, and idling
        // lets the page react.
        Object bridge = shadowOf(web).getJavascriptInterface(EPWebView.JS_BRIDGE_NAME);
        ((EPWebView.ExternalJSListener) bridge).RetrieveData(json);
        idle();
    }

    private static String loginJson(String user, String password)
    {
        // Values are inserted between quotes as they are, with no JSON escaping, so they must not
        // contain quotes or backslashes.
        return "{\"urn\":\"" + UPLoginWebAction.URN_LOGIN + "\",\"username\":\"" + user + "\",\"password\":\"" + password + "\"}";
    }

    /** Logs in on the login page as the user would; returns the page's screen. */
    private static EPWebActivity login(Activity from, String user, String password) throws Exception
    {
        UserProfile up = App.data().getUserProfile();
        EPWebView page = post(from, "urn:norbera:all:webview:link:login_login.html", loginJson(user, password));
        // The login page's screen is read from the web view's activity field, and the wait also
        // requires that screen to be finishing.
        await(() -> up.IsLoggedIn() && page.activity.isFinishing(), "login of " + user);
        return (EPWebActivity) page.activity;
    }

    private static void sync(UserProfile up) throws Exception
    {
        // Slot 0 is set by the success callback and slot 1 by the failure callback. The wait ends
        // at either, but the sync must have succeeded.
        final boolean[] done = new boolean[2];
        UserProfile.UserProfileHandler handler = new UserProfile.UserProfileHandler()
        {
            public void UserProfileUpdate(UserProfileItem item) { }
            public void UserProfileSyncSuccess() { done[0] = true; }
            public void UserProfileSyncFailure(int err, String errMsg) { done[1] = true; }
        };
        // The handler is registered before Sync starts so no callback is missed, and unregistered
        // afterwards so later syncs leave these flags alone.
        up.Register(handler);
        assertTrue(up.Sync("normal"));
        await(() -> done[0] || done[1], "sync");
        up.UnRegister(handler);
        assertTrue(done[0]);
    }

    /** The uploaded photo's link in the image library (the gallery's source), or null. */
    private static String photoLink()
    {
        // Returns the first entry, in library order, whose URL is under the server's uploads path.
        DownloadLibrary images = App.data().getDownloadLibraryManager().getImageLibrary();
        for (int i = 0; i < images.GetNumItems(); i++)
            if (images.GetItem(i).GetURL().startsWith(SERVER + "uploads/"))
                return images.GetItem(i).GetURL();
        return null;
    }

    static void await(BooleanSupplier condition, String what) throws Exception
    {
        // The limit is 45 seconds of wall time. Each round advances the main looper by 100 ms and
        // sleeps 20 ms of real time, and a final idle runs whatever was posted after the condition
        // became true.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        idle();
    }

    /** The shown dialog whose texts contain text. */
    private static AlertDialog dialogWith(String text)
    {
        // Only dialogs that are still showing count, and the first whose texts contain the string
        // is returned.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && ContactsJobsTest.texts(d.getWindow().getDecorView()).contains(text))
                return (AlertDialog) d;
        throw new AssertionError("no dialog showing " + text);
    }

    private static void idle()
    {
        // 300 ms of looper time runs posted work without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String local(int id)
    {
        // Localized strings are looked up by numeric id through EPLocal, so checks match the text
        // the screens show.
        return com.norbera.common.Utils.EPLocal.getString(id);
    }

    private static View withText(View view, String text)
    {
        // contentEquals compares the string with the view's CharSequence, so a TextView matches
        // only when its whole text is equal. Children are searched depth-first, and the first
        // match wins.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static <V extends View> V find(View view, Class<V> cls)
    {
        // Pre-order depth-first walk that returns the first view of the class, or null when there
        // is none.
        if (cls.isInstance(view))
            return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                V found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }
}
