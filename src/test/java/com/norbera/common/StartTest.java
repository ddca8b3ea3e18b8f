/*
 * StartTest.launch drives the real start path and leaves the app in the state the other tests
 * build on. It resolves the package's launch intent, builds the splash activity from it, then
 * pumps the main looper and reads each activity the app starts until one of the requested class
 * appears, answering the permission screen on the way. show prints each reached screen's visible
 * texts and renders its decor view into a PNG. collectTexts and tabHost both walk the view tree
 * depth-first, children in index order. TablesTest and WebJobsTest call launch before touching
 * App.data().
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.PermissionRequestActivity;
import com.norbera.common.Activity.SearchListActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Table.LayoutTable;
import com.norbera.common.Utils.FilesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start job, as a user starts the app: the manifest's launcher activity, the splash sequence
 * (answering the permission prompt), then MainTabsActivity with the bundled event's tabs. Each
 * screen reached is printed with its texts and saved as a screenshot under target/screens/.
 * README: {@code mvn -B -ntp test -Dtest=StartTest} starts the app this way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    @Test
    public void firstLaunchOpensTheBundledEventInMainTabs() throws Exception
    {
        // launch returns only once MainTabsActivity has been built from the intent the splash
        // sequence started; otherwise it throws AssertionError after 60 seconds.
        MainTabsActivity main = launch(MainTabsActivity.class);

        // the bundled event is installed and open, its confid stored
        assertEquals("sampleevent", App.data().getCurrentConfid());
        // Each file must exist under the path FilesUtil.getFile resolves for the event; the file
        // name is passed as the failure message, so a missing file is named in the report.
        for (String name : new String[] { "manifest.xml", "course_0.jet", "defines_0.xml", "activity_0.xml" })
            assertTrue(name, new File(FilesUtil.getFile("sampleevent", name)).isFile());
        assertEquals(0, App.getManifest().getVersion());

        // the tabs of its layout table (rows past the tab bar's room go behind "More")
        LayoutTable layout = (LayoutTable) App.data().getTable("layout");
        // The return value of LoadAllItems is taken as the row count, and row 0 is expected to be
        // the first tab.
        assertEquals(6, layout.LoadAllItems());
        assertEquals("Agenda", layout.GetItem(0).GetTitle());
        // The TabHost is searched from the decor view because it can sit at any depth of the
        // window's layout.
        TabHost tabHost = tabHost(main.getWindow().getDecorView());
        assertNotNull(tabHost);
        StringBuilder texts = new StringBuilder();
        collectTexts(tabHost, texts);
        // startsWith is used because collectTexts puts one leading space before each bracketed
        // text in depth-first order. The first two visible texts must be these tab titles, and
        // whatever follows is not checked.
        assertTrue(texts.toString(), texts.toString().startsWith(" [Agenda] [Speakers]"));

        // a screen opened from the tabs asks by its result (100 + index) for a tab, or for an
        // item behind "More", which opens as its own screen
        main.startActivityForResult(new Intent(main, SearchListActivity.class), 0);
        // getNextStartedActivity takes the intent just recorded by startActivityForResult.
        // receiveResult hands result code 101 back to main for request 0; by the 100 + index rule
        // that is index 1, so tab 1 must become current.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 101, null);
        assertEquals(1, tabHost.getCurrentTab());
        main.startActivityForResult(new Intent(main, SearchListActivity.class), 0);
        // 105 asks for index 5, the sixth and last layout row; here the test expects a new
        // activity to be started rather than a tab switch.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 105, null);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    /** Starts the launcher activity and runs the splash sequence until an activity of the given class starts. */
    static <T extends Activity> T launch(Class<T> target) throws Exception
    {
        // The launch intent comes from the launcher entry in the manifest of the application under
        // test; assertNotNull fails if that entry is absent.
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        // setup() takes the splash activity through create, start and resume and makes it visible,
        // so its first posted work is queued before the loop below.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        show(splash.get());

        // The deadline is measured in wall-clock time. Each pass advances the looper's clock, and
        // Thread.sleep gives threads outside the looper real time to run and post back.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            // idleFor advances Robolectric's main-looper clock by 250 ms and runs every task due
            // by then, so the splash screen's delayed steps fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
            // Each call removes and returns the oldest recorded started-activity intent, or null
            // when none is waiting, so every started screen is seen exactly once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                continue;
            // An intent without a component becomes "" and is only printed by the last branch.
            String cls = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (cls.equals(PermissionRequestActivity.class.getName()))
            {
                // the user allows what the prompt asks for
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                System.out.println("screen: PermissionRequestActivity (granted)");
                // The result goes back to the splash activity with the original intent, so it
                // arrives under the request code the prompt was started with, as if the user had
                // confirmed.
                shadowOf(splash.get()).receiveResult(next, Activity.RESULT_OK, null);
            }
            else if (cls.equals(target.getName()))
            {
                // Robolectric does not start the recorded intent itself, so the target is built
                // from that intent to keep its extras. The extra 500 ms idle lets work posted
                // during its creation run before it is shown.
                T activity = Robolectric.buildActivity(target, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show(activity);
                return activity;
            }
            else
                System.out.println("screen started: " + cls);
        }
        // Reached only when 60 seconds pass without an activity of the target class being started.
        throw new AssertionError(target.getSimpleName() + " was not reached");
    }

    /** Prints the screen's texts and saves a screenshot of it. */
    static void show(Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " texts:" + texts);

        // Before layout the decor view can measure 0 by 0, and createBitmap rejects zero sizes, so
        // at least a 1 by 1 bitmap is made.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity's simple class name, so a later screen of the same
        // class overwrites it. The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png")))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts)
    {
        // Button and EditText are TextView subclasses and are collected too. Visibility is read
        // from this view alone, not from its parents.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Returns the first TabHost found in pre-order, the view itself before its children, or null
     * when the subtree holds none.
     */
    private static TabHost tabHost(View view)
    {
        if (view instanceof TabHost)
            return (TabHost) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TabHost found = tabHost(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
