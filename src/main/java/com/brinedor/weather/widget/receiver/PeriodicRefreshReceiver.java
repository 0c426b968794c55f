/*
 * Drives the widget's timed weather refresh through AlarmManager. schedulePeriodicRefresh runs
 * only when the network is available. It asks WeatherClientService for weather at once, then arms
 * an inexact repeating wakeup alarm every 30 minutes. cancelPeriodicRefresh removes that alarm.
 * The alarm's PendingIntent targets WeatherClientService with PERIODIC_ALARM_ACTION, and onReceive
 * also turns that same action into a weather request.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.NetworkChecker;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    /**
     * ONE_MINUTE_MILLIS is 60,000 and ONE_HOUR_MILLIS is 3,600,000, and both fit in an int.
     */
    public static final int ONE_MINUTE_MILLIS = 1 * 60 * 1000;
    public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
    public static final int MILLIS_PER_SECOND = 1000;

    public static final long DELAY_MILLIS = 1000_000;

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherClockWidgetBeach.receiver.action.widget.PERIODIC_ALARM";

    public PeriodicRefreshReceiver() {
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks run before the null check on intent, so when either fails the broadcast is
        // dropped whatever its action.
        if (!NetworkChecker.isNetworkAvailable() || !AppStoreLauncher.isLauncherReady(context)) {
            return;
        }
        if (intent == null) return;

        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case PERIODIC_ALARM_ACTION:
                    WeatherClientService.startWithAction(context, "com.weather.widget.WeatherClockWidgetBeachservice.REQUEST_WEATHER_DAT");
                    break;
            }
        }
    }

    public static void schedulePeriodicRefresh(Context context) {

        if (NetworkChecker.isNetworkAvailable())
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            WeatherClientService.startWithAction(context, "com.weather.widget.WeatherClockWidgetBeachservice.REQUEST_WEATHER_DAT");         //立即启动一次
            
            // 30 × 60,000 = 1,800,000 ms, used both as the delay before the first firing and as
            // the repeat interval.
            int duration = 30 * ONE_MINUTE_MILLIS;

            PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Removes any alarm set earlier with a matching PendingIntent (same service, action
            // and request code 0), so the first firing is timed from this call.
            alarmManager.cancel(alarmIntent);

            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + duration,
                    duration,
                    alarmIntent
            );
        }
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Builds a PendingIntent with the same target, action and request code as the scheduled
        // one so that AlarmManager matches it. FLAG_CANCEL_CURRENT also cancels the existing
        // PendingIntent before this one is created.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
    }
}
