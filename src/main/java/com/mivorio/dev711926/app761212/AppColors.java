/*
 * Reads the accent colour from the current theme through ThemeUtils, and the app's label from the
 * package manager.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;

/**
 * The app's accent colour and its label, as the audio screens show them.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * The accent colour of context's theme.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label. There is one label, whatever the accent colour.
     */
    public static String getAppLabel(Context context, int accentColor) {
        // loadLabel returns a CharSequence, so toString turns it into the String the screens use.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
