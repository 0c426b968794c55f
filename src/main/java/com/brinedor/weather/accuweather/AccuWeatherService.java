/*
 * Declares one Retrofit GET to the AccuWeather widget feed; subscribing to the returned Observable
 * sends the request and emits the parsed WeatherDataSet for the given coordinates and language.
 */
package com.brinedor.weather.accuweather;

import com.brinedor.weather.ipc.data.apiv2.model.WeatherDataSet;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/** The AccuWeather widget data feed. metric 1 asks for Celsius. */
public interface AccuWeatherService {

    @GET("weather-data.asp")
    Observable<WeatherDataSet> getWeatherDataSet(@Query("slat") float lat, @Query("slon") float lon,
                                                 @Query("langid") String language,
                                                 @Query("metric") int metric);
}
