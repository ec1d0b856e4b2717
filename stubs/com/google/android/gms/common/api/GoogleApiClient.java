// Stand-in for Google Play services: a plain replacement on Android's LocationManager written for
// this app, not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the location API. Connecting always succeeds: onConnected is posted on the main
 * looper. Disconnecting stops the location updates the client asked for.
 */
public class GoogleApiClient {

    /** Told when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
        /** Called once the client is connected; the stand-in passes no hint (null). */
        void onConnected(Bundle connectionHint);

        /** Called when the connection is suspended; the stand-in's never is. */
        void onConnectionSuspended(int cause);
    }

    /** Told when the client cannot connect; the stand-in's always connects. */
    public interface OnConnectionFailedListener {
        /** Called with the reason the connection failed. */
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a client.
     */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        /** Starts a client for the given context. */
        public Builder(Context context) {
            this.context = context;
        }

        /** Adds callbacks told when the client connects. */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Adds a listener for failed connections; never called, as the stand-in always connects. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Adds an API; the stand-in offers only LocationServices.API. */
        public Builder addApi(Api api) {
            return this;
        }

        /** Returns the client, not yet connected. */
        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext(), callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Connects; onConnected follows on the main looper unless disconnect comes first. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Disconnects and stops the location updates requested through this client. */
    public void disconnect() {
        connecting = false;
        connected = false;
        for (Runnable task : onDisconnect) {
            task.run();
        }
        onDisconnect.clear();
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** The application context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** The stand-in's own: runs the task when the client disconnects (used to stop updates). */
    public void runOnDisconnect(Runnable task) {
        onDisconnect.add(task);
    }
}
