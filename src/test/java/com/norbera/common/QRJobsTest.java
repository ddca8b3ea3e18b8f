/*
 * Exercises the QR features from image to screen: scan encodes the wanted text as a 240-pixel QR
 * image with ZXing, writes it as a PNG and points CameraManager at it through a system property,
 * so the scanner decodes that picture once its surface appears. The scanner controller is kept in
 * a field and paused after each scan and after each test, and the property is cleared, so the
 * camera is released before the next scanner opens. Results are read from started intents, toasts,
 * dialogs, the user profile's contacts and scan history, and for the QR track screen from its
 * hidden WebView and JavaScript bridges. GraphicsMode NATIVE gives real bitmaps, which the share
 * test reads back with ZXing.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Utils.EPLocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * QR: the scanner (QRActivity fed by the camera stand-in with a QR picture made here)
 * opening a URN or a URL or saving a contact card, its modes and gates; the scan history; sending
 * and sharing the own card; the QR track screen for a session and the event's decoder page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRJobsTest
{
    /**
     * Controller of the latest scanner built by scan; tests pause it before the next scan so only
     * one scanner holds the camera, and closeCamera pauses the last one.
     */
    private ActivityController<? extends QRActivity> scanner;

    @After
    public void closeCamera()
    {
        // the camera stand-in lives as long as the class loader: release it as leaving the screen does
        if (scanner != null)
            scanner.pause();
        // Clearing the property keeps the next test from reading an old image.
        System.clearProperty(CameraManager.IMAGE_PROPERTY);
    }

    @Test
    public void scannedUrnAndUrlOpenTheirTargetsAndFillTheHistory() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // a session link opens the session and is remembered
        QRActivity qr = scan(main, "urn:norbera:all:qr::", QRActivity.class, "urn:norbera:all:agenda:id:1001");
        // The scanner itself starts the session page for the scanned URN, with tid 1001.
        Intent session = shadowOf(qr).getNextStartedActivity();
        assertNotNull(session);
        assertEquals(SessionDetailActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("1001", session.getStringExtra("tid"));
        // Paused before the next scan so the camera is free for the new scanner.
        scanner.pause();

        // a web address opens in the browser and is remembered
        qr = scan(main, "urn:norbera:all:qr::", QRActivity.class, "https://example.org/booth?id=7");
        Intent web = shadowOf(qr).getNextStartedActivity();
        assertNotNull(web);
        // A web address leaves the app as a plain ACTION_VIEW with the address unchanged as data.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/booth?id=7", web.getDataString());
        scanner.pause();

        // the history lists both by their titles, and a row opens its target again
        QRHistoryActivity history = ContactsJobsTest.open(main, "urn:norbera:all:qr:history:", QRHistoryActivity.class);
        ListView rows = list(history);
        String texts = ContactsJobsTest.texts(list(history));
        assertEquals(texts, 2, rows.getAdapter().getCount());
        assertTrue(texts, texts.contains("Opening Keynote") && texts.contains("https://example.org/booth?id=7"));
        // Row order isn't asserted, so the row whose texts contain https is found first and the
        // other row is the session.
        int webRow = ContactsJobsTest.texts(rows.getAdapter().getView(0, null, rows)).contains("https") ? 0 : 1;
        // performItemClick with the row's view and position drives the list's click listener as a
        // tap would.
        rows.performItemClick(rows.getAdapter().getView(webRow, null, rows), webRow, 0);
        assertEquals("https://example.org/booth?id=7", shadowOf(history).getNextStartedActivity().getDataString());
        rows.performItemClick(rows.getAdapter().getView(1 - webRow, null, rows), 1 - webRow, 0);
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("1001", again.getStringExtra("tid"));

        // a link of another event is refused
        qr = scan(main, "urn:norbera:all:qr::", QRActivity.class, "urn:norbera:otherevent:agenda:id:1001");
        // A URN naming another event is rejected with a toast and nothing starts; the scanner is
        // left for closeCamera to pause.
        assertEquals("Invalid URN.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(qr).getNextStartedActivity());
    }

    @Test
    public void scannedContactCardIsSavedOnceAndListedInTheContactHistory() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        // N holds surname then given name, so the saved card must show Jane Doe and keep the ORG
        // value.
        String card = "MECARD:N:Doe,Jane;ORG:Acme;EMAIL:jane@acme.com;;";

        // The contact history URN opens QRHistoryActivity, and scan taps its scan button to reach
        // the scanner.
        QRActivity qr = scan(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class, card);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        assertTrue(dialogTexts().contains("Jane Doe"));
        // Confirming saves the card and finishes the scanner.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(qr.isFinishing());
        ArrayList<Map<String, String>> contacts = new ArrayList<>();
        // GetContacts fills the list and returns its count; the stored val is the card text,
        // decoded back here to check the organisation.
        assertEquals(1, App.data().getUserProfile().GetContacts(contacts));
        MECard saved = new MECard();
        assertTrue(saved.Decode(contacts.get(0).get("val")));
        assertEquals("Acme", saved.GetOrg());
        scanner.pause();

        // the same card again: "already exists", nothing added
        scan(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class, card);
        // A dialog other than the first shows a new one was raised, and the contact count stays at
        // 1.
        assertNotSame(save, ShadowDialog.getLatestDialog());
        assertTrue(dialogTexts().contains(EPLocal.getString(15)));
        assertEquals(1, App.data().getUserProfile().GetContacts(contacts));
        scanner.pause();

        // a card without a first name is not taken
        scan(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class, "MECARD:N:Smith;;");
        assertEquals(EPLocal.getString(86), ShadowToast.getTextOfLatestToast());

        // the contact history shows the scanned card; its row opens the stored contact
        QRHistoryActivity history = ContactsJobsTest.open(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class);
        ListView rows = list(history);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(ContactsJobsTest.texts(row).contains("Jane Doe"));
        rows.performItemClick(row, 0, 0);
        Intent contact = shadowOf(history).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        // A tap on the row passes the stored contact's idx as the id extra.
        assertEquals(contacts.get(0).get("idx"), contact.getStringExtra("id"));
    }

    @Test
    public void scannerModesAndTheBadgeScanGate() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        // raw mode hands the text back to the caller
        QRActivity qr = scan(main, "urn:norbera:all:qr:rawdata:", QRActivity.class, "  ticket-4711 ");
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // The text comes back trimmed: the spaces around "  ticket-4711 " are gone.
        assertEquals("ticket-4711", shadowOf(qr).getResultIntent().getStringExtra("data"));
        scanner.pause();

        // the web-only scanner refuses what is no web address
        qr = scan(main, "urn:norbera:all:qr:new:", QRActivity.class, "urn:norbera:all:agenda:id:1001");
        // This mode refuses a URN: nothing starts and a dialog explains why.
        assertNull(shadowOf(qr).getNextStartedActivity());
        assertTrue(dialogTexts().contains(EPLocal.getString(582)));
        scanner.pause();

        // badge scanning blocked for logged-out users: no card is taken
        ContactsJobsTest.setDefines("EP_BLOCK_BADGE_SCAN", "true");
        scan(main, "urn:norbera:all:qr::", QRActivity.class, "MECARD:N:Doe,Jane;;");
        assertTrue(dialogTexts().contains(EPLocal.getString(513)));
        assertEquals(0, App.data().getUserProfile().GetScannedHistory(new ArrayList<Map<String, String>>()));
    }

    @Test
    public void sendAndShareShowTheOwnCardAsAReadableQrCode() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);

        ShareContactActivity share = ContactsJobsTest.open(main, "urn:norbera:all:sharecontact::", ShareContactActivity.class);
        assertTrue(ContactsJobsTest.texts(share.getWindow().getDecorView()).contains(EPLocal.getString(215)));
        // its button opens the own card form
        share.getWindow().getDecorView().findViewWithTag("qr:mycontact").performClick();
        assertEquals("0", shadowOf(share).getNextStartedActivity().getStringExtra("id"));

        // The own card is stored first, since QRSendActivity encodes it.
        App.data().getUserProfile().AddMyContactInfo("MECARD:N:Muster,Max;ORG:Norbera;EMAIL:max@norbera.test;;");
        QRHistoryActivity history = ContactsJobsTest.open(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class);
        history.getWindow().getDecorView().findViewWithTag("qr:send").performClick();
        QRSendActivity send = ContactsJobsTest.next(history, QRSendActivity.class);
        assertTrue(ContactsJobsTest.texts(send.getWindow().getDecorView()).contains("Max Muster"));
        // Reading the pixels needs the NATIVE graphics mode set on the class; the drawable is
        // expected to be a BitmapDrawable.
        ImageView image = send.mQrImageView;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixels go through ZXing's luminance source and hybrid binarizer, so the test proves
        // the image really scans to the card, not only that some image was set.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        MECard card = new MECard();
        assertTrue(read, card.Decode(read));
        assertEquals("Max", card.GetFirstName());
        assertEquals("max@norbera.test", card.GetEmail());
    }

    @Test
    public void qrTrackShowsTheSessionAndTheDecoderPageAnswers() throws Exception
    {
        MainTabsActivity main = StartTest.launch(MainTabsActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // Registers camera 0 with the platform camera service, with sensor orientation 90, before
        // the track screen opens.
        android.hardware.camera2.CameraManager cameras = (android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(cameras).addCamera("0", characteristics);

        // logged out, the track link leads to the login page
        assertTrue(NorbeRaLaunchFactory.LaunchURN(main, "urn:norbera:all:qr:qrtrack:agenda=1001"));
        assertTrue(String.valueOf(shadowOf(main).getNextStartedActivity().getExtras()).contains("login_login.html"));

        QRTrackActivity track = scan(main, "urn:norbera:all:qr:qrtrack:agenda=1001", QRTrackActivity.class, "BADGE-0042");
        // The title comes from agenda 1001; the indicator stays visible while the decoder page is
        // still working.
        assertEquals("Opening Keynote", ((TextView) track.findViewById(R.id.session_title)).getText().toString());
        assertEquals(View.VISIBLE, track.findViewById(R.id.activity_indicator).getVisibility());

        // the event's decoder page gets the badge; what its script does (Robolectric runs no script)
        // goes through its bridges: the scan is stored for the session and the outcome posted back
        java.lang.reflect.Field hidden = QRTrackActivity.class.getDeclaredField("invisibleWebview");
        // invisibleWebview is reached by reflection; its last loaded HTML must carry the code
        // argument as shown, fn set to qrtrack and an epConnect.Set call for agenda 1001.
        hidden.setAccessible(true);
        WebView page = (WebView) hidden.get(track);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("('QkFER0UtMDA0Mg==')") && html.contains("var fn = 'qrtrack'")
                && html.contains("epConnect.Set('agenda', 'qrtrack', '1001', "));
        ((EPConnectListener) shadowOf(page).getJavascriptInterface("epConnectListener"))
                .Set("conn1", "agenda", "qrtrack", "1001", "1765700000000", "store", "BADGE-0042");
        // The connection id conn1 passed to Set is echoed in the SetResponse call evaluated on the
        // page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("epConnect.SetResponse('conn1'"));
        ((EPViewListener) shadowOf(page).getJavascriptInterface("epViewListener"))
                .PostMessage("{\"success\":\"true\",\"msg\":\"qrtrack\",\"data\":\"Set in EPConnect\"}");
        // After the success message posted through epViewListener, the note shows the success
        // text, the indicator hides and the count reads one.
        idle();
        TextView note = track.findViewById(R.id.notification_text);
        assertEquals(EPLocal.getString(573), note.getText().toString());
        assertEquals(View.INVISIBLE, track.findViewById(R.id.activity_indicator).getVisibility());
        assertEquals("1 (1 " + EPLocal.getString(579) + ")", ((TextView) track.findViewById(R.id.scanned_count)).getText().toString());
        // A failure with "Failed to decode" shows "Invalid QR Code"; after 2.1 s of idling the
        // note is GONE.
        track.PostMessage("{\"success\":\"false\",\"msg\":\"qrtrack\",\"data\":\"Failed to decode\"}");
        idle();
        assertEquals("Invalid QR Code", note.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, note.getVisibility());
        scanner.pause();

        // a plain code in the contact scanner opens the decoder screen on it
        QRActivity qr = scan(main, "urn:norbera:all:qr:contact:", QRHistoryActivity.class, "BADGE-0042");
        // The contact scanner hands this plain code to the decoder screen with fn scan; in this
        // page the code argument appears percent-escaped.
        CustomIntHtmlViewActivity decoder = ContactsJobsTest.next(qr, CustomIntHtmlViewActivity.class);
        String screen = shadowOf(decoder.mWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(screen, screen.contains("('QkFER0UtMDA0Mg%3D%3D')") && screen.contains("var fn = 'scan'"));
        scanner.pause();

        // a track link without a table and id closes the screen
        QRTrackActivity bad = Robolectric.buildActivity(QRTrackActivity.class,
                NorbeRaLaunchFactory.CreateIntent(main, "urn:norbera:all:qr:qrtrack:", null)).setup().get();
        // CreateIntent still builds an intent for the bare qrtrack URN; the screen toasts, then
        // finishes after a delay, seen after 2.6 s of idling.
        assertEquals("Invalid URN: Scanning not possible!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(bad.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Points the camera stand-in at a QR code of the text, opens the scanner the URN leads to (or,
     * for a history URN, the scanner its title button opens), lets the surface appear and runs
     * the preview until the frame is decoded.
     */
    private <T extends QRActivity> T scan(Activity from, String urn, Class<?> screen, String text) throws Exception
    {
        // A temporary file, deleted when the JVM exits.
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        // A 240 by 240 matrix; set cells are painted black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ImageIO.write(image, "png", png);
        // CameraManager reads the image path from this property.
        System.setProperty(CameraManager.IMAGE_PROPERTY, png.getAbsolutePath());

        Application app = RuntimeEnvironment.getApplication();
        // Declaring the camera feature and granting CAMERA lets the scanner's camera checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Intent intent = NorbeRaLaunchFactory.CreateIntent(from, urn, null);
        // For the contact history URN the scanner is one tap away: the history screen is built and
        // the intent its qr:scan button starts is used instead.
        if (screen == QRHistoryActivity.class)
        {
            QRHistoryActivity history = Robolectric.buildActivity(QRHistoryActivity.class, intent).setup().get();
            history.getWindow().getDecorView().findViewWithTag("qr:scan").performClick();
            intent = shadowOf(history).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Stored before the surface work, so closeCamera can pause it even if a later step fails.
        scanner = controller;
        SurfaceView surface = find(controller.get().getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        // the surface appears (the stand-in camera answers every frame request, so the one
        // request surfaceCreated makes gives one decoded frame)
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        // A full second of idling lets the decode result reach the main thread and the scanner act
        // on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return controller.get();
    }

    private static String dialogTexts()
    {
        // Collects every text in the latest dialog's window through ContactsJobsTest.texts.
        return ContactsJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The first ListView found depth-first in the window.
     */
    private static ListView list(Activity activity)
    {
        return find(activity.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first search, first match in child order, the root itself included, null when none
     * matches.
     */
    private static <V extends View> V find(View view, Class<V> cls)
    {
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
