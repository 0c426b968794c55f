package com.brinedor.weather.widget.util;

/** Told when the skin screen's work is done (applied or cancelled). */
public interface SkinChangeListener {
    /**
     * This carries no result, so a listener can't tell applied from cancelled.
     */
    void onSkinFinished();
}
