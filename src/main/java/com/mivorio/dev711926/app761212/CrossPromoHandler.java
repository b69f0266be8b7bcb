/*
 * Interface through which a screen passes its create, resume and pause events to cross-promotion
 * code.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;

/**
 * Handler of cross-promotion ads, told of each screen's lifecycle.
 */
public interface CrossPromoHandler {

    void dispatchCreate(Activity activity);

    void dispatchResume(Activity activity);

    void dispatchPause(Activity activity);
}
