/*
 * Broadcast action strings, each the package name plus a suffix so they do not clash with other
 * apps' actions. AddImageFragment and DefaultFragment send ACTION_CLICK_SKIN once a background is
 * applied.
 */
package com.brinedor.weather.widget;

public class WidgetActions {

    private static final String PACKAGE_NAME = AppConstants.PACKAGE_NAME;

    /**
     * These values are built from AppConstants.PACKAGE_NAME when the class loads, so changing the
     * package name changes every action string, and any receiver filter must use the same values.
     */
    public static final String ACTION_UPDATE_WEATHER = PACKAGE_NAME + ".ACTION_UPDATE_WEATHER";
    public static final String ACTION_CLICK_REFRESH = PACKAGE_NAME + ".CLICK_REFRESH";
    public static final String ACTION_CLICK_SKIN = PACKAGE_NAME + ".CLICK_SKIN";
    public static final String ACTION_CLICK_WIDGET = PACKAGE_NAME + ".CLICK_WIDGET";
    public static final String ACTION_CLICK_SETTING = PACKAGE_NAME + ".CLICK_SETTING";
    public static final String ACTION_INSTALLED_MAINAPP = PACKAGE_NAME + ".INSTALLED_MAINAPP";
    public static final String ACTION_REMOVE_MAINAPP = PACKAGE_NAME + ".REMOVE_MAINAPP";

    public static final String ACTION_UPTIME = PACKAGE_NAME + ".UPTIME";
    public static final String ACTION_CLOCK_WIDGET_BACKGROUND =
        PACKAGE_NAME + ".CLOCK_WIDGET_BACKGROUD";

}
