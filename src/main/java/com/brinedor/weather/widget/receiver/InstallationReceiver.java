/*
 * Watches package install and removal broadcasts for the main weather app's package and passes
 * them on to the widget. On the first handled install it sets a preference flag, logs an event and
 * tells WidgetProvider the app is present. If the app is then found installed, it also launches
 * the app and starts the periodic refresh. A removal logs an event and tells WidgetProvider the
 * app is gone.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PreferenceHelper;

/**
 * 接收安装和卸载广播
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both a null intent and one without a data URI are dropped, because the package name is
        // read from the data URI's scheme-specific part.
        if (intent == null || intent.getData() == null) return;

        String action = intent.getAction();
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                //安装

                if (!"com.brinedor.temperature.weather".equals(packageName)) return;
                // This receiver only ever sets the flag to true, so every later install of the
                // package, including a reinstall after removal, returns here.
                boolean installed = PreferenceHelper.getBoolean(context, "first_installed", false);
                if (installed) return;
                PreferenceHelper.putBoolean(context, "first_installed", true);        //意味着单次安装

                EventLogger.logEvent("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp");

                WidgetProvider.broadcastAction(context, WidgetProvider.ACTION_WIDGET_INSTALLED_MAIN_APP);

                //判断是否安装了应用
                if (AppStoreLauncher.isMainAppInstalled(context)) {

                    PackageManager packageManager = context.getPackageManager();

                    // A null launch intent fails at addFlags and is swallowed along with any start
                    // failure, so the refresh scheduling below still runs.
                    try {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");

                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(launchIntent);
                    } catch (Exception e) {

                    }

                    PeriodicRefreshReceiver.schedulePeriodicRefresh(context);       // Schedule periodic refresh when first installed
                }


                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                //卸载


                if (!"com.brinedor.temperature.weather".equals(packageName)) break;

                EventLogger.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");

                WidgetProvider.broadcastAction(context, WidgetProvider.ACTION_WIDGET_REMOVE_MAIN_APP);
                break;
        }

    }
}
