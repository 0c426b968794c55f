/*
 * Writes usage events as info log lines under the EventLogger tag, so tests count them by exact
 * message; the three-argument form appends " key=value".
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/** Usage events, written to the log. */
public final class EventLogger {
    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }

    public static void logEvent(String name, String key, String value) {
        Log.i(TAG, name + " " + key + "=" + value);
    }
}
