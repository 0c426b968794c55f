/*
 * Exercises WeatherRepository directly against the local server: the weather fetch and its cache,
 * the fallback source, fixed pagers, the version check on cached sets, the chain of location
 * sources, the Wi-Fi access point lookup and the widget catalogues. fetchWeather takes a
 * WeatherConfig whose third argument is either null, so that the device location picks the place,
 * or a WeatherPager that fixes the place. Observables are read with toBlocking(), so each call
 * returns only when the work is done. toList() turns a source that emits nothing into an empty
 * list, where single() would throw.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import com.brinedor.weather.WeatherRepository;
import com.brinedor.weather.api.MylnikovService;
import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.MylnikovLocOnSubscribe;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Jobs 6 (the fetch behind the widget) and 15, and the rules they rest on. */
public class RepositoryTest extends HostTest {
    private WeatherRepository repository;

    @Before
    public void setUp() throws Exception {
        startServer();
        repository = WeatherRepository.getInstance(app);
    }

    private WeatherSetModel fetch(WeatherPager pager) {
        // Blocks until the fetch completes, and fails unless exactly one set is emitted.
        return repository.fetchWeather(new WeatherConfig(0, 1, pager)).toBlocking().single();
    }

    @Test
    public void fetchWeatherGivesTheNearestPlaceFromAccuWeatherAndCachesIt() {
        giveLocation(52.4, 13.1);
        WeatherSetModel set = fetch(null);
        assertEquals(2, set.getVersion());
        assertBerlin(set);
        // loadWeatherSet gives back the same Berlin data, so the fetched set was saved.
        assertBerlin(repository.loadWeatherSet());
    }

    private static void assertBerlin(WeatherSetModel set) {
        WeatherModel now = set.getWeatherModel();
        assertEquals("Berlin", now.getCity());
        assertEquals("light rain", now.getWeatherDesc());
        assertEquals(12, now.getWeatherIconID());
        assertEquals(8.4f, now.getCurrentTemp(), 0.01f);
        // 8.4 °C is 8.4 × 9/5 + 32 = 47.12 °F.
        assertEquals(47.12f, now.getCurrentTempFah(), 0.01f);
        List<WeatherDailyModel.WeatherDailyInfo> days = set.getDailyModel().getWeathers();
        assertEquals(7, days.size());
        assertEquals(11.4f, days.get(0).getTempMax(), 0.01f);
        assertEquals(4.4f, days.get(0).getTempMin(), 0.01f);
        assertEquals(15, days.get(1).getWeatherIconID());
        // dt is in seconds; adding the zone offset must land on today's UTC day start. For
        // example, in UTC+1 a dt of 23:00 UTC the day before, plus 3600 s, gives today's 00:00.
        long dt = days.get(0).getDt();
        assertEquals(System.currentTimeMillis() / 1000 / 86400 * 86400,
                dt + TimeZone.getDefault().getOffset(dt * 1000) / 1000);
    }

    @Test
    public void openWeatherMapIsUsedWhenAccuWeatherFails() {
        // Refusing this path makes the repository use its other source; this point still resolves
        // to New York.
        server.refuse("/widget/htc2/weather-data.asp");
        giveLocation(40.5, -74.2);
        WeatherModel now = fetch(null).getWeatherModel();
        assertEquals("New York", now.getCity());
        assertEquals("clear sky", now.getWeatherDesc());
        // Icons 0 and 1 are the day and night clear pictures in the mapping below, so either one
        // is accepted.
        assertTrue(now.getWeatherIconID() <= 1);
        assertEquals(17.2f, now.getCurrentTemp(), 0.01f);
        // The fallback's daily list holds 14 entries, where the main source gives 7.
        assertEquals(14, repository.loadWeatherSet().getDailyModel().getWeathers().size());
    }

    @Test
    public void aFixedPagerGivesItsPlaceAndCity() {
        // No location is given, so the pager's coordinates pick the data and its name becomes the
        // city.
        WeatherSetModel set = fetch(new WeatherPager(1, 55.7, 37.5, "Moskva"));
        assertEquals("Moskva", set.getWeatherModel().getCity());
        assertEquals("snow", set.getWeatherModel().getWeatherDesc());
        assertEquals(-6.3f, set.getWeatherModel().getCurrentTemp(), 0.01f);
    }

    @Test
    public void onlyVersionTwoSetsAreCached() {
        // A hand-built parcel with version 1 and three null serializable fields, read back through
        // CREATOR, gives a set whose version is 1.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeSerializable(null);
        parcel.writeSerializable(null);
        parcel.writeSerializable(null);
        parcel.setDataPosition(0);
        WeatherSetModel versionOne = WeatherSetModel.CREATOR.createFromParcel(parcel);
        versionOne.setWeatherModel(fetch(new WeatherPager(1, 51.5, 0, "London")).getWeatherModel());
        // Clearing the stored current weather means a null load can only mean the version 1 set
        // was not written.
        PreferenceHelper.putString(app, "KEY_LASTEST_WEATHER_CURRENT", "");
        repository.saveWeatherSet(versionOne);
        assertNull(repository.loadWeatherSet());
    }

    @Test
    public void locationFallsBackFromDeviceToSavedPoint() {
        // With no location anywhere, the observable completes without a value.
        assertTrue(repository.getLocation().toList().toBlocking().single().isEmpty());
        giveLocation(-33.8, 151.2);
        // A device location is used when one exists.
        assertEquals("android_sdk", repository.getLocation().toBlocking().single().getProvider());

        LocationManager manager = (LocationManager) app.getSystemService("location");
        // With every provider disabled, the point saved from the last fix comes back, with an
        // empty provider name and the same latitude.
        for (String provider : manager.getAllProviders()) {
            Shadows.shadowOf(manager).setProviderEnabled(provider, false);
        }
        Location saved = repository.getLocation().toBlocking().single();
        assertEquals("", saved.getProvider());
        assertEquals(-33.8, saved.getLatitude(), 1e-6);
    }

    @Test
    public void wifiLookupGivesThePositionOfTheAccessPoint() throws Exception {
        // A second server on a port the system picks (port 0) answers the Wi-Fi lookup: a query
        // with the known BSSID gets a position, and any other gets a result of 404.
        HttpServer mylnikov = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mylnikov.createContext("/geolocation/wifi", exchange -> {
            boolean known = exchange.getRequestURI().getQuery().contains("bssid=aa:bb:cc:dd:ee:ff");
            byte[] body = (known ? "{\"result\":200,\"data\":{\"lat\":48.85,\"lon\":2.35}}"
                    : "{\"result\":404}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mylnikov.start();
        MylnikovService service = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + mylnikov.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(MylnikovService.class);
        try {
            // With no access point connected, the lookup emits nothing.
            assertTrue(MylnikovLocOnSubscribe.create(app, service).toList().toBlocking().single().isEmpty());
            setBssid("aa:bb:cc:dd:ee:ff");
            Location location = MylnikovLocOnSubscribe.create(app, service).toBlocking().single();
            assertEquals(48.85, location.getLatitude(), 1e-6);
            // An unknown BSSID gets result 404, and again no location is emitted.
            setBssid("11:22:33:44:55:66");
            assertTrue(MylnikovLocOnSubscribe.create(app, service).toList().toBlocking().single().isEmpty());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            mylnikov.stop(0);
        }
    }

    private void setBssid(String bssid) {
        // The WifiInfo with this BSSID becomes the WifiManager's connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf((WifiManager) app.getSystemService("wifi")).setConnectionInfo(info);
    }

    @Test
    public void widgetCataloguesGiveTheCachedListThenTheServers() {
        // The first call emits one list, with the beach clock first and then entries flagged hot
        // and new. The next call emits two lists, because once a catalogue is cached it comes out
        // ahead of the server's.
        List<List<NewWidgetBean>> first = repository.fetchNewWidgets().toList().toBlocking().single();
        assertEquals(1, first.size());
        assertEquals("Beach Weather Clock", first.get(0).get(0).getTitle());
        assertTrue(first.get(0).get(1).isHot());
        assertTrue(first.get(0).get(2).isNew());
        assertEquals(2, repository.fetchNewWidgets().toList().toBlocking().single().size());

        assertEquals(1, repository.fetchWidgets().toList().toBlocking().single().size());
        assertTrue(PreferenceHelper.getString(app, "KEY_WEATHER_WIDGET_LIST", "").contains("\"url\":\"market://"));
        assertEquals(5, repository.fetchWidgets().toList().toBlocking().single().get(0).size());
        assertEquals(2, repository.fetchWidgets().toList().toBlocking().single().size());
        // first() takes only the first emission, which is the cached list led by the beach clock.
        assertEquals("Beach Weather Clock", repository.fetchNewWidgets().toBlocking().first().get(0).getTitle());
    }

    @Test
    public void iconIdsMapToTheirPictures() {
        WidgetProvider provider = new WidgetProvider();
        // Pairs of icon ID and picture; 42 has no entry of its own and gives the clear picture,
        // like 0.
        int[][] expected = {{0, R.mipmap.clear}, {1, R.mipmap.nt_clear}, {7, R.mipmap.brokenclouds},
                {10, R.mipmap.hazy}, {12, R.mipmap.rain}, {16, R.mipmap.tstorms},
                {17, R.mipmap.snow}, {42, R.mipmap.clear}};
        for (int[] pair : expected) {
            assertEquals(pair[1], provider.getWeatherIcon(pair[0]));
        }
    }
}
