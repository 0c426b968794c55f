package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

    private DateFormatter() {
    }

    /** The short weekday name ("Mon") of a time given in seconds since the epoch. */
    public static String formatWeekday(long dt) {
        // Multiplying by 1000 turns seconds into milliseconds. A new formatter is made per call
        // because SimpleDateFormat instances must not be shared across threads.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
