/*
 * Bridges the Baidu SDK callback to Rx. Each subscription creates its own LocationClient, starts
 * it and waits for the first callback. That callback stops the client and ends the stream with
 * zero or one Location.
 */
package com.brinedor.weather.com.brinedor.rxkit.subscribe;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import rx.Observable;
import rx.Subscriber;

/**
 * Asks the Baidu location SDK for one fix; emits it when the SDK located the device by GPS or
 * network, then completes.
 */
public class BaiduLocOnSubscribe implements Observable.OnSubscribe<Location> {
    private final Context context;

    private BaiduLocOnSubscribe(Context context) {
        this.context = context;
    }

    public static Observable<Location> create(Context context) {
        return Observable.create(new BaiduLocOnSubscribe(context));
    }

    @Override
    public void call(final Subscriber<? super Location> subscriber) {
        // One client per subscription, so concurrent subscribers do not share a listener.
        final LocationClient client = new LocationClient(context);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Unregistering and stopping come first, so only the first callback is handled,
                // and the client is released even when the subscriber has gone.
                client.unRegisterLocationListener(this);
                client.stop();
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                // Only GPS and network fix types count; a null result or any other type completes
                // without a value.
                if (bdLocation != null && (bdLocation.getLocType() == BDLocation.TypeGpsLocation
                        || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation)) {
                    // Only latitude and longitude are copied, under the provider name "baidu"; no
                    // time or accuracy is set.
                    Location location = new Location("baidu");
                    location.setLatitude(bdLocation.getLatitude());
                    location.setLongitude(bdLocation.getLongitude());
                    subscriber.onNext(location);
                }
                subscriber.onCompleted();
            }
        });
        client.start();
    }
}
