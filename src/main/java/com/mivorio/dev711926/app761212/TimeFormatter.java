/*
 * Turns a millisecond time into minutes and zero-padded seconds for the player's position and
 * length labels.
 */
package com.mivorio.dev711926.app761212;

import java.util.Locale;

/**
 * Formats a time in ms as m:ss, for example 75000 as "1:15". A negative time shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Drops the leftover milliseconds rather than rounding: 75999 becomes 75 seconds, which
        // shows as 1:15.
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes do not wrap into hours: 3600000 ms shows as 60:00. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
