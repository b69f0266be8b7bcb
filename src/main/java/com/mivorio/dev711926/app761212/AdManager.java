/*
 * Static front for the screens over one shared FallbackAdManager. Attaching a content ad asks it
 * for the next network, refresh resets its scan index, and resume calls its static preparation
 * step.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Entry point of the screens to the ads: content ads go through a FallbackAdManager, which picks
 * the next network for the layout.
 */
public final class AdManager {
    /**
     * There is one instance for the whole process, so every screen that attaches an ad shares the
     * same fallback index.
     */
    private static final FallbackAdManager fallbackAdManager = new FallbackAdManager();

    private AdManager() {
    }

    /**
     * Asks for the next network to show a content ad in layout (nothing for a null layout).
     */
    public static void attachContentAd(Activity activity, LinearLayout layout) {
        fallbackAdManager.getNextFallbackNetwork(activity, layout);
    }

    /**
     * Starts the fallback scan over, so the next content ad is asked of the first network again.
     */
    public static void refresh() {
        fallbackAdManager.resetFallbackIndex();
    }

    /**
     * Prepares the ads for a screen that comes back.
     */
    public static void resume() {
        FallbackAdManager.prepareResume();
    }
}
