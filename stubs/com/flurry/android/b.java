package com.flurry.android;

/**
 * Stand-in of the Flurry analytics library's obfuscated session listener, as the app's code
 * names it.
 */
public interface b {

    /**
     * Called when the session starts.
     */
    void a();
}
