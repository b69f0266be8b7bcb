/*
 * Reads which PlayerType the user chose from the default shared preferences, under the key
 * player_type.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, read from the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when the key is unset. A stored string that names no PlayerType
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
