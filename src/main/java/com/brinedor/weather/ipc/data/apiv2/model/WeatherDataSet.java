package com.brinedor.weather.ipc.data.apiv2.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The AccuWeather widget answer (XML): the place, its current conditions, the daily forecast and
 * the next hours. Temperatures are in the unit the request asked for (metric=1: Celsius).
 */
@Root(name = "adc_database", strict = false)
public class WeatherDataSet {
    /** AccuWeather icon number (1..44) to the OpenWeatherMap icon code of the same weather. */
    private static final String[] OWM_ICONS = {null,
            "01d", "01d", "02d", "02d", "50d", "03d", "04d", "04d", null, null,
            "50d", "09d", "10d", "10d", "11d", "11d", "11d", "10d", "13d", "13d",
            "13d", "13d", "13d", "13d", "13d", "13d", null, null, "13d", "01d",
            "01d", "01d", "01n", "01n", "02n", "02n", "50n", "03n", "10n", "10n",
            "11n", "11n", "13n", "13n"};

    /**
     * local, currentconditions and forecast are required, so an answer without them fails to
     * parse. Extra elements are ignored because the roots are not strict.
     */
    @Element(name = "local")
    public Local local;

    @Element(name = "currentconditions")
    public Current current;

    @ElementList(name = "forecast", entry = "day")
    public List<Day> forecast;

    /**
     * An answer without hourly parses and leaves this list null.
     */
    @ElementList(name = "hourly", entry = "hour", required = false)
    public List<Hour> hourly;

    /**
     * 0, negative numbers, numbers past the table and entries left null all give null, which maps
     * to icon id 0.
     */
    public static String owmIcon(int accuIcon) {
        return accuIcon > 0 && accuIcon < OWM_ICONS.length ? OWM_ICONS[accuIcon] : null;
    }

    @Root(strict = false)
    public static class Local {
        @Element(name = "city")
        public String city;
    }

    @Root(strict = false)
    public static class Current {
        @Element(name = "temperature")
        public float temperature;

        /**
         * When absent, weatherText stays null and the current description becomes null.
         */
        @Element(name = "weathertext", required = false)
        public String weatherText;

        @Element(name = "weathericon")
        public int weatherIcon;
    }

    @Root(strict = false)
    public static class Day {
        /** MM/dd/yyyy */
        @Element(name = "obsdate")
        public String obsDate;

        @Element(name = "weathericon")
        public int weatherIcon;

        @Element(name = "hightemperature")
        public float highTemperature;

        @Element(name = "lowtemperature")
        public float lowTemperature;

        /**
         * The day's start in the device's zone, in seconds since the epoch, so that it formats
         * back to the same date there; 0 when the date is unreadable.
         */
        public long getDt() {
            // A new format on every call, since SimpleDateFormat is not thread-safe. With no zone
            // set, the device's default zone applies, and lenient parsing rolls out-of-range
            // fields over instead of failing.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {
                // Milliseconds divided by 1000 gives seconds. A null obsDate lands in the catch
                // and also gives 0.
                return format.parse(obsDate).getTime() / 1000;
            } catch (ParseException | NullPointerException e) {
                return 0;
            }
        }
    }

    /**
     * time comes from an attribute of the hour element; the other values come from child elements.
     */
    @Root(strict = false)
    public static class Hour {
        /** Seconds since the epoch. */
        @Attribute(name = "time")
        public long time;

        @Element(name = "weathericon")
        public int weatherIcon;

        @Element(name = "temperature")
        public float temperature;
    }
}
