// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of Play services that connects before use and disconnects after.
 */
public interface GooglePlayServicesClient {

    /**
     * Starts connecting; the outcome arrives in ConnectionCallbacks.onConnected or
     * OnConnectionFailedListener.onConnectionFailed.
     */
    void connect();

    void disconnect();

    /**
     * Reports the connection state of a client.
     */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /**
     * Reports a connection attempt that failed.
     */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
