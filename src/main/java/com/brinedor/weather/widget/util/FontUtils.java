package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public final class FontUtils {
    private static Typeface defaultTypeface;

    private FontUtils() {
    }

    /** The widget's temperature typeface, a system family, made once. */
    public static synchronized Typeface getDefaultTypeface() {
        // The typeface is created lazily under the class lock, so every caller shares one
        // instance.
        if (defaultTypeface == null) {
            defaultTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return defaultTypeface;
    }
}
