/*
 * Drives the widget's broadcast receivers in Robolectric: package-added and package-removed
 * broadcasts for the main app, repeated screen-on broadcasts, and fired periodic alarms. Each test
 * sends a broadcast, then idles the main looper or calls runUntilQuiet() so the queued work runs,
 * and checks the widget's views, the recorded activity and service starts, or the counts that
 * events() reports. setUp starts the local server and gives a location near London before each
 * test.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 9 (main app installed or removed), 10 (screen on) and 11 (periodic alarm). */
public class ReceiversTest extends HostTest {
    /**
     * Event name whose count is read before and after each alarm; a rise of one marks one weather
     * request.
     */
    private static final String REQUESTED = "请求数据 请求源=独立数据";

    @Before
    public void setUp() throws Exception {
        startServer();
        giveLocation(51.5, -0.1);
    }

    /** Addressed to the receiver: Robolectric drops the "package" scheme of manifest filters. */
    private void packageBroadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .setComponent(new ComponentName(app, InstallationReceiver.class)));
        // Idling the main looper runs the receiver now instead of leaving the broadcast queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts refresh-click broadcasts, which the screen-on test reads as its refresh signal.
     */
    private long refreshBroadcasts() {
        return broadcasts("com.weather.widget.WeatherClockWidgetBeach.CLICK_REFRESH");
    }

    @Test
    public void firstInstallOfTheMainAppOnlyShowsSettingsLaunchesItAndLinksItOnRefresh() throws Exception {
        int id = placeWidget();
        runUntilQuiet();
        // As a home screen rebuilding the widget shows it: the last full update, partial ones on it.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        // A remote for the main app, installed before the broadcasts so that the receiver finds
        // the app present.
        WeatherRemoteService remote = new WeatherRemoteService(new WeatherConfig(0, 1, null), 2);
        installMainApp(remote);
        // Only the main app's package may count: the other package and the second ADDED for the
        // main app must add no event and start no second activity, as the asserts below expect.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertEquals(1, events("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp"));
        assertEquals(R.mipmap.icon_settings, imageOf(widgetView(id), R.id.iv_setting));
        assertEquals(MAIN_APP + ".MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing else was launched, so the duplicate ADDED broadcast did nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Robolectric only records service starts, so the queued refresh is started by hand to let
        // it bind to the main app.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(WeatherClientService.REQUEST_DATA_ACTION, refresh.getAction());
        startService(refresh);
        runUntilQuiet();
        // The remote now holds this app's binder as a listener, so a set pushed by the main app
        // reaches the widget.
        assertTrue(remote.hasListener(app.getBinder()));
        remote.setWeatherSet(setFor("Roma", 41.9, 12.5));
        runUntilQuiet();
        // The pushed set replaces the London weather while the settings icon stays.
        assertEquals("Roma", text(widgetView(id), R.id.city));
        assertEquals(R.mipmap.icon_settings, imageOf(widgetView(id), R.id.iv_setting));

        // Removing the main app brings back the logo but leaves the last weather shown.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        assertEquals(R.mipmap.weather_logo, imageOf(widgetView(id), R.id.iv_setting));
        assertEquals("Roma", text(widgetView(id), R.id.city));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        WeatherClientService.start(app);
        runUntilQuiet();
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two screen-on broadcasts in a row give one refresh, because the second falls within ten
        // minutes of the first.
        assertEquals(1, refreshBroadcasts());

        // Backdating the stored screen_on time by 11 minutes lets the next broadcast through; with
        // the main app installed, that refresh goes out as a REQUEST_DATA_ACTION service start, so
        // the broadcast count stays at 1.
        PreferenceHelper.putLong(app, "screen_on", System.currentTimeMillis() - 11 * 60 * 1000);
        installMainApp(new WeatherRemoteService(new WeatherConfig(0, 1, null), 2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshBroadcasts());
        assertEquals(WeatherClientService.REQUEST_DATA_ACTION,
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWithNetworkAndAHomeScreen() throws Exception {
        placeWidget();
        runUntilQuiet();
        ShadowAlarmManager alarms = alarms();
        long requests = events(REQUESTED);
        // No activity answers the home intent yet, so this alarm must not request weather.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runUntilQuiet();
        assertEquals(requests, events(REQUESTED));

        // Registering a launcher activity for MAIN with the HOME and DEFAULT categories gives the
        // device a home screen.
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runUntilQuiet();
        assertEquals(requests + 1, events(REQUESTED));

        // With no active network the next alarm skips the request, so the count stays one above
        // the starting value.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runUntilQuiet();
        assertEquals(requests + 1, events(REQUESTED));
    }
}
