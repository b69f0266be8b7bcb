package com.mivorio.dev711926.app761212;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an app screen named by its class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity className from activity.
     */
    public static void start(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
