/*
 * Reacts to the start of a Flurry session by tagging that session and logging one app_launch
 * event.
 */
package com.mivorio.dev711926.app761212;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry callback that logs the app_launch event
 */
final class AppLaunchListener implements FlurryAgentListener {

    @Override
    public final void onSessionStarted() {
        // Attached to the whole session, while the map below sends the same value with the
        // app_launch event only.
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev711926.app761212");
        final Map<String, String> launchEventParameters = new HashMap<String, String>();
        launchEventParameters.put("package_name", "com.mivorio.dev711926.app761212");
        FlurryAgent.logEvent("app_launch", launchEventParameters);
    }
}
