// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult.
 */
public interface ResultCallback<R> {
    /** Called on the main thread with the result. */
    void onResult(R result);
}
