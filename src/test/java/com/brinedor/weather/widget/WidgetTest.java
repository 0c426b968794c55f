/*
 * Covers the widget from placement to removal. Placing it starts a refresh and a 30-minute alarm
 * and shows any cached weather, while placing it offline schedules nothing. Fetched weather is
 * drawn in the configured unit, the refresh button swaps in a spinner, and clicks go to the store
 * or to the main app depending on whether it is installed. Disabling the provider stops the
 * service and the alarm. Because the current temperature is drawn as a bitmap, its check measures
 * the expected text in the same typeface and size.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.FontUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 5 (placed), 6 (fetch and display), 7 (refresh), 8 (clicks) and 14 (removed). */
public class WidgetTest extends HostTest {
    /**
     * Milliseconds in a day, used to cut the clock down to a UTC midnight and to step forward from
     * it.
     */
    private static final long DAY = 24 * 3600 * 1000;
    /**
     * Captured when JUnit builds the instance for each test, before any test changes the zone;
     * restoreZone puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        startServer();
        giveLocation(52.5, 13.4);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The stand-in counts days in UTC: the names of its next three. */
    private static List<String> nextThreeDays() {
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        weekday.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Integer division drops the time of day, so today is the latest UTC midnight, and the
        // three names are for the days that follow it.
        long today = System.currentTimeMillis() / DAY * DAY;
        return Arrays.asList(weekday.format(new Date(today + DAY)),
                weekday.format(new Date(today + 2 * DAY)), weekday.format(new Date(today + 3 * DAY)));
    }

    /**
     * Reads the weekday label of each forecast row, in order.
     */
    private static List<String> weekdays(ViewGroup rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(text(rows.getChildAt(i), R.id.item_week));
        }
        return names;
    }

    /**
     * Places a widget and waits until the work its placement starts has run.
     */
    private int shownWidget() throws InterruptedException {
        int id = placeWidget();
        runUntilQuiet();
        return id;
    }

    @Test
    public void placingTheWidgetSchedulesRefreshAndShowsCachedWeather() {
        // The cache is filled with London and no runUntilQuiet follows the placement, so the city
        // checked below can only come from the cache.
        WeatherRepository.getInstance(app)
                .fetchWeather(new WeatherConfig(0, 1, new WeatherPager(1, 51.5, -0.1, "London")))
                .toBlocking().single();
        int id = placeWidget();
        assertEquals(1, events("添加桌面小部件"));
        // Placement asks for data through a recorded REQUEST_DATA_ACTION start.
        assertEquals(WeatherClientService.REQUEST_DATA_ACTION,
                shadowOf(app).getNextStartedService().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm repeats every 1,800,000 ms (30 minutes) on elapsed time with wakeup, and its
        // pending intent carries the periodic refresh action.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION,
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("London", text(widgetView(id), R.id.city));
    }

    @Test
    public void offlineNothingIsScheduled() {
        // With no active network, neither the service start nor the alarm is made.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        placeWidget();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void fetchedWeatherIsShownInTheConfiguredUnitAndDeviceZone() throws Exception {
        // Set before the fetch; restoreZone resets it after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // A first argument of 0 with no pager gives Celsius at the device location.
        app.saveConfig(new WeatherConfig(0, 1, null));
        View widget = widgetView(shownWidget());
        assertEquals("Berlin", text(widget, R.id.city));
        assertEquals("light rain", text(widget, R.id.weather_des));
        assertEquals(R.mipmap.rain, imageOf(widget, R.id.icon_weather));
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        // The current temperature, 8.4 °C shown as 8°, must have the width of "8°" measured in the
        // default typeface at widget_sp.
        Paint paint = new Paint();
        paint.setTypeface(FontUtils.getDefaultTypeface());
        paint.setTextSize(app.getResources().getDimensionPixelSize(R.dimen.widget_sp));
        assertEquals((int) Math.ceil(paint.measureText("8°")),
                ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.temp)).getDrawable()).getBitmap().getWidth());
        // The 11.4 and 4.4 of the first daily entry show as 11° and 4°.
        assertEquals("11°", text(widget, R.id.tv_max));
        assertEquals("4°", text(widget, R.id.tv_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // Three rows for the next three days, each with its own range and icon.
        assertEquals(3, rows.getChildCount());
        assertEquals("10°/3°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.snow, imageOf(rows.getChildAt(0), R.id.item_weather));
        assertEquals(nextThreeDays(), weekdays(rows));

        // A first argument of 1 switches to Fahrenheit: the 11.4 °C maximum is 52.52 °F, shown as
        // 52°.
        app.saveConfig(new WeatherConfig(1, 1, null));
        // Restarting the service with REQUEST_DATA_ACTION fetches again under the new config and
        // redraws the same view objects.
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_DATA_ACTION);
        runUntilQuiet();
        assertEquals("52°", text(widget, R.id.tv_max));
        assertEquals("50°/38°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals(3, rows.getChildCount());

        // With the main source refused, the fallback's data still gives rows named for the next
        // three UTC days.
        server.refuse("/widget/htc2/weather-data.asp");
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_DATA_ACTION);
        runUntilQuiet();
        assertEquals(nextThreeDays(), weekdays(rows));
    }

    @Test
    public void refreshShowsTheSpinnerForFiveSeconds() throws Exception {
        View widget = widgetView(shownWidget());
        // Taken before the click, so the wait below can run to 5.5 s after it.
        long clicked = System.currentTimeMillis();
        widget.findViewById(R.id.iv_refresh).performClick();
        // The recorded service start is run by hand so that the spinner appears.
        startService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        runUntilQuiet();
        // Sleeps until 5.5 s after the click, or not at all if that time has already passed; by
        // then the button is back and the spinner is gone.
        Thread.sleep(Math.max(0, clicked + 5500 - System.currentTimeMillis()));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void withoutTheMainAppTheLogoShowsAndTheBodyOpensTheStore() throws Exception {
        View widget = widgetView(shownWidget());
        assertEquals(R.mipmap.weather_logo, imageOf(widget, R.id.iv_setting));
        widget.findViewById(R.id.relativeLayout).performClick();
        runUntilQuiet();
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherClockWidgetBeach",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withTheMainAppTheBodyLaunchesItAndSettingsOpensItsSettings() throws Exception {
        // Installed before placement, so the first draw already shows the settings icon.
        installMainApp(new WeatherRemoteService(new WeatherConfig(0, 1, null), 2));
        View widget = widgetView(shownWidget());
        assertEquals(R.mipmap.icon_settings, imageOf(widget, R.id.iv_setting));
        widget.findViewById(R.id.relativeLayout).performClick();
        runUntilQuiet();
        assertEquals(MAIN_APP + ".MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.iv_setting).performClick();
        runUntilQuiet();
        // The settings icon opens a settings activity in the main app's package.
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingTheWidgetStopsTheServiceAndTheAlarm() throws Exception {
        shownWidget();
        // ACTION_APPWIDGET_DISABLED goes straight to the provider, as the system sends it when the
        // last instance is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events("移除桌面小部件"));
        assertEquals(WeatherClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service stop is recorded and no alarm remains.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
