package com.mivorio.dev711926.app761212;

import android.app.Activity;

/**
 * Handler of interstitial ads, told of each screen's lifecycle.
 */
public interface InterstitialAdHandler {

    void dispatchCreate(Activity activity);

    void dispatchResume(Activity activity);

    void dispatchPause(Activity activity);
}
