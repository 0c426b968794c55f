/*
 * Tests App's start-up and configuration under the shared host set-up: the first-launch flag with
 * its one-off installed event, the locale-based default config, and the order in which getConfig
 * tries its sources. Two tests change the default locale, and it is restored after each test.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;

import com.brinedor.analysist.AnalysistSP;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.widget.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

/** Jobs 1 (start-up) and 2 (widget configuration). */
public class AppTest extends HostTest {
    /**
     * Captured when the test instance is built, before any test changes it, so restoreLocale can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Counts EventLogger lines whose whole message is this event name.
     */
    private static long installedEvents() {
        return events("下载widget时已安装了主app");
    }

    /**
     * Robolectric has already created App once, so the flag is false and, with the main app not
     * yet installed, no event was logged. After the flag is reset and the main app installed, two
     * onCreate calls must log exactly one event, because the first call clears the flag. Both ids
     * in the analytics preferences must survive.
     */
    @Test
    public void startupClearsFirstLaunchLogsInstalledEventOnlyOnFirstLaunchAndKeepsIds() {
        assertSame(app, App.getInstance());
        assertFalse(PreferenceHelper.getBoolean(app, App.FIRST_LAUNCH_KEY, true));
        assertEquals(0, installedEvents());
        SharedPreferences ids = app.getSharedPreferences(AnalysistSP.PREFERENCES_NAME, 0);
        String installationId = ids.getString("installationId", null);
        String universalId = ids.getString("universalId", null);
        assertNotNull(installationId);
        assertNotNull(universalId);

        PreferenceHelper.putBoolean(app, App.FIRST_LAUNCH_KEY, true);
        installMainApp(new WeatherRemoteService(null, 1));
        app.onCreate();
        app.onCreate();
        assertEquals(1, installedEvents());
        assertEquals(installationId, ids.getString("installationId", null));
        assertEquals(universalId, ids.getString("universalId", null));
    }

    @Test
    public void defaultConfigFollowsTheLocale() {
        // Each row is locale, expected temperature unit, expected language: US gives unit 1 and
        // language 1, Russia unit 0 and language 2, Germany 0 and 0.
        Object[][] cases = {{Locale.US, 1, 1}, {new Locale("ru", "RU"), 0, 2}, {Locale.GERMANY, 0, 0}};
        for (Object[] c : cases) {
            Locale.setDefault((Locale) c[0]);
            WeatherConfig config = app.createDefaultConfig();
            assertEquals(c[0].toString(), c[1], config.getTemperatureUnit());
            assertEquals(c[0].toString(), c[2], config.getLanguage());
        }
    }

    /**
     * Checks three levels in turn. The saved object comes back as is while held in memory. Once
     * that is cleared, the stored JSON is parsed back with the same values. Once the stored JSON
     * is broken, the US locale default (unit 1, no pager) is returned.
     */
    @Test
    public void configComesFromMemoryThenStoredJsonThenLocaleDefault() throws Exception {
        WeatherConfig saved = new WeatherConfig(0, 2, new WeatherPager(1, 59.9, 10.7, "Oslo"));
        app.saveConfig(saved);
        assertSame(saved, app.getConfig());

        forgetConfig(app);
        WeatherConfig loaded = app.getConfig();
        assertEquals(0, loaded.getTemperatureUnit());
        assertEquals(2, loaded.getLanguage());
        assertEquals("Oslo", loaded.getWeatherPager().getCity());
        assertEquals(59.9, loaded.getWeatherPager().getLat(), 0);

        // Overwrites the stored config with JSON cut off mid-object, so parsing has to fail.
        PreferenceHelper.putString(app, "KEY_CONFIG_SETTING", "{\"temperatureUnit\":");
        forgetConfig(app);
        Locale.setDefault(Locale.US);
        assertEquals(1, app.getConfig().getTemperatureUnit());
        assertNull(app.getConfig().getWeatherPager());
    }

    /**
     * Clears App's cached config by reflection so the next getConfig must load again; it breaks if
     * the field is renamed.
     */
    private static void forgetConfig(App application) throws Exception {
        java.lang.reflect.Field field = App.class.getDeclaredField("weatherConfig");
        field.setAccessible(true);
        field.set(application, null);
    }
}
