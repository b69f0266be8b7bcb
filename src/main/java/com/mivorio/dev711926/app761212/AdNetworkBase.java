/*
 * Defines what every ad network must supply: whether it has an ad, which view id holds it, and how
 * it shows an ad into a container. Both show methods report false when nothing appeared.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of an ad network. The manager that chose the network sets fallbackListener and
 * readyToManage before showing it. A network here has no session work of its own, so the
 * lifecycle calls do nothing.
 */
public abstract class AdNetworkBase {
    /**
     * The field is package-private so the choosing manager in this package can assign it directly;
     * it is null until then.
     */
    FallbackListener fallbackListener;
    boolean readyToManage;

    /**
     * Shows an ad in container; false when nothing is shown.
     */
    public abstract boolean show(Activity activity, ViewGroup container, int flags);

    /**
     * Whether the network has an ad to show.
     */
    protected abstract boolean isAvailable();

    /**
     * Shows an ad in container, the view matching getContainerId(); false when nothing is shown.
     */
    protected abstract boolean showIn(Activity activity, View container);

    /**
     * The id of the view that the network shows its ads in.
     */
    protected abstract int getContainerId();

    void dispatchCreate(Activity activity) {
    }

    void dispatchResume(Activity activity) {
    }

    void dispatchPause(Activity activity) {
    }
}
