// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is handed to a callback on the main thread. The stand-in's results are known when
 * made, so the callback is only posted.
 */
public class PendingResult<R> {
    private final R result;

    /** Makes a pending result holding the given result. */
    public PendingResult(R result) {
        this.result = result;
    }

    /** Posts the result to the callback on the main looper. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
