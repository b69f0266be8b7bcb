package com.mivorio.dev711926.app761212;

import com.flurry.android.a;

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
        // Nothing is logged unless a.a() returns true.
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev711926.app761212");
            // A null or empty pageName omits activity_type instead of logging an empty value.
            if (pageName != null && !pageName.equals("")) {
                params.put("activity_type", pageName);
            }
            a.a("page_view", params);
        }
    }

    /**
     * Indicates if flurry is enabled and we can use it
     *
     * @return true or false
     */
    public static boolean isFlurryEnabled() {
        return a.a();
    }

    /**
     * Ends the Flurry session if it is enabled
     */
    public static void endFlurrySession() {
        // a.b() is called only when a.a() returns true.
        if (a.a()) {
            a.b();
        }
    }

    /**
     * Log Banner Ad impression
     */
    public static void logBannerAdView() {
        // Same check as logPageView; the event carries only package_name.
        if (a.a()) {
            final Map<String, String> bannerImpression = new HashMap<String, String>();
            bannerImpression.put("package_name", "com.mivorio.dev711926.app761212");
            a.a("banner_ad", bannerImpression);
        }
    }
}
