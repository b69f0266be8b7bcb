/*
 * Answers whether the device has a connected network, using the ConnectivityManager of the stored
 * application context.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the device's active network, for code that has no Context at hand.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected, whatever its kind.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Relies on MivorioApplication.onCreate having stored the context; before that, getContext
        // returns null and this call fails.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both give null, which isNetworkAvailable
        // turns into false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
