package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class RxSchedulers {

    /** Runs each task on the main looper. */
    private static final Scheduler MAIN_THREAD =
            Schedulers.from(task -> new Handler(Looper.getMainLooper()).post(task));

    private RxSchedulers() {
    }

    /**
     * Work on the io scheduler, results on the main thread; values that came before an error are
     * still delivered ahead of it.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // subscribeOn moves the whole upstream, including location lookups and HTTP calls, onto
        // io. Each main-thread task posts through a new Handler.
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(MAIN_THREAD, true);
    }
}
