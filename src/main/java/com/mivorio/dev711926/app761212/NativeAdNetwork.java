/*
 * A no-op ad network that fulfils the AdNetworkBase contract without ever showing an ad.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The native ad network, which is disabled: it never shows anything and its container id is 0.
 */
public final class NativeAdNetwork extends AdNetworkBase {

    @Override
    public boolean show(Activity activity, ViewGroup container, int flags) {
        return false;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean showIn(Activity activity, View container) {
        return false;
    }

    @Override
    protected int getContainerId() {
        return 0;
    }
}
