/*
 * Declares the create, resume and pause callbacks that a screen forwards, with itself, to its
 * popup-ad handler.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;

/**
 * Handler of popup ads, told of each screen's lifecycle.
 */
public interface PopupAdHandler {

    void dispatchCreate(Activity activity);

    void dispatchResume(Activity activity);

    void dispatchPause(Activity activity);
}
