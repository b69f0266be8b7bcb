package com.flurry.android;

/**
 * Stand-in of the Flurry SDK's session listener (see {@link FlurryAgent}).
 */
public interface FlurryAgentListener {

    /**
     * Called when the session starts.
     */
    void onSessionStarted();
}
