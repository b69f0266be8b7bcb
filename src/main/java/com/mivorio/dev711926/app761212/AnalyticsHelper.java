package com.mivorio.dev711926.app761212;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for logging analytics events through Flurry
 */
public final class AnalyticsHelper {

    /**
     * logs a page_view event
     *
     * @param pageName the pageName to log with page_view
     */
    public static void logPageView(final String pageName) {
        // Nothing is logged unless a session is active.
        if (FlurryAgent.isSessionActive()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev711926.app761212");
            // A null or empty pageName omits activity_type instead of logging an empty value.
            if (pageName != null && !pageName.equals("")) {
                params.put("activity_type", pageName);
            }
            FlurryAgent.logEvent("page_view", params);
        }
    }

    /**
     * Indicates if flurry is enabled and we can use it
     *
     * @return true or false
     */
    public static boolean isFlurryEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Ends the Flurry session if it is enabled
     */
    public static void endFlurrySession() {
        // The session is ended only while one is active.
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(MivorioApplication.getContext());
        }
    }

    /**
     * Log Banner Ad impression
     */
    public static void logBannerAdView() {
        // Same check as logPageView; the event carries only package_name.
        if (FlurryAgent.isSessionActive()) {
            final Map<String, String> bannerImpression = new HashMap<String, String>();
            bannerImpression.put("package_name", "com.mivorio.dev711926.app761212");
            FlurryAgent.logEvent("banner_ad", bannerImpression);
        }
    }
}
