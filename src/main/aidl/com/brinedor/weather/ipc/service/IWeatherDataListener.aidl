package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** Callbacks of the main weather app to a joined widget. */
interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig config, int type);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel model);
    void onRequestError(int errorCode);
    void onLoadedData(int type, String data);
}
