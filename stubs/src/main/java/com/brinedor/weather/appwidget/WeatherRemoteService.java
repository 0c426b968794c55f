/*
 * Keeps a set of joined widget tokens and at most one listener per token, all under the object's
 * lock. A listener is stored only for a token that has already joined, leave drops both, and
 * requestData sends nothing until a weather set is held.
 */
package com.brinedor.weather.appwidget;

import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the binder of the main weather app's WeatherRemoteService (another app,
 * com.brinedor.temperature.weather): widgets join and register a listener; it answers with its
 * settings and pushes the weather set it holds.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    private final Set<IBinder> joined = new HashSet<>();
    private final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private final int supportMiniVersion;
    private WeatherConfig config;
    private WeatherSetModel weatherSet;

    public WeatherRemoteService(WeatherConfig config, int supportMiniVersion) {
        this.config = config;
        this.supportMiniVersion = supportMiniVersion;
    }

    /** Holds a new weather set and pushes it to every registered widget. */
    public synchronized void setWeatherSet(WeatherSetModel weatherSet) throws RemoteException {
        this.weatherSet = weatherSet;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onLoadWeatherData(weatherSet);
        }
    }

    /** The user changed a setting in the main app: every registered widget is told. */
    public synchronized void changeConfig(WeatherConfig config, int type) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, type);
        }
    }

    public synchronized boolean isJoined(IBinder token) {
        return joined.contains(token);
    }

    public synchronized boolean hasListener(IBinder token) {
        return listeners.containsKey(token);
    }

    @Override
    public synchronized void join(IBinder token, String packageName, int type) {
        joined.add(token);
    }

    @Override
    public synchronized void leave(IBinder token) {
        joined.remove(token);
        listeners.remove(token);
    }

    @Override
    public synchronized void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        if (joined.contains(token)) {
            listeners.put(token, listener);
        }
    }

    @Override
    public synchronized void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.remove(token);
    }

    @Override
    public synchronized WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    @Override
    public synchronized void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null && weatherSet != null) {
            listener.onLoadWeatherData(weatherSet);
        }
    }
}
