/*
 * Hourly forecast list, built entry by entry with addHour by subclasses; each hour holds its time,
 * temperature and one icon condition.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hourly forecast in the shape of OpenWeatherMap 2.5 "data/2.5/forecast".
 */
public class WeatherHoursModel implements Serializable {
    /**
     * Null until the first addHour or a parsed answer.
     */
    private List<Hour> list;

    public static class Hour implements Serializable {
        private long dt;
        private WeatherModel.Main main;
        private List<WeatherModel.Condition> weather;
    }

    protected void addHour(long dt, float temp, String icon) {
        if (list == null) {
            list = new ArrayList<>();
        }
        Hour hour = new Hour();
        hour.dt = dt;
        hour.main = new WeatherModel.Main(temp);
        // No description and id 0, so WeatherModel.iconIdOf maps by icon code alone.
        hour.weather = Collections.singletonList(new WeatherModel.Condition(null, icon));
        list.add(hour);
    }
}
