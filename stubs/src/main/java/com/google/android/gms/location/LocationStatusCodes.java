// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.location;

/**
 * Status codes that LocationClient passes to its result listeners.
 */
public final class LocationStatusCodes {

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    private LocationStatusCodes() {
    }
}
