/*
 * Reads and writes typed values in one private preferences file through the given Context. Each
 * call fetches the file anew, and each write uses apply, so the new value is visible to reads at
 * once while the disk write finishes in the background.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings and caches, in one preferences file. */
public final class PreferenceHelper {
    private static final String PREFERENCES_NAME = "weather_widget";

    private PreferenceHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE limits the file to this app. Renaming PREFERENCES_NAME would make every
        // read fall back to its default, because the stored settings and caches stay in the old
        // file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }
}
