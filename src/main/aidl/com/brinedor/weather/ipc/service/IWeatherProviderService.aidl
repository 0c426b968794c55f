package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

/** The main weather app's service that widgets join to get its settings and weather. */
interface IWeatherProviderService {
    void join(IBinder token, String packageName, int type);
    void leave(IBinder token);
    void registerWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener);
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
    void requestData(IBinder token);
}
