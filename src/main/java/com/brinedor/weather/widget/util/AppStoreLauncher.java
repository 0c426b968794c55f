/*
 * Static helpers that ask PackageManager about installed apps and the home screen, and open URLs
 * through an ACTION_VIEW intent that only logs when nothing handles it.
 */
package com.brinedor.weather.widget.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/** Installed-app checks and the store and download links. */
public final class AppStoreLauncher {
    /** The main weather app. */
    private static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    private AppStoreLauncher() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which maps to false. Flags 0 ask
            // for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    /** Installed and enabled. */
    public static boolean isMainAppAvailable(Context context) {
        try {
            // Differs from isMainAppInstalled: an installed but disabled app gives false here.
            return context.getPackageManager().getApplicationInfo(MAIN_APP_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when a home-screen activity is there to show the widget. */
    public static boolean isLauncherReady(Context context) {
        // The intent a home button sends; null means no activity handles it.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().resolveActivity(home, 0) != null;
    }

    public static void openMarket(Context context, String marketUrl) {
        // Passes the URL to view unchanged, with no empty check.
        view(context, marketUrl);
    }

    /** A null or empty url does nothing. */
    public static void openDownloadUrl(String url, Context context) {
        if (!TextUtils.isEmpty(url)) {
            view(context, url);
        }
    }

    private static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no handler, the URL is logged and dropped instead of raising an error to the
        // caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AppStoreLauncher", "nothing opens " + url);
        }
    }
}
