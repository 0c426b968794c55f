/*
 * Parcelable form of one weather page: a type plus coordinates and a city, flattened to an int,
 * two doubles and a string in a fixed order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of the main weather app: type 0 follows the device location, any other type is a fixed
 * place with its own coordinates and city name.
 */
public class WeatherPager implements Parcelable {
    private int type;
    private double lat;
    private double lon;
    private String city;

    public WeatherPager(int type, double lat, double lon, String city) {
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.city = city;
    }

    protected WeatherPager(Parcel in) {
        // Java evaluates these arguments left to right, so type, lat, lon and city are read in the
        // same order writeToParcel writes them.
        this(in.readInt(), in.readDouble(), in.readDouble(), in.readString());
    }

    public int getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getCity() {
        return city;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        // writeString and readString both carry null, so a null city survives the round trip.
        dest.writeString(city);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            return new WeatherPager(in);
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
