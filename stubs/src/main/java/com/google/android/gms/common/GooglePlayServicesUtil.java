// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check for Play services.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-in is always there, so this always returns ConnectionResult.SUCCESS.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
