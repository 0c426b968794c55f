package com.brinedor.analysist;

import android.content.Context;

/**
 * Stand-in for the maker's analytics library (served by no registry): the user values that go
 * with each analytics event, kept in the app's preferences.
 */
public final class AnalysistSP {
    public static final String PREFERENCES_NAME = "analysist";

    private AnalysistSP() {
    }

    public static void setUserDefaultStringForUUID(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }
}
