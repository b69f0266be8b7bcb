package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.view.View;

/**
 * Chooses the next ad network to show when one fails, scanning a fallback index.
 */
public interface FallbackListener {

    /**
     * Starts the scan over at the first fallback.
     */
    void resetFallbackIndex();

    /**
     * Advances to the next fallback network and shows it in target, if one is found.
     */
    void getNextFallbackNetwork(Activity activity, View target);
}
