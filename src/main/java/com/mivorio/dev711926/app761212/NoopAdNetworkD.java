/*
 * Defines an AdNetworkBase whose every override is a constant: no ad is shown, availability is
 * always false, and the container id is always zero.
 */
package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * class that represents a network that's disabled - nothing is shown
 */
public final class NoopAdNetworkD extends AdNetworkBase {

    /**
     * constructor
     *
     */
    public NoopAdNetworkD() {
        super();
    }

    @Override
    public final boolean show(final Activity activity, final ViewGroup container, final int flags) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showIn(final Activity activity, final View container) {
        return false;
    }

    @Override
    protected final int getContainerId() {
        // The id is a constant zero and does not depend on any layout, argument or instance state.
        return 0;
    }
}
