/*
 * Fills a current-weather model from the AccuWeather place and current conditions and maps the
 * icon number to an OpenWeatherMap code. The temperature is copied unchanged, so it is Celsius
 * only for a metric request.
 */
package com.brinedor.weather.ipc.data.apiv2.proxy;

import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.ipc.data.apiv2.model.WeatherDataSet;

/** Current weather taken from an AccuWeather data set. */
public class WeatherModelProxy extends WeatherModel {

    public static WeatherModelProxy getInstance(WeatherDataSet dataSet) {
        WeatherModelProxy model = new WeatherModelProxy();
        model.set(dataSet.local.city, dataSet.current.weatherText,
                WeatherDataSet.owmIcon(dataSet.current.weatherIcon), dataSet.current.temperature);
        return model;
    }
}
