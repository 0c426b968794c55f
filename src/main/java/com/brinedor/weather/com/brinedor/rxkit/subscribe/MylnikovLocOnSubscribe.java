/*
 * Rx source that reads the BSSID of the current Wi-Fi connection and asks MylnikovService where
 * that access point is, turning a good answer into a Location. The lookup's Observable is
 * subscribed straight into the caller's subscriber, so its value and completion pass through
 * unchanged.
 */
package com.brinedor.weather.com.brinedor.rxkit.subscribe;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brinedor.weather.api.MylnikovService;

import rx.Observable;
import rx.Subscriber;

/**
 * Locates the device by the BSSID of the connected Wi-Fi access point. Completes empty when there
 * is no BSSID, the lookup fails or it has no position.
 */
public class MylnikovLocOnSubscribe implements Observable.OnSubscribe<Location> {
    /** What Android reports when the BSSID is unknown or hidden. */
    private static final String NO_BSSID = "02:00:00:00:00:00";

    private final Context context;
    private final MylnikovService service;

    private MylnikovLocOnSubscribe(Context context, MylnikovService service) {
        this.context = context;
        this.service = service;
    }

    public static Observable<Location> create(Context context, MylnikovService service) {
        return Observable.create(new MylnikovLocOnSubscribe(context, service));
    }

    @Override
    public void call(Subscriber<? super Location> subscriber) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing manager, connection info or BSSID each turns into null and ends in the empty
        // completion below.
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String bssid = wifiInfo == null ? null : wifiInfo.getBSSID();
        if (bssid == null || NO_BSSID.equals(bssid)) {
            subscriber.onCompleted();
            return;
        }
        // Only an answer with RESULT_OK and a data point gets past the filter. Network or parse
        // errors are turned into an empty completion. unsafeSubscribe hands the caller's
        // subscriber to the inner stream directly, without wrapping it again.
        service.getWifiLocation(bssid)
                .filter(answer -> answer != null && answer.result == MylnikovService.RESULT_OK
                        && answer.data != null)
                .map(answer -> {
                    // Only coordinates are copied, under the provider name "mylnikov".
                    Location location = new Location("mylnikov");
                    location.setLatitude(answer.data.getLatitude());
                    location.setLongitude(answer.data.getLongitude());
                    return location;
                })
                .onErrorResumeNext(Observable.empty())
                .unsafeSubscribe(subscriber);
    }
}
