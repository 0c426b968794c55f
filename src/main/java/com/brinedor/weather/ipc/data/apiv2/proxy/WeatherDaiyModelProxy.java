/*
 * Builds a daily forecast from AccuWeather data, appending one entry per forecast day in order.
 */
package com.brinedor.weather.ipc.data.apiv2.proxy;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.apiv2.model.WeatherDataSet;

/** Daily forecast taken from an AccuWeather data set. */
public class WeatherDaiyModelProxy extends WeatherDailyModel {

    public static WeatherDaiyModelProxy getInstance(WeatherDataSet dataSet) {
        WeatherDaiyModelProxy model = new WeatherDaiyModelProxy();
        for (WeatherDataSet.Day day : dataSet.forecast) {
            // addDay takes min before max, so the low goes first. An unmapped icon number gives
            // null, which iconIdOf shows as 0.
            model.addDay(day.getDt(), day.lowTemperature, day.highTemperature,
                    WeatherDataSet.owmIcon(day.weatherIcon));
        }
        return model;
    }
}
