/*
 * Smoke tests over the app's wiring. One opens each screen the dashboard links to and checks the
 * views and widget classes its layout must produce. The other reads Glide's private decode format
 * through reflection.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The audio screens open from the dashboard with their controls and widgets, the
 * disabled ad networks show nothing, and the Glide module prefers ARGB_8888.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void audioScreensOpenFromTheDashboardWithTheirWidgets() throws Exception {
        // The host registers the audio services so the opened screens can bind them. It is closed
        // at the end to destroy them.
        AppHost host = new AppHost();
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Only rows the RecyclerView has already created are clicked.
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).performClick();
            // Each click must start exactly one activity, and getNextStartedActivity consumes it.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // The screen class is taken from the intent's component. That intent is passed on, so
            // the screen sees the same extras.
            Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            assertEquals(started.getComponent().getClassName(), screen.getClass().getName());
            assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
            assertTrue(screen.findViewById(R.id.music_controls) instanceof MaxTextureSizeLinearLayout);
            assertTrue(screen.findViewById(R.id.play).isShown());
            // Nothing is added to the ad container.
            assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        }
        host.close();
    }

    @Test
    public void glideLoadsTheModuleFromTheManifestAndPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is made accessible before invoking it.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
