// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for geofencing. Every call answers at once, on the caller's thread: connect() reports
 * onConnected(null), and adding or removing geofences reports LocationStatusCodes.SUCCESS.
 * <p>
 * The monitored geofences, and the PendingIntent they were added with, are kept in one static
 * registry shared by all clients; getMonitoredRequestIds() and getPendingIntent() read it.
 * Nothing watches the device's position. To play the device firing a geofence, send the kept
 * PendingIntent with a fill-in intent carrying these extras:
 * <ul>
 * <li>{@link #EXTRA_TRANSITION} ("com.google.android.location.intent.extra.transition"): int, a
 * Geofence.GEOFENCE_TRANSITION_* value, read by getGeofenceTransition;</li>
 * <li>{@link #EXTRA_TRIGGERING_IDS} ("com.google.android.location.intent.extra.triggering_ids"):
 * String[], the request ids of the triggering geofences, read by getTriggeringGeofences;</li>
 * <li>{@link #EXTRA_ERROR_CODE} ("com.google.android.location.intent.extra.error_code"): int,
 * optional; a value other than LocationStatusCodes.SUCCESS makes hasError true.</li>
 * </ul>
 * For example:
 * <pre>
 * Intent fillIn = new Intent();
 * fillIn.putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
 * fillIn.putExtra(LocationClient.EXTRA_TRIGGERING_IDS, new String[] {"area1"});
 * LocationClient.getPendingIntent().send(context, 0, fillIn);
 * </pre>
 */
public class LocationClient implements GooglePlayServicesClient {

    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_TRIGGERING_IDS = "com.google.android.location.intent.extra.triggering_ids";
    public static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";

    /**
     * The registry: monitored geofences by request id, in the order they were added, and the
     * PendingIntent of the last add. Guarded by LOCK.
     */
    private static final Object LOCK = LocationClient.class;
    private static final Map<String, Geofence> sGeofences = new LinkedHashMap<String, Geofence>();
    private static PendingIntent sPendingIntent;

    private final ConnectionCallbacks mConnectionCallbacks;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        mConnectionCallbacks = connectionCallbacks;
    }

    /**
     * Play services is always there, so this reports onConnected(null) before returning.
     */
    @Override
    public void connect() {
        mConnectionCallbacks.onConnected(null);
    }

    /**
     * Does nothing; like Play services, an asked-for disconnect does not call onDisconnected.
     */
    @Override
    public void disconnect() {
    }

    /**
     * Keeps the geofences (replacing any with the same request id) and the PendingIntent to fire
     * for them, then reports SUCCESS with the ids added.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        String[] ids = new String[geofences.size()];
        synchronized (LOCK) {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = geofences.get(i).getRequestId();
                sGeofences.put(ids[i], geofences.get(i));
            }
            sPendingIntent = pendingIntent;
        }
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
    }

    /**
     * Drops the geofences with the given ids, then reports SUCCESS with those ids. The
     * PendingIntent is dropped along with the last geofence.
     */
    public void removeGeofences(List<String> geofenceRequestIds,
            OnRemoveGeofencesResultListener listener) {
        synchronized (LOCK) {
            for (String id : geofenceRequestIds) {
                sGeofences.remove(id);
            }
            if (sGeofences.isEmpty()) {
                sPendingIntent = null;
            }
        }
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
                geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]));
    }

    /**
     * Drops every geofence if they were added with this PendingIntent, then reports SUCCESS.
     */
    public void removeGeofences(PendingIntent pendingIntent,
            OnRemoveGeofencesResultListener listener) {
        synchronized (LOCK) {
            if (pendingIntent.equals(sPendingIntent)) {
                sGeofences.clear();
                sPendingIntent = null;
            }
        }
        listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
    }

    /**
     * @return the request ids of the monitored geofences, in the order they were added
     */
    public static List<String> getMonitoredRequestIds() {
        synchronized (LOCK) {
            return new ArrayList<String>(sGeofences.keySet());
        }
    }

    /**
     * @return the PendingIntent of the monitored geofences, or null when none is monitored
     */
    public static PendingIntent getPendingIntent() {
        synchronized (LOCK) {
            return sPendingIntent;
        }
    }

    /**
     * True when the intent carries an EXTRA_ERROR_CODE other than LocationStatusCodes.SUCCESS.
     */
    public static boolean hasError(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, LocationStatusCodes.SUCCESS) != LocationStatusCodes.SUCCESS;
    }

    /**
     * @return the EXTRA_TRANSITION value, or -1 when the intent has none
     */
    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * @return a geofence for each id in EXTRA_TRIGGERING_IDS, or an empty list when the intent
     * has none
     */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> geofences = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return geofences;
    }

    /**
     * Receives the result of addGeofences.
     */
    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    /**
     * Receives the result of either removeGeofences.
     */
    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }
}
