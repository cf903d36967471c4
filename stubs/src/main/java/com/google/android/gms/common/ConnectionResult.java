// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.common;

/**
 * The result of a connection attempt to Play services. The stand-in always connects, so it is
 * never built; the library only needs the type and SUCCESS.
 */
public final class ConnectionResult {

    /**
     * The connection succeeded; also what GooglePlayServicesUtil reports for available services.
     */
    public static final int SUCCESS = 0;
}
