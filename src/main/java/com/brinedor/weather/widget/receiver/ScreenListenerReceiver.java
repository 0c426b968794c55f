/*
 * Turns screen-on broadcasts into throttled weather refreshes. A refresh happens only when at
 * least 10 minutes have passed since the last stored time. It then records the new time and either
 * restarts the periodic refresh (main app installed) or asks WidgetProvider to show its refresh
 * spinner. Screen-off is accepted but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.PreferenceHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 10 * PeriodicRefreshReceiver.ONE_MINUTE_MILLIS;     // 10 分钟

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshIfStale(context);

                break;
            case Intent.ACTION_SCREEN_OFF:

                break;
        }

    }

    private void refreshIfStale(Context context) {

        // The default of 0 makes the first screen-on always pass, since diff is then the whole
        // current epoch time.
        long lastScreenOn = PreferenceHelper.getLong(context, "screen_on", 0L);
        long currentMillis = System.currentTimeMillis();

        long diff = currentMillis - lastScreenOn;
        if (diff < MIN_REFRESH_INTERVAL_MILLIS) return;

        PreferenceHelper.putLong(context, "screen_on", currentMillis);


        if (AppStoreLauncher.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        } else {
            WidgetProvider.broadcastAction(context, WidgetProvider.ACTION_WIDGET_CLICK_REFRESH);        //加载默认点击刷新
        }
    }
}
