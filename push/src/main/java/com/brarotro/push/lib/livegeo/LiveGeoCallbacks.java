package com.brarotro.push.lib.livegeo;

/**
 * Defines an interface for callbacks reporting the status of live geo work with Play services
 */
public interface LiveGeoCallbacks {
    void addGeofenceListener(String placeId);

    /**
     * Called after a successful removal. placeId may be null for removals by PendingIntent.
     */
    void removeGeofenceListener(String placeId);

    void errorGeofenceListener(String placeId);
}
