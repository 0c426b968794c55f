/*
 * Sets up the app-wide state, but only in the process whose name equals AppConstants.PACKAGE_NAME:
 * it records itself as the static instance, marks the first launch, builds a Gson, and starts
 * Fabric crash reporting and the analytics IDs. It also holds the widget WeatherConfig. getConfig
 * falls back from the in-memory copy to JSON stored under CONFIG_KEY in preferences, then to a
 * default built from the locale. saveConfig updates both memory and storage. The config methods
 * use gson, which only the main process creates in onCreate, so they must run there and after
 * onCreate.
 */
package com.brinedor.weather.widget;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.brinedor.analysist.AnalysistSP;
import com.brinedor.analysist.FotoAnswers;
import com.brinedor.analysist.getuuid.Installation;
import com.brinedor.analysist.getuuid.UniversalID;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Locale;

public class App extends Application {

    public static final String FIRST_LAUNCH_KEY = "KEY_FIRST_LAUCHER";

    private Gson gson;
    private WeatherConfig weatherConfig;
    private static final String CONFIG_KEY = "KEY_CONFIG_SETTING";
    private IBinder binder = new Binder();
    /**
     * Starts at 0 and changes only through setSupportMiniVersion; it is never persisted, so every
     * new process sees 0 again.
     */
    private int supportMiniVersion = 0;

    public static App getInstance() {
        return instance;
    }

    private static App instance;

    @Override public void onCreate() {
        super.onCreate();
        // Secondary processes skip all setup, so in them getInstance returns null and gson stays
        // unset.
        if (isMainProcess()) {
            instance = this;
            // Runs before gson is built; it needs only preferences.
            checkFirstLaunch();
            gson = new GsonBuilder()
                .create();
            initFabric();
            initAnalytics();

        }
    }


    // Only the process named after the package runs the initialisation
    private boolean isMainProcess() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        int currentPid = android.os.Process.myPid();
        try {
            for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                if (info.pid == currentPid && AppConstants.PACKAGE_NAME.equals(info.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initFabric() {
        Crashlytics crashlytics = new Crashlytics();
        Fabric.with(new Fabric.Builder(this)
                .kits(crashlytics, new Answers())
                .debuggable(true)
                .build());
    }

    private void initAnalytics() {

        AnalysistSP.setUserDefaultStringForUUID(this, "installationId", Installation.id(this));
        AnalysistSP.setUserDefaultStringForUUID(this, "universalId", UniversalID.getUniversalID(this));
        FotoAnswers.getInstance().build(getApplicationContext());

    }


    private void checkFirstLaunch() {
        // The default of true makes a missing key count as a first launch. The flag is cleared at
        // once, so the event below is logged at most once for each set of app data.
        if (PreferenceHelper.getBoolean(this, FIRST_LAUNCH_KEY, true)) {
            PreferenceHelper.putBoolean(this, FIRST_LAUNCH_KEY, false);
            if (AppStoreLauncher.isMainAppInstalled(this)) {
                EventLogger.logEvent("下载widget时已安装了主app");
            }
        }
    }

    public IBinder getBinder() {
        return binder;
    }


    /**
     * A null config is ignored. The in-memory copy is replaced before serialising, so if toJson
     * throws, the current process still uses the new config but the stored JSON keeps the old one.
     */
    public void saveConfig(WeatherConfig config) {
        if (config != null) {
            this.weatherConfig = config;
            try {
                PreferenceHelper.putString(this, CONFIG_KEY, gson.toJson(config));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public WeatherConfig getConfig() {
        // The lookup order is memory, then stored JSON, then the default. Once a value is found it
        // is cached, so later calls never read preferences again.
        if (weatherConfig == null) {
            weatherConfig = loadConfig();
        }
        if (weatherConfig == null) {
            weatherConfig = createDefaultConfig();
        }
        return weatherConfig;
    }

    private WeatherConfig loadConfig() {
        WeatherConfig weatherConfig = null;
        String config = PreferenceHelper.getString(this, CONFIG_KEY, "");
        if (!TextUtils.isEmpty(config)) {
            try {
                // Malformed JSON is only printed and leaves null, which makes getConfig fall
                // through to createDefaultConfig.
                weatherConfig = gson.fromJson(config, WeatherConfig.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return weatherConfig;
    }

    /**
     * Worked examples: en_US gives unit 1 and language 1; ru_RU gives unit 0 and language 2; de_DE
     * gives unit 0 and language 0. The unit depends only on the country, and the language only on
     * the language code.
     */
    public WeatherConfig createDefaultConfig() {
        int weatherUnit = 0;
        if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
            weatherUnit = 1;
        }
        boolean isRu = "ru".equals(Locale.getDefault().getLanguage());
        int language = 0;
        // startsWith("en") also matches any longer language code that begins with "en".
        if (!Locale.getDefault().getLanguage().startsWith(Locale.ENGLISH.getLanguage())) {
            if (isRu) {
                language = 2;
            } else {
                language = 0;
            }
        } else {
            language = 1;
        }
        return new WeatherConfig(weatherUnit, language, null);
    }

    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
