/*
 * Parcelable settings sent between processes: two ints and an optional WeatherPager, written and
 * read back in one fixed order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Widget settings shared with the main weather app: temperature unit (0 = Celsius, otherwise
 * Fahrenheit), language and the page whose weather is shown (null = the device location).
 */
public class WeatherConfig implements Parcelable {
    private int temperatureUnit;
    private int language;
    private WeatherPager weatherPager;

    public WeatherConfig(int temperatureUnit, int language, WeatherPager weatherPager) {
        this.temperatureUnit = temperatureUnit;
        this.language = language;
        this.weatherPager = weatherPager;
    }

    protected WeatherConfig(Parcel in) {
        // Reads unit, then language, then pager, the order writeToParcel writes them; changing one
        // side alone shifts every field. The pager uses its own class loader so the class can be
        // found. A null pager reads back as null.
        this(in.readInt(), in.readInt(),
                in.<WeatherPager>readParcelable(WeatherPager.class.getClassLoader()));
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public int getLanguage() {
        return language;
    }

    public WeatherPager getWeatherPager() {
        return weatherPager;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
        dest.writeInt(language);
        dest.writeParcelable(weatherPager, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild the object from a Parcel.
     */
    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
