/*
 * Inflates the splash layout under Robolectric and checks that each id from R resolves to a view
 * of the expected type, and that the layout id maps back to its entry name, so any mismatch
 * between the packaged resources and R fails here.
 */
package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.wang.avi.AVLoadingIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resources pipeline: aapt's APK gives exactly the ids of the hand-written R.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void splashLayoutInflatesWithTheIdsOfR()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Inflating with a null parent returns the layout's own root, so findViewById searches the
        // whole layout.
        View root = LayoutInflater.from(app).inflate(R.layout.activity_splash, null);

        assertTrue(root.findViewById(R.id.splash_image_view) instanceof ImageView);
        assertTrue(root.findViewById(R.id.launchimage) instanceof ImageView);
        assertTrue(root.findViewById(R.id.avloadingIndicatorView) instanceof AVLoadingIndicatorView);
        assertEquals("activity_splash", app.getResources().getResourceEntryName(R.layout.activity_splash));
    }
}
