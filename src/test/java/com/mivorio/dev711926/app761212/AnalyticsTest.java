/*
 * Checks the Flurry calls the app makes. The Application starts a session and logs an `app_launch`
 * event carrying the package name before any test runs. Building the dashboard activity then logs
 * a `page_view` tagged with the screen and package. Event names and their parameter maps share one
 * index, so a position found in `getEventNames` is passed to `getEventParameters`.
 */
package com.mivorio.dev711926.app761212;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The app reports its launch and each screen it opens to Flurry.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void logsAppLaunchAndDashboardPageView() {
        // The Application has started the session, which logged the launch.
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("com.mivorio.dev711926.app761212", FlurryAgent.getProperty("package_name"));
        List<String> events = FlurryAgent.getEventNames();
        // The last launch is used because earlier test runs in the same process may have logged
        // launches too.
        int launch = events.lastIndexOf("app_launch");
        assertTrue(launch >= 0);
        assertEquals("com.mivorio.dev711926.app761212", FlurryAgent.getEventParameters(launch).get("package_name"));

        // Taking the event count before the activity is built means the page view found below must
        // have been logged by this setup, not by an earlier one.
        int before = events.size();
        Robolectric.buildActivity(Dashboard_000.class).setup();

        int pageView = FlurryAgent.getEventNames().lastIndexOf("page_view");
        assertTrue(pageView >= before);
        Map<String, String> parameters = FlurryAgent.getEventParameters(pageView);
        assertEquals("Dashboard", parameters.get("activity_type"));
        assertEquals("com.mivorio.dev711926.app761212", parameters.get("package_name"));
    }
}
