/*
 * Moves Rx work onto an io thread and its results onto the Android main thread.
 */
package com.dalsabex.video.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    /** Work on an io thread, result on the main thread. */
    public static <T> ObservableTransformer<T, T> io2Main() {
        // subscribeOn sets where the upstream work runs; observeOn sets where values and errors
        // are delivered.
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
