/*
 * Build constants. PACKAGE_NAME is used by App to find the main process, by WidgetActions to
 * prefix its actions, and by MainActivity to pick out this widget's own entry; STORE_URL is a
 * store link to the main weather app.
 */
package com.brinedor.weather.widget;

public final class AppConstants {

    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.weather.widget.WeatherClockWidgetBeach";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";

    public static final String STORE_URL =
        "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherClockWidgetBeach";
}
