/*
 * Holds the three weather parts of one place, filled through setters and sent across processes as
 * a Parcel. Each part is stored with Java serialization, so the nested model classes and their
 * fields must stay Serializable. The version goes first and is restored as read.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * Current, hourly and daily weather of one place. Version 2 is the format the repository builds
 * and caches.
 */
public class WeatherSetModel implements Parcelable {
    /**
     * New objects start at 2; the Parcel constructor overwrites this with whatever number was
     * written.
     */
    private int version = 2;
    private WeatherModel weatherModel;
    private WeatherHoursModel hoursModel;
    private WeatherDailyModel dailyModel;

    /**
     * Parts stay null until their setters are called.
     */
    public WeatherSetModel() {
    }

    /**
     * Reads in write order: version, then current, hourly and daily. A part written as null reads
     * back as null.
     */
    protected WeatherSetModel(Parcel in) {
        version = in.readInt();
        // The casts assume the writer stored these types, or subclasses of them, in these slots.
        weatherModel = (WeatherModel) in.readSerializable();
        hoursModel = (WeatherHoursModel) in.readSerializable();
        dailyModel = (WeatherDailyModel) in.readSerializable();
    }

    public int getVersion() {
        return version;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public void setHoursModel(WeatherHoursModel hoursModel) {
        this.hoursModel = hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    public void setDailyModel(WeatherDailyModel dailyModel) {
        this.dailyModel = dailyModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(hoursModel);
        dest.writeSerializable(dailyModel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
