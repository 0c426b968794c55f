/*
 * Renders the weather home-screen widget and handles custom broadcasts sent by this app's
 * receivers. updateWidget draws a WeatherSetModel: city, description, a temperature bitmap,
 * today's high and low, and up to three further days. It merges in the background, icon and click
 * bindings as partial updates. The actions in onReceive swap the settings icon and logo, reload
 * the background, or show a five-second refresh spinner. onEnabled and onUpdate start the periodic
 * refresh, and onDisabled stops the service and cancels it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小部件
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Action for a broadcast that carries a WeatherSetModel in the INTENT_KEY_DATA extra, which
     * onReceive renders.
     */
    private static final String COMPLETE_UPDATE_ACTION = "com.weather.widget.WeatherClockWidgetBeach.ACTION_UPDATE_WEATHER";

    public static final String ACTION_WIDGET_CLICK_SKIN = "com.weather.widget.WeatherClockWidgetBeach.CLICK_SKIN";

    public static final String ACTION_WIDGET_INSTALLED_MAIN_APP = "com.weather.widget.WeatherClockWidgetBeach.INSTALLED_MAINAPP";              //当安装了主天气App时

    public static final String ACTION_WIDGET_CLICK_REFRESH = "com.weather.widget.WeatherClockWidgetBeach.CLICK_REFRESH";

    public static final String ACTION_WIDGET_REMOVE_MAIN_APP = "com.weather.widget.WeatherClockWidgetBeach.REMOVE_MAINAPP";

    /**
     * Sends a broadcast that carries only the action, with no target component and no extras. A
     * failure to send is printed and dropped, so callers continue.
     */
    public static void broadcastAction(Context context, String action) {

        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * backgroundPath is only read and written inside updateBackground. weatherLoaded is set by
     * updateWidget and lets onUpdate skip loading the cached weather set.
     */
    private String backgroundPath;
    private boolean weatherLoaded = false;

    public WidgetProvider() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled. The switch below handles this class's own actions, and any
        // other action passes through untouched.
        super.onReceive(context, intent);

        String action = intent.getAction();
        switch (action) {
            case COMPLETE_UPDATE_ACTION:


                // updateWidget ignores the -1 id and always updates every instance of this
                // provider.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, weatherSetModel);
                break;

            case ACTION_WIDGET_CLICK_SKIN:

                updateBackground(context);

                break;

            case ACTION_WIDGET_INSTALLED_MAIN_APP:

                // Main app present: the settings icon and the widget-body click are each pushed as
                // their own partial update.
                showSettingsIcon(context);

                bindWidgetClickNoCatch(context);

                break;

            case ACTION_WIDGET_CLICK_REFRESH:

                EventLogger.logEvent("\u70b9\u51fb\u5237\u65b0\u6309\u94ae");

                // Shows a spinner for five seconds; the weather request itself comes from
                // schedulePeriodicRefresh inside showRefreshing.
                showRefreshing(context);

                break;

            case ACTION_WIDGET_REMOVE_MAIN_APP:

                EventLogger.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");

                showLogo(context);

                bindWidgetClick(context);

                break;
        }

    }

    private void updateBackground(Context context) {

        // Path of the latest chosen background image. Null or empty means none was chosen, and the
        // widget keeps the background it already has.
        backgroundPath = PreferenceHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (backgroundPath == null || backgroundPath.equals("")) {
            return;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        Bitmap bitmap = BitmapUtils.decodeFile(backgroundPath);

        bitmap = BitmapUtils.processBitmap(bitmap, 2);

        remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // A partial update of every instance of this provider, so the rest of the widget stays.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The refresh alarm is re-armed on each onUpdate. Because schedulePeriodicRefresh also
        // requests weather right away, each onUpdate with network available triggers a fetch.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 定时更新
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);


        // The cached set is loaded only while no weather has been drawn by this instance. A null
        // cache leaves the widget unchanged.
        if (!weatherLoaded) {
            WeatherSetModel weatherSet = WeatherRepository.getInstance(context).loadWeatherSet();
            if (weatherSet != null) {
                // The id 0 is ignored by updateWidget, which updates every instance.
                updateWidget(context, 0, weatherSet);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        EventLogger.logEvent("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6");

        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);        //开启定时刷新
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);


    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. The service is stopped and the alarm cancelled,
        // so no refresh work keeps running without a widget.
        EventLogger.logEvent("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6");

        WeatherClientService.stop(context);

        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);

        super.onDisabled(context);
    }

    /**
     * 显示正在刷新
     */
    private void showRefreshing(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        // The refresh icon is hidden as INVISIBLE here, while the timer task later sets the
        // progress view to GONE.
        rv.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        rv.setViewVisibility(R.id.progress, View.VISIBLE);

        // The actual request is the immediate one made inside schedulePeriodicRefresh, which also
        // resets the alarm. With no network nothing is requested, but the spinner still shows.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // Restores the refresh icon after 5000 ms whether or not the weather request has finished.
        // The task runs on the Timer's own thread and builds its own RemoteViews instead of
        // touching rv.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);

                rv.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                rv.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), rv);
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);

        // The spinner is pushed right after the timer is scheduled, well before it fires, so the
        // restore five seconds later lands on top of it.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(componentName), rv);

    }

    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {

        // Returns without changes when the set or its current model is null. weatherLoaded is set
        // before the config check, so a null config still marks weather as loaded even though
        // nothing is drawn.
        if (weatherSetModel == null) return;

        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) return;

        // update widget
        weatherLoaded = true;

        WeatherConfig config = App.getInstance().getConfig();
        if (config == null) return;

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // Shows the icon and main layout and hides loading_error, so any earlier error view gives
        // way to the data.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());        //基础信息

        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The full update goes first. The background, icon and click updates pushed below, and
        // the rest of these views at the end, are merged into it as partial updates.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
        // updateBackground pushes its own partial update, so the background image is never part of
        // remoteViews.
        updateBackground(context);

        // Pixel size for the temperature text, which is drawn into a bitmap with FontUtils'
        // default typeface instead of being set as TextView text.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));

        // Unit 0 selects getCurrentTemp and any other value the Fahrenheit getter. The int cast
        // truncates toward zero, so 21.8 shows as 21° and -3.7 as -3°.
        if (config.getTemperatureUnit() == 0) {
            Bitmap nowTemp = BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH,
                    "%d°",
                    (int) weatherModel.getCurrentTemp()), FontUtils.getDefaultTypeface(), textSize, Color.WHITE);

            remoteViews.setImageViewBitmap(R.id.temp, nowTemp);
        } else {
            Bitmap nowTemp = BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH,
                    "%d°",
                    (int) weatherModel.getCurrentTempFah()), FontUtils.getDefaultTypeface(), textSize, Color.WHITE);

            remoteViews.setImageViewBitmap(R.id.temp, nowTemp);

        }

        // This pushes separate partial updates for the icon and the click bindings.
        bindRefreshAndClicks(context, remoteViews);

        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();

        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {

            List<WeatherDailyModel.WeatherDailyInfo> tempList;
            // At most four days are used. Index 0 fills today's high and low, and indices 1 to 3
            // each become an item row, so a list of 7 gives 3 rows and a list of 1 gives none.
            // subList is a view of the model's list.
            if (weatherDailyModel.getWeathers().size() > 4) {
                tempList = weatherDailyModel.getWeathers().subList(0, 4);
            } else {
                tempList = weatherDailyModel.getWeathers();
            }

            // Clears the rows from earlier updates so that rows do not pile up in linearLayout on
            // repeated updates.
            remoteViews.removeAllViews(R.id.linearLayout);

            for (int i = 0; i < tempList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo df = tempList.get(i);
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) df.getTempMax()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) df.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH, "%d°", (int) df.getTempMaxFah()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°", (int) df.getTempMinFah()));
                    }
                } else {
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item);

                    if (config.getTemperatureUnit() == 0) {
                        rv.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
                                "%d°/%d°",
                                (int) df.getTempMax(), (int) df.getTempMin()));

                    } else {
                        rv.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
                                "%d°/%d°",
                                (int) df.getTempMaxFah(), (int) df.getTempMinFah()));
                    }

                    rv.setTextViewText(R.id.item_week, DateFormatter.formatWeekday(df.getDt()));

                    rv.setImageViewResource(R.id.item_weather, getWeatherIcon(df.getWeatherIconID()));

                    remoteViews.addView(R.id.linearLayout, rv);
                }

            }

        }

        // Sends remoteViews again as a partial update. It carries the temperature, icon, refresh
        // and background clicks and the day rows set after the first full update.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }


    /**
     * Maps the model's icon code to a drawable. Codes 1 to 19 are listed, and any other code,
     * including 0, falls back to R.mipmap.clear. Several codes share an image: 11 to 14 and 19 all
     * give rain, and 15, 17 and 18 give snow.
     */
    public int getWeatherIcon(int icon) {
        int src = R.mipmap.clear;
        switch (icon) {
            case 1:
                src = R.mipmap.nt_clear;
                break;
            case 2:
                src = R.mipmap.fewclouds;
                break;
            case 3:
                src = R.mipmap.nt_fewclouds;
                break;
            case 4:
                src = R.mipmap.scatteredclouds;
                break;
            case 5:
                src = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                src = R.mipmap.brokenclouds;
                break;
            case 7:
                src = R.mipmap.brokenclouds;
                break;
            case 8:
                src = R.mipmap.fog;
                break;
            case 9:
                src = R.mipmap.fog;
                break;
            case 10:
                src = R.mipmap.hazy;
                break;
            case 11:
                src = R.mipmap.rain;
                break;
            case 12:
                src = R.mipmap.rain;
                break;
            case 13:
                src = R.mipmap.rain;
                break;
            case 14:
                src = R.mipmap.rain;
                break;
            case 15:
                src = R.mipmap.snow;
                break;
            case 16:
                src = R.mipmap.tstorms;
                break;
            case 17:
                src = R.mipmap.snow;
                break;
            case 18:
                src = R.mipmap.snow;
                break;
            case 19:
                src = R.mipmap.rain;
                break;
        }
        return src;
    }


    /**
     * getLaunchIntentForPackage returns null when the package has no launch activity or is not
     * installed. addFlags then throws, and the catch prints it, so the call does nothing. NEW_TASK
     * is needed because this context is not an activity.
     */
    public void launchMainApp(Context context) {
        try {

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 没安装app时显示logo
     */
    public void showLogo(Context context) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // Puts the logo on the setting button, and its click sends CLICK_WIDGET, the same action
        // as the widget-body click.
        rv.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // The PendingIntents in this class all use getService on WeatherClientService with
            // request code 0, so they differ only by action, which keeps them apart.
            // FLAG_UPDATE_CURRENT reuses one PendingIntent per action.
            rv.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetBeach.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), rv);
    }

    /**
     * 已安装app时显示设置按扭
     */
    public void showSettingsIcon(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        rv.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        // Here the setting button's click sends CLICK_SETTING instead, and the call is not wrapped
        // in a try/catch.
        rv.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetBeach.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));


        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), rv);
    }

    /**
     * 未安装app时绑定小部件点击
     */
    public void bindWidgetClick(Context context)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            rv.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetBeach.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }


        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), rv);
    }

    /**
     * 安装了app后绑定小部件点击
     */
    public void bindWidgetClickNoCatch(Context context) {
        // Same binding as bindWidgetClick but without the try/catch, so an exception from
        // getService reaches the caller.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        rv.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherClockWidgetBeach.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), rv);
    }


    private void bindRefreshAndClicks(Context context, RemoteViews remoteViews) {

        // The logo or settings icon and the widget click are each pushed as their own partial
        // update.
        if (!AppStoreLauncher.isMainAppInstalled(context)) {         //未安装主app时显示logo
            showLogo(context);

        } else {
            showSettingsIcon(context);                //显示设置
        }

        if (!AppStoreLauncher.isMainAppInstalled(context)) {
            // Add click listener on widget
            bindWidgetClick(context);
        } else {
            bindWidgetClickNoCatch(context);

        }

        // Add click listener on refresh icon

        Intent intent = new Intent(context, WeatherClientService.class);
        // The refresh and background clicks are set on the passed remoteViews rather than pushed
        // here. They take effect only when updateWidget sends remoteViews at its end.
        intent.setAction("com.weather.widget.WeatherClockWidgetBeach.CLICK_REFRESH");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingIntent);
        // Tapping the background sends ACTION_WIDGET_CLICK_SKIN to WeatherClientService, not
        // directly to this provider.
        remoteViews.setOnClickPendingIntent(R.id.widget_background, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction(ACTION_WIDGET_CLICK_SKIN), PendingIntent.FLAG_UPDATE_CURRENT));
    }

}
