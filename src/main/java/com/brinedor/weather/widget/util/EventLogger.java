package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * The widget's analytics events. No analytics service is wired in, so each event goes to the
 * Android log.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
