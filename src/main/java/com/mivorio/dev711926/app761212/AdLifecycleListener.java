/*
 * Callbacks through which the ads learn of a screen's create, resume and pause, each given the
 * activity concerned.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;

/**
 * Listener of the ads, told of each screen's lifecycle.
 */
public interface AdLifecycleListener {

    void dispatchCreate(Activity activity);

    void dispatchResume(Activity activity);

    void dispatchPause(Activity activity);
}
