/*
 * Events and properties stay in static memory across sessions, and the getters that read them back
 * have no counterpart in the Flurry SDK.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Flurry analytics agent, under the Flurry SDK's own names. The SDK reports to
 * Flurry's servers under an account key, which the app doesn't ship; this one sends nothing
 * anywhere: it keeps its session flag and the events and properties it is given in memory, so
 * they can be read back.
 */
public final class FlurryAgent {
    private static boolean sessionActive;
    private static final List<FlurryAgentListener> listeners = new ArrayList<FlurryAgentListener>();
    private static final List<String> eventNames = new ArrayList<String>();
    private static final List<Map<String, String>> eventParameters = new ArrayList<Map<String, String>>();
    private static final Map<String, String> properties = new HashMap<String, String>();

    /**
     * Adds a listener that is called when a session starts.
     */
    public static void registerListener(FlurryAgentListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the session and then calls the listeners.
     */
    public static void onStartSession(Context context) {
        sessionActive = true;
        for (FlurryAgentListener listener : listeners) {
            listener.onSessionStarted();
        }
    }

    /**
     * Tells whether a session is active.
     */
    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Ends the session.
     */
    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    /**
     * Logs an event with its parameters (a copy is kept).
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        // Keeps every parameter and returns nothing, whereas the SDK's logEvent returns a
        // FlurryEventRecordStatus and caps an event at ten parameters.
        eventNames.add(eventName);
        eventParameters.add(new HashMap<String, String>(parameters));
    }

    /**
     * Sets a property of the session.
     */
    public static void addSessionProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * The names of the events logged so far, oldest first.
     */
    public static List<String> getEventNames() {
        return Collections.unmodifiableList(eventNames);
    }

    /**
     * The parameters of the event at that index of {@link #getEventNames()}.
     */
    public static Map<String, String> getEventParameters(int index) {
        return Collections.unmodifiableMap(eventParameters.get(index));
    }

    /**
     * The value last set for that property, or null.
     */
    public static String getProperty(String name) {
        return properties.get(name);
    }
}
