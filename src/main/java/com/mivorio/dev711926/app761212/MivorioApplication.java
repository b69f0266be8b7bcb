/*
 * Runs once per process before any activity or service is created, so everything it sets up is
 * ready before other classes run.
 */
package com.mivorio.dev711926.app761212;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * The app's Application: keeps the application context for code that has no Context of its own,
 * and starts the Flurry session, which logs the app launch.
 */
public class MivorioApplication extends Application {
    /**
     * Static so that code without a Context can reach it; it stays null until onCreate runs.
     */
    private static Context context;

    /**
     * The application context, set in onCreate.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Registered before the session is started, so the listener is already in place when the
        // session begins.
        FlurryAgent.registerListener(new AppLaunchListener());
        FlurryAgent.onStartSession(this);
    }
}
