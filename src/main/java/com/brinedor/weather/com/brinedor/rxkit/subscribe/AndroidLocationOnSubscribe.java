/*
 * Synchronous Rx source that scans the last-known fixes of every enabled provider and keeps the
 * newest by timestamp. It requests no updates, so the fix may be old or missing; subscribers get
 * at most one value, then completion.
 */
package com.brinedor.weather.com.brinedor.rxkit.subscribe;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the freshest last-known fix of the enabled location providers, or completes empty when
 * there is none.
 */
public class AndroidLocationOnSubscribe implements Observable.OnSubscribe<Location> {
    private final Context context;

    private AndroidLocationOnSubscribe(Context context) {
        this.context = context;
    }

    public static Observable<Location> create(Context context) {
        return Observable.create(new AndroidLocationOnSubscribe(context));
    }

    @Override
    public void call(Subscriber<? super Location> subscriber) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location freshest = null;
        // getProviders(true) lists enabled providers only. A null fix from a provider is skipped.
        // E.g. gps at 1000 ms and network at 5000 ms gives the network fix.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (freshest == null || location.getTime() > freshest.getTime())) {
                freshest = location;
            }
        }
        // Nothing is emitted to a subscriber that unsubscribed during the scan.
        if (!subscriber.isUnsubscribed()) {
            if (freshest != null) {
                subscriber.onNext(freshest);
            }
            subscriber.onCompleted();
        }
    }
}
