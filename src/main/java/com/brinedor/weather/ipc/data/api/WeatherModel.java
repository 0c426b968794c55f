package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Current weather in the shape of OpenWeatherMap 2.5 "data/2.5/weather" (metric units, so the
 * temperature is in Celsius).
 */
public class WeatherModel implements Serializable {
    /**
     * OpenWeatherMap condition id, checked before the icon code, so haze gets icon 10 whatever its
     * code says.
     */
    private static final int HAZE_CONDITION = 721;

    /**
     * Field names match the OpenWeatherMap JSON keys name, weather and main.
     */
    private String name;
    private List<Condition> weather;
    private Main main;

    public static class Condition implements Serializable {
        private int id;
        private String description;
        private String icon;

        public Condition(String description, String icon) {
            this.description = description;
            this.icon = icon;
        }
    }

    public static class Main implements Serializable {
        private float temp;

        public Main(float temp) {
            this.temp = temp;
        }
    }

    /**
     * Fills the model the way the OpenWeatherMap answer would; icon is an OpenWeatherMap icon
     * code such as "01d".
     */
    protected void set(String city, String description, String icon, float temp) {
        name = city;
        // A single condition whose id stays 0, so the haze check never fires for filled models.
        weather = Collections.singletonList(new Condition(description, icon));
        main = new Main(temp);
    }

    public String getCity() {
        return name;
    }

    public void setCityName(String city) {
        name = city;
    }

    public String getWeatherDesc() {
        // Only the first condition is read; a missing or empty list gives null.
        return weather == null || weather.isEmpty() ? null : weather.get(0).description;
    }

    public int getWeatherIconID() {
        return iconIdOf(weather);
    }

    public float getCurrentTemp() {
        // A missing main block reads as 0.
        return main == null ? 0 : main.temp;
    }

    public float getCurrentTempFah() {
        return toFahrenheit(getCurrentTemp());
    }

    public static float toFahrenheit(float celsius) {
        // Float maths: 20 gives 68, 0 gives 32, and -40 stays -40.
        return celsius * 9 / 5 + 32;
    }

    /**
     * Maps the first condition's icon code to the widget's icon ids 0..19: even for day, odd for
     * night where both exist; an unknown or missing code gives 0 (clear).
     */
    public static int iconIdOf(List<Condition> conditions) {
        // Codes shorter than three characters return 0 here, before charAt(2) could throw.
        if (conditions == null || conditions.isEmpty() || conditions.get(0).icon == null
                || conditions.get(0).icon.length() < 3) {
            return 0;
        }
        Condition condition = conditions.get(0);
        if (condition.id == HAZE_CONDITION) {
            return 10;
        }
        // Any third character other than 'n' counts as day.
        boolean night = condition.icon.charAt(2) == 'n';
        switch (condition.icon.substring(0, 2)) {
            case "01":
                return night ? 1 : 0;
            case "02":
                return night ? 3 : 2;
            case "03":
                return night ? 5 : 4;
            case "04":
                return night ? 7 : 6;
            case "50":
                return night ? 9 : 8;
            // 09, 13 and 11 use one icon for both day and night.
            case "09":
                return 11;
            case "10":
                return night ? 13 : 12;
            case "13":
                return 15;
            case "11":
                return 16;
            default:
                return 0;
        }
    }
}
