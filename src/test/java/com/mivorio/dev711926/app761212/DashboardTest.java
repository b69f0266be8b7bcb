package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The dashboard lists the app's screens and opens the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsScreensAndOpensTheTappedOne() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ShadowLooper.idleMainLooper();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);

        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }

        ClickState.enabled = true;
        ClickState.count = 3;
        View second = recycler.getChildAt(1);
        second.performClick();

        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(classes[1], started.intent.getComponent().getClassName());
        // The tapped item's image and title and the toolbar go along as shared elements; the
        // system bars, absent here, are left out.
        Object transition = started.options.get("android:activity.sceneTransitionInfo");
        assertEquals(Arrays.asList("app_bar_layout", "toolbar", "toolbar"),
                ReflectionHelpers.callInstanceMethod(transition, "getSharedElementNames"));
        assertFalse(ClickState.enabled);
        assertEquals(0, ClickState.count);
    }
}
