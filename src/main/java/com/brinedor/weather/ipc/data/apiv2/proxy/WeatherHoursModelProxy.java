/*
 * Builds an hourly forecast from AccuWeather data, one entry per hour in document order.
 */
package com.brinedor.weather.ipc.data.apiv2.proxy;

import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.apiv2.model.WeatherDataSet;

/** Hourly forecast taken from an AccuWeather data set. */
public class WeatherHoursModelProxy extends WeatherHoursModel {

    public static WeatherHoursModelProxy getInstance(WeatherDataSet dataSet) {
        WeatherHoursModelProxy model = new WeatherHoursModelProxy();
        // hourly is optional in the XML; without it, the model's list stays null.
        if (dataSet.hourly != null) {
            for (WeatherDataSet.Hour hour : dataSet.hourly) {
                model.addHour(hour.time, hour.temperature, WeatherDataSet.owmIcon(hour.weatherIcon));
            }
        }
        return model;
    }
}
