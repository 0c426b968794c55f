/*
 * Daily forecast list, either read from the OpenWeatherMap field layout or built with addDay by
 * subclasses. The entry getters turn a missing temperature into 0 and convert to Fahrenheit on
 * request.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Daily forecast in the shape of OpenWeatherMap 2.5 "data/2.5/forecast/daily" (metric units).
 */
public class WeatherDailyModel implements Serializable {
    /**
     * Named to match the answer's key; null until the first addDay or a parsed answer.
     */
    private List<WeatherDailyInfo> list;

    /**
     * Returns the list itself, which may be null.
     */
    public List<WeatherDailyInfo> getWeathers() {
        return list;
    }

    /**
     * Each call appends, so entries keep call order. The icon becomes a single condition with no
     * description and id 0, so iconIdOf decides by icon code alone.
     */
    protected void addDay(long dt, float min, float max, String icon) {
        if (list == null) {
            list = new ArrayList<>();
        }
        WeatherDailyInfo info = new WeatherDailyInfo();
        info.dt = dt;
        info.temp = new Temp();
        info.temp.min = min;
        info.temp.max = max;
        info.weather = Collections.singletonList(new WeatherModel.Condition(null, icon));
        list.add(info);
    }

    public static class Temp implements Serializable {
        private float min;
        private float max;
    }

    public static class WeatherDailyInfo implements Serializable {
        /** Seconds since the epoch. */
        private long dt;
        private Temp temp;
        private List<WeatherModel.Condition> weather;

        public long getDt() {
            return dt;
        }

        public float getTempMax() {
            // A missing temp gives 0, which getTempMaxFah turns into 32.
            return temp == null ? 0 : temp.max;
        }

        public float getTempMin() {
            return temp == null ? 0 : temp.min;
        }

        public float getTempMaxFah() {
            // E.g. a max of 20 gives 20 * 9 / 5 + 32 = 68.
            return WeatherModel.toFahrenheit(getTempMax());
        }

        public float getTempMinFah() {
            return WeatherModel.toFahrenheit(getTempMin());
        }

        public int getWeatherIconID() {
            return WeatherModel.iconIdOf(weather);
        }
    }
}
