/*
 * Provides a process-wide entry point that resolves a location, fetches weather and widget lists
 * over HTTP, and caches results as JSON in shared preferences. A single OkHttp client with a disk
 * cache and header interceptor backs three Retrofit services, which return RxJava observables.
 * Location is resolved by trying device, Baidu and Mylnikov sources in turn, then the last saved
 * point. Weather is taken from AccuWeather first and OpenWeatherMap second, and the first non-null
 * set is cached. Widget fetches emit any cached list before the network result, so subscribers can
 * receive two values.
 */
package com.brinedor.weather;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.brinedor.weather.accuweather.AccuWeatherService;
import com.brinedor.weather.api.HeaderInterceptor;
import com.brinedor.weather.api.MylnikovService;
import com.brinedor.weather.api.WeatherService;
import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.AndroidLocationOnSubscribe;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.BaiduLocOnSubscribe;
import com.brinedor.weather.com.brinedor.rxkit.subscribe.MylnikovLocOnSubscribe;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.ipc.data.apiv2.model.WeatherDataSet;
import com.brinedor.weather.ipc.data.apiv2.proxy.WeatherDaiyModelProxy;
import com.brinedor.weather.ipc.data.apiv2.proxy.WeatherHoursModelProxy;
import com.brinedor.weather.ipc.data.apiv2.proxy.WeatherModelProxy;
import com.brinedor.weather.location.LocationPoint;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WeatherRepository
{
    /**
     * Preference keys under which JSON is stored; each key is read back only by its matching load
     * method, so renaming one orphans data already saved by installed apps.
     */
    private static final String LOCATION_KEY = "KEY_LASTEST_LOCATION_NEw";
    private static final String CURRENT_WEATHER_KEY = "KEY_LASTEST_WEATHER_CURRENT";
    private static final String HOURLY_WEATHER_KEY = "KEY_LASTEST_WEATHER_HOURLY";
    private static final String DAILY_WEATHER_KEY = "KEY_LASTEST_WEATHER_DAILY";
    private static final String WIDGET_KEY = "KEY_WEATHER_WIDGET";
    private static final String WIDGET_SKIP_KEY = "KEY_WEATHER_WIDGET_SKIP";
    private static final String WIDGET_LIST_KEY = "KEY_WEATHER_WIDGET_LIST";

    private static final int DEFAULT_VERSION = 1;
    private static final String UNITS_METRIC = "metric";
    /**
     * Forecast sizes passed to the OpenWeatherMap daily and hourly requests in
     * fetchWeatherFromApis.
     */
    private static final int DAILY_COUNT = 14;
    private static final int HOURLY_COUNT = 8;
    private static final int DEFAULT_LIMIT = 20;
    /**
     * HTTP disk cache limit: 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final int CACHE_SIZE_BYTES = 50 * 1024 * 1024;

    private static final HttpUrl OPENWEATHER_BASE_URL
            = HttpUrl.parse("https://api.openweathermap.org/");
    private static final HttpUrl MYLNIKOV_BASE_URL
            = HttpUrl.parse("https://api.mylnikov.org/");
    private static final HttpUrl ACCUWEATHER_BASE_URL
            = HttpUrl.parse("https://accuwxturbo.accu-weather.com/widget/htc2/");
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile WeatherRepository INSTANCE;

    /**
     * Always the application context, taken in getInstance, so the singleton does not hold on to
     * an Activity.
     */
    private Context appContext;
    private String apiKey;
    private final WeatherService weatherService;
    private final AccuWeatherService accuWeatherService;
    private final MylnikovService mylnikovService;
    /**
     * Serializes locations, weather models and widget lists to and from the preference strings.
     */
    private final Gson gson;

    /**
     * Returns null for a null context instead of throwing, so callers must check the result;
     * otherwise the first caller creates the shared instance and every later context argument is
     * ignored.
     */
    public static WeatherRepository getInstance(Context appContext)
    {
        if (appContext == null)
        {
            return null;
        }
        if (INSTANCE == null)
        {
            synchronized (WeatherRepository.class)
            {
                // Second check inside the lock stops two threads that both saw null from building
                // two instances.
                if (INSTANCE == null)
                {
                    INSTANCE = new WeatherRepository(appContext.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private WeatherRepository(Context appContext)
    {
        this.appContext = appContext;
        apiKey = "YOUR_OPENWEATHERMAP_API_KEY";
        // All three services share this one client, so they share its connection pool, disk cache
        // and header interceptor.
        final OkHttpClient okHttpClient = createHttpClient();
        final GsonConverterFactory gsonFactory = createGsonConverter();
        final SimpleXmlConverterFactory simpleXmlFactory = createSimpleXmlConverter();
        final RxJavaCallAdapterFactory callAdapter = createRxCallAdapter();

        weatherService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(OPENWEATHER_BASE_URL)
                .addConverterFactory(gsonFactory)
                .addCallAdapterFactory(callAdapter)
                .build()
                .create(WeatherService.class);

        // AccuWeather answers in XML, so this service alone gets the SimpleXml converter; the
        // other two parse JSON with Gson.
        accuWeatherService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ACCUWEATHER_BASE_URL)
                .addConverterFactory(simpleXmlFactory)
                .addCallAdapterFactory(callAdapter)
                .build()
                .create(AccuWeatherService.class);

        mylnikovService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(MYLNIKOV_BASE_URL)
                .addConverterFactory(gsonFactory)
                .addCallAdapterFactory(callAdapter)
                .build()
                .create(MylnikovService.class);

        gson = new GsonBuilder().create();
    }

    private GsonConverterFactory createGsonConverter()
    {
        return GsonConverterFactory.create();
    }

    private SimpleXmlConverterFactory createSimpleXmlConverter()
    {
        return SimpleXmlConverterFactory.create();
    }

    /**
     * Builds a client with the cache, then derives a second builder from it to add the
     * interceptor; the derived client keeps the same cache.
     */
    private OkHttpClient createHttpClient()
    {
        // Responses are cached in an "http" folder inside the app cache directory, which the
        // system may clear.
        File cacheDir = new File(appContext.getCacheDir(), "http");
        Cache cache = new Cache(
                cacheDir,
                CACHE_SIZE_BYTES);
        return withInterceptor(
                new OkHttpClient.Builder()
                        .cache(cache)
                        .build(),
                new HeaderInterceptor(appContext))
                .build();
    }

    private static OkHttpClient.Builder withInterceptor(OkHttpClient okHttpClient, HeaderInterceptor interceptor)
    {
        return okHttpClient.newBuilder().addInterceptor(interceptor);
    }

    private RxJavaCallAdapterFactory createRxCallAdapter()
    {
        return RxJavaCallAdapterFactory.create();
    }

    /**
     * Sources run strictly in order and each is subscribed only after the previous one completes,
     * so later, costlier sources are skipped once takeFirst receives a non-null location. Only the
     * device source turns its error into an empty result; an error from the Baidu or Mylnikov
     * source reaches the outer onErrorResumeNext, which ends the whole chain empty without
     * reaching the saved location.
     */
    public Observable<Location> getLocation()
    {

        final Observable<Location> onDeviceSource = AndroidLocationOnSubscribe.create(appContext)
                .doOnNext(WeatherRepository::tagAndroidSdkProvider)
                .onErrorResumeNext(Observable.empty());
        final Observable<Location> onDeviceBaidu = BaiduLocOnSubscribe.create(appContext)
                .doOnNext(WeatherRepository::tagBaiduProvider);
        final Observable<Location> onDeviceMylnikov = MylnikovLocOnSubscribe.create(
                appContext, mylnikovService)
                .doOnNext(WeatherRepository::tagMylnikovProvider);

        // The saved location is last, so a stale point is used only when every live source
        // completes without a value.
        return Observable.concat(onDeviceSource, onDeviceBaidu, onDeviceMylnikov,
                Observable.<Location>create(this::emitCurrentLocation))
                .onErrorResumeNext(Observable.empty())
                .takeFirst(WeatherRepository::isLocationPresent) //filter non null location
                .doOnNext(this::saveLocation);
    }

    /**
     * Tags the provider so callers can tell which source produced the fix; the saved fallback
     * keeps the empty provider set in loadLocation.
     */
    static void tagAndroidSdkProvider(Location location)
    {
        if (location != null)
        {
            location.setProvider("android_sdk");
        }
    }

    static void tagBaiduProvider(Location location)
    {
        if (location != null)
        {
            location.setProvider("baidu");
        }
    }

    static void tagMylnikovProvider(Location location)
    {
        if (location != null)
        {
            location.setProvider("mylnikov");
        }
    }

    /**
     * Emits the saved location if one exists and always completes, so the concat can finish
     * instead of waiting; nothing is emitted once the subscriber has left.
     */
    final void emitCurrentLocation(Subscriber<? super Location> subscriber)
    {
        if (!subscriber.isUnsubscribed())
        {
            Location sharedLocation = loadLocation();
            if (sharedLocation != null)
            {
                subscriber.onNext(sharedLocation);
            }
            subscriber.onCompleted();
        }
    }

    private static Boolean isLocationPresent(Location location)
    {
        return location != null;
    }

    /**
     * Fetch the forecast from the AccuWeather widget endpoint
     */

    public Observable<WeatherSetModel> fetchAccuWeather(float lat, float lon)
    {
        // The request language comes from the device locale, for example "en" for English.
        String lang = Locale.getDefault().getLanguage();
        // retry(2) allows up to three attempts in all; any error left after that becomes an empty
        // result, so callers see completion with no value rather than an error.
        return this.accuWeatherService.getWeatherDataSet(lat, lon, lang, 1)
                .retry(2L)
                .map(this::buildWeatherSet)
                .onErrorResumeNext(Observable.empty())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetch weather from api.openweathermap.org
     */
    public Observable<WeatherSetModel> fetchWeatherFromApis(float lat, float lon)
    {
        String language = Locale.getDefault().getLanguage();
        // zip emits only when all three requests have each produced a value; since every request
        // turns its error into an empty result, one failing request makes the whole call complete
        // with nothing.
        return Observable.zip(
                weatherService.getCurrentWeather(lat, lon,
                        UNITS_METRIC, apiKey, language).retry(2L)
                        .onErrorResumeNext(Observable.empty()),
                weatherService.getHourlyForecast(lat, lon,
                        UNITS_METRIC, apiKey, HOURLY_COUNT, language)
                        .onErrorResumeNext(Observable.empty()),
                weatherService.getDailyForecast(lat, lon, DAILY_COUNT,
                        UNITS_METRIC, apiKey, language)
                        .onErrorResumeNext(Observable.empty()),
                WeatherRepository::combineModels
        ).retry(2L).onErrorResumeNext(Observable.empty()).subscribeOn(Schedulers.io());
    }

    /**
     * Pairs the three responses into one set without checking them; the parts are stored as
     * returned.
     */
    private static WeatherSetModel combineModels(WeatherModel weatherModel,
                                                 WeatherHoursModel hoursModel,
                                                 WeatherDailyModel dailyModel)
    {
        WeatherSetModel weatherSetModel = new WeatherSetModel();
        weatherSetModel.setWeatherModel(weatherModel);
        weatherSetModel.setHoursModel(hoursModel);
        weatherSetModel.setDailyModel(dailyModel);
        return weatherSetModel;
    }

    /**
     * Only latitude and longitude are kept; provider, accuracy and time are lost, so a reloaded
     * location carries none of them.
     */
    private void saveLocation(Location location)
    {
        if (location != null)
        {
            LocationPoint locationPoint =
                    new LocationPoint(location.getLatitude(), location.getLongitude());
            String locString = gson.toJson(locationPoint);
            if (!TextUtils.isEmpty(locString))
            {
                PreferenceHelper.putString(appContext, LOCATION_KEY, locString);
            }
        }
    }

    /**
     * Returns null when nothing is saved or the JSON cannot be parsed, which makes
     * emitCurrentLocation complete without a value.
     */
    private Location loadLocation()
    {
        try
        {
            String locString = PreferenceHelper.getString(appContext, LOCATION_KEY, "");
            if (!TextUtils.isEmpty(locString))
            {
                LocationPoint locationPoint =
                        gson.fromJson(locString, LocationPoint.class);
                if (locationPoint != null)
                {
                    Location location = new Location("");
                    location.setLatitude(locationPoint.getLatitude());
                    location.setLongitude(locationPoint.getLongitude());
                    return location;
                }
            }
        }
        catch (JsonSyntaxException jse)
        {
            jse.printStackTrace();
        }
        return null;
    }

    /**
     * cache the current, hourly and daily models of a version 2 weather set
     */
    public void saveWeatherSet(WeatherSetModel weatherSet)
    {
        // Only version 2 sets are written; other sets are returned to subscribers but never
        // cached. A null part leaves its earlier cached value in place, so the cache can mix parts
        // from different fetches.
        if (weatherSet != null && weatherSet.getVersion() == 2)
        {
            WeatherModel currentModel = weatherSet.getWeatherModel();
            WeatherHoursModel hoursModel = weatherSet.getHoursModel();
            WeatherDailyModel dailyModel = weatherSet.getDailyModel();
            if (currentModel != null)
            {
                String currentModelStr = gson.toJson(currentModel);
                if (!TextUtils.isEmpty(currentModelStr))
                {
                    PreferenceHelper.putString(appContext, CURRENT_WEATHER_KEY, currentModelStr);
                }
            }
            if (hoursModel != null)
            {
                String hoursModelStr = gson.toJson(hoursModel);
                if (!TextUtils.isEmpty(hoursModelStr))
                {
                    PreferenceHelper.putString(appContext, HOURLY_WEATHER_KEY, hoursModelStr);
                }
            }
            if (dailyModel != null)
            {
                String dailyModelStr = gson.toJson(dailyModel);
                if (!TextUtils.isEmpty(dailyModelStr))
                {
                    PreferenceHelper.putString(appContext, DAILY_WEATHER_KEY, dailyModelStr);
                }
            }
        }
    }

    /**
     * combine cached 3 models into one WeatherSetModel
     *
     * @return the cached weather set, or null if no current weather is cached
     */
    public WeatherSetModel loadWeatherSet()
    {
        // The current-weather entry decides whether anything is returned: with it missing the
        // result is null even if hourly or daily entries exist. Parts are parsed into the proxy
        // classes rather than the declared model types.
        WeatherSetModel weatherSetModel = null;
        String currentModelStr = PreferenceHelper.getString(appContext, CURRENT_WEATHER_KEY, "");
        if (!TextUtils.isEmpty(currentModelStr))
        {
            weatherSetModel = new WeatherSetModel();
            WeatherModel weatherModel = gson.fromJson(currentModelStr, WeatherModelProxy.class);
            weatherSetModel.setWeatherModel(weatherModel);
            String hoursModelStr = PreferenceHelper.getString(appContext, HOURLY_WEATHER_KEY, "");
            if (!TextUtils.isEmpty(hoursModelStr))
            {
                WeatherHoursModel hoursModel = gson.fromJson(hoursModelStr,
                        WeatherHoursModelProxy.class);
                weatherSetModel.setHoursModel(hoursModel);
            }
            String dailyModelStr = PreferenceHelper.getString(appContext, DAILY_WEATHER_KEY, "");
            if (!TextUtils.isEmpty(dailyModelStr))
            {
                WeatherDailyModel dailyModel = gson.fromJson(dailyModelStr,
                        WeatherDaiyModelProxy.class);
                weatherSetModel.setDailyModel(dailyModel);
            }
        }
        return weatherSetModel;
    }

    /**
     * The cached list and then the remote list are both emitted with no takeFirst, so a subscriber
     * may get a stale list followed by a fresh one, or only one of them.
     */
    public Observable<List<WidgetsBean>> fetchWidgets()
    {
        String lang = Locale.getDefault().getLanguage();
        // Returned lists are saved under WIDGET_LIST_KEY, apart from the NewWidgetBean list.
        final Observable<List<WidgetsBean>> remoteWidgets =
                weatherService.getWidgets("1001", "45", lang, "100", "0")
                        .filter(WeatherRepository::isWidgetListPresent)
                        .doOnNext(this::saveNewWidgetList);
        return Observable.concat(
                Observable.create(new Observable.OnSubscribe<List<WidgetsBean>>()
                {
                    @Override
                    public void call(Subscriber<? super List<WidgetsBean>> subscriber)
                    {
                        // Emits the stored list if there is one and always completes, so concat
                        // then moves on to the network request.
                        if (!subscriber.isUnsubscribed())
                        {
                            List<WidgetsBean> sharedWidgets = loadWidgetBeans();
                            if (sharedWidgets != null)
                            {
                                subscriber.onNext(sharedWidgets);
                            }
                            subscriber.onCompleted();
                        }
                    }
                }), remoteWidgets);
    }

    private static Boolean isWidgetListPresent(List<WidgetsBean> widgetsBeanList)
    {
        return widgetsBeanList != null;
    }

    /**
     * Overwrites the previous list; an empty list is still stored because its JSON is "[]", not an
     * empty string.
     */
    private void saveNewWidgetList(List<WidgetsBean> widgetsBeanList)
    {
        String widgetsStr = gson.toJson(widgetsBeanList);
        if (!TextUtils.isEmpty(widgetsStr))
        {
            PreferenceHelper.putString(appContext, WIDGET_LIST_KEY, widgetsStr);
        }
    }

    /**
     * @return list<newWidget>
     */
    public Observable<List<NewWidgetBean>> fetchNewWidgets()
    {
        String appKey = "com.weather.widget.WeatherClockWidgetBeach";
        final Observable<List<NewWidgetBean>> remoteNewWidgets =
                weatherService.getNewWidgets(appKey)
                        .filter(WeatherRepository::isNewWidgetListPresent)
                        .doOnNext(this::saveWidgetBeanList);
        // The cached source comes before the remote request. Saved lists go to WIDGET_KEY.
        return Observable.concat(Observable.<List<NewWidgetBean>>create(
                this::emitNewWidgets), remoteNewWidgets);
    }

    static Boolean isNewWidgetListPresent(List<NewWidgetBean> newWidgetBeanList)
    {
        return newWidgetBeanList != null;
    }

    private void saveWidgetBeanList(List<NewWidgetBean> newWidgetBeanList)
    {
        String newWidgetsStr = gson.toJson(newWidgetBeanList);
        if (!TextUtils.isEmpty(newWidgetsStr))
        {
            PreferenceHelper.putString(appContext, WIDGET_KEY, newWidgetsStr);
        }
    }

    private void emitNewWidgets(Subscriber<? super List<NewWidgetBean>> subscriber)
    {
        if (!subscriber.isUnsubscribed())
        {
            // Stored JSON that does not fit NewWidgetBean yields null instead of throwing.
            List<NewWidgetBean> newWidgetBeanList = loadNewWidgets();
            if (newWidgetBeanList != null)
            {
                subscriber.onNext(newWidgetBeanList);
            }
            subscriber.onCompleted();
        }
    }

    /**
     * Reads the list saved by saveWidgetBeanList; a missing entry or malformed JSON both give
     * null.
     */
    private List<NewWidgetBean> loadNewWidgets()
    {
        try
        {
            String newWidgetsStr = PreferenceHelper.getString(appContext, WIDGET_KEY, "");
            if (!TextUtils.isEmpty(newWidgetsStr))
            {
                // The anonymous TypeToken keeps the element type, so Gson builds NewWidgetBean
                // objects instead of generic maps.
                List<NewWidgetBean> newWidgetBeanList = gson.fromJson(newWidgetsStr,
                        new TypeToken<List<NewWidgetBean>>()
                                {
                                }.getType());
                if (newWidgetBeanList != null)
                {
                    return newWidgetBeanList;
                }
            }
        }
        catch (JsonSyntaxException jse)
        {
            jse.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the list saved by saveNewWidgetList, the counterpart of loadNewWidgets for
     * WidgetsBean.
     */
    private List<WidgetsBean> loadWidgetBeans()
    {
        try
        {
            // Empty or malformed JSON returns null, and the cached source then completes without
            // a value.
            String widgetsStr = PreferenceHelper.getString(appContext, WIDGET_LIST_KEY, "");
            if (!TextUtils.isEmpty(widgetsStr))
            {
                List<WidgetsBean> widgetsBeans = gson.fromJson(widgetsStr,
                        new TypeToken<List<WidgetsBean>>()
                        {
                        }.getType());
                if (widgetsBeans != null)
                {
                    return widgetsBeans;
                }
            }
        }
        catch (JsonSyntaxException jse)
        {
            jse.printStackTrace();
        }
        return null;
    }

    /**
     * A pager that is null or of type 0 means the device position is resolved; any other pager
     * supplies fixed coordinates and its own city name. For each location AccuWeather is tried
     * first, and OpenWeatherMap is subscribed only if AccuWeather completes without a set, because
     * takeFirst unsubscribes once a non-null set arrives.
     */
    public Observable<WeatherSetModel> fetchWeather(WeatherConfig weatherConfig)
    {
        final WeatherPager pager = weatherConfig.getWeatherPager();
        final boolean isPositioning = pager == null || pager.getType() == 0;
        final Observable<Location> locationProvider = isPositioning ?
                getLocation() : Observable.create(new Observable.OnSubscribe<Location>()
        {
            @Override
            public void call(Subscriber<? super Location> subscriber)
            {
                if (!subscriber.isUnsubscribed())
                {
                    // The pager's stored coordinates become a provider-less Location emitted once,
                    // so fixed pages skip all device location lookups.
                    Location location = new Location("");
                    location.setLatitude(pager.getLat());
                    location.setLongitude(pager.getLon());
                    subscriber.onNext(location);
                    subscriber.onCompleted();
                }
            }
        });
        return locationProvider.flatMap(new Func1<Location, Observable<WeatherSetModel>>()
                {
                    @Override
                    public Observable<WeatherSetModel>
                    call(Location location)
                    {
                        // Coordinates are narrowed to float for the service calls, so precision
                        // beyond about seven significant digits is dropped.
                        return fetchAccuWeather((float) location.getLatitude(),
                                (float) location.getLongitude()).concatWith(
                                fetchWeatherFromApis((float) location.getLatitude(),
                                        (float) location.getLongitude()
                                ));
                    }
                }
        ).takeFirst(WeatherRepository::isModelPresent)
                .map(weatherSetModel -> applyCityName(!isPositioning, pager, weatherSetModel))
                .doOnNext(this::saveWeatherSet);
    }

    private static Boolean isModelPresent(WeatherSetModel weatherSetModel)
    {
        return weatherSetModel != null;
    }

    /**
     * Assumes the set carries a current model whenever a pager city is applied, since the name is
     * written onto it directly.
     */
    private static WeatherSetModel applyCityName(final boolean hasPagerCity,
                                                 WeatherPager pager, WeatherSetModel weatherSetModel)
    {
        if (hasPagerCity)
        {
            weatherSetModel.getWeatherModel().setCityName(pager.getCity());
        }
        return weatherSetModel;
    }

    /**
     * All three parts are built from the same AccuWeather data set, one proxy each for current,
     * hourly and daily weather.
     */
    private WeatherSetModel buildWeatherSet(WeatherDataSet dataSet)
    {
        WeatherSetModel weatherSet = new WeatherSetModel();
        weatherSet.setWeatherModel(WeatherModelProxy.getInstance(dataSet));
        weatherSet.setHoursModel(WeatherHoursModelProxy.getInstance(dataSet));
        weatherSet.setDailyModel(WeatherDaiyModelProxy.getInstance(dataSet));
        return weatherSet;
    }
}
