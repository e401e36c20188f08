package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Transformers that move work off the main thread and its results back onto it.
 */
public class RxSchedulers {
    public static <T> Observable.Transformer<T, T> ioToMain() {
        Handler main = new Handler(Looper.getMainLooper());
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(main::post));
    }
}
