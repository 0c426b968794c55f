/*
 * Takes the link with the main app through one scenario: binding and registering when the widget
 * is placed, taking the remote config and weather, redrawing for a new weather set, reacting to
 * config changes, rejoining after a lost connection, and leaving when the client service stops.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.content.ServiceConnection;
import android.view.View;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;

/** The link to the main weather app. */
public class IpcTest extends HostTest {

    /**
     * Counts the broadcasts of the widget's update-weather action sent so far.
     */
    private long updates() {
        return broadcasts("com.weather.widget.WeatherClockWidgetBeach.ACTION_UPDATE_WEATHER");
    }

    @Test
    public void mainAppLinkTakesItsConfigAndWeatherAndFollowsItsChanges() throws Exception {
        startServer();
        WeatherRemoteService remote = new WeatherRemoteService(new WeatherConfig(0, 2, null), 3);
        remote.setWeatherSet(setFor("Paris", 48.85, 2.35));
        installMainApp(remote);
        View widget = widgetView(placeWidget());
        runUntilQuiet();
        IBinder token = app.getBinder();
        assertEquals(2, app.getConfig().getLanguage());
        assertEquals(3, app.getSupportMiniVersion());
        assertTrue(remote.hasListener(token));
        assertEquals("Paris", text(widget, R.id.city));

        remote.setWeatherSet(setFor("Roma", 41.9, 12.5));
        runUntilQuiet();
        assertEquals("Roma", text(widget, R.id.city));
        String celsius = text(widget, R.id.tv_max);

        long before = updates();
        // A unit change alone must bring exactly one update broadcast and a different
        // maximum-temperature text.
        remote.changeConfig(new WeatherConfig(1, 2, null), 0);
        runUntilQuiet();
        assertEquals(before + 1, updates());
        assertEquals(1, app.getConfig().getTemperatureUnit());
        assertFalse(celsius.equals(text(widget, R.id.tv_max)));

        giveLocation(52.5, 13.4);
        // With a location given, this change must bring two more update broadcasts and the city
        // named from the fix.
        remote.changeConfig(new WeatherConfig(0, 2, null), 2);
        runUntilQuiet();
        assertEquals(before + 3, updates());
        assertEquals("Berlin", text(widget, R.id.city));

        // Reports the loss by hand, since unbinding doesn't; the app must rejoin during the next
        // runUntilQuiet.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(REMOTE_SERVICE);
        assertFalse(remote.isJoined(token));
        runUntilQuiet();
        assertTrue(remote.isJoined(token));

        WeatherClientService.stop(app);
        runUntilQuiet();
        assertFalse(remote.isJoined(token));
        assertFalse(remote.hasListener(token));
    }
}
