package com.brinedor.weather.api;

import com.brinedor.weather.location.LocationPoint;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/** Position of a Wi-Fi access point by its BSSID. */
public interface MylnikovService {

    /** The "result" code of a successful lookup. */
    int RESULT_OK = 200;

    /**
     * The BSSID goes in as the query value. A lookup counts as found only when result is RESULT_OK
     * and data is set.
     */
    @GET("geolocation/wifi?v=1.1&data=open")
    Observable<Answer> getWifiLocation(@Query("bssid") String bssid);

    class Answer {
        public int result;
        public LocationPoint data;
    }
}
