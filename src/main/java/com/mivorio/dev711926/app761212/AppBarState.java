/*
 * Plain int constants from 0 to 3 name the moments at which an interstitial's pending action may
 * run; the class cannot be instantiated.
 */
package com.mivorio.dev711926.app761212;

/**
 * When an interstitial's pending action runs: before the ad shows, after it shows, when the
 * screen pauses, or when it resumes.
 */
public final class AppBarState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_PAUSE = 2;
    public static final int ON_RESUME = 3;

    private AppBarState() {
    }
}
