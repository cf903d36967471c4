package com.brarotro.push.lib.livegeo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Class for connecting to Location Services and requesting the monitoring of geofences.
 * Transitions are broadcast to {@link InternalReceiver} with the action
 * {@link Consts#LIVE_GEO_TRANSITION_ACTION}.
 * <b>
 * Note: Clients must ensure that Google Play services is available before requesting geofences.
 * </b>
 */
public class LiveGeoRequester
        implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener {

    // Stores the geofences being added
    private List<Geofence> mCurrentGeofences;

    // Stores the current instantiation of the location client
    private LocationClient mLocationClient;

    // Flag that indicates if a request is underway.
    private boolean mAddingInProgress;

    // Save the context
    private Context mContext;

    // Local reference to the callback object
    private LiveGeoCallbacks mListener;

    // PlaceId of geofences to add
    private String mPlaceId;

    /**
     * Construct a request for adding geofences, specifying the callback for its status
     *
     * @param context
     * @param listener the callback for live geo work status
     */
    public LiveGeoRequester(Context context, LiveGeoCallbacks listener) {

        // Save the context
        mContext = context;

        // Save callback
        mListener = listener;
    }

    /**
     * Request monitoring of the given geofences. The geofences are sent once the connection is
     * available, and the result arrives in onAddGeofencesResult.
     *
     * @param geofences A List of geofences to monitor
     * @param placeId   A PlaceId reported back to the callback
     * @throws UnsupportedOperationException if an add is already in progress
     * @see LocationClient#addGeofences(List, PendingIntent, LocationClient.OnAddGeofencesResultListener)
     */
    public void addGeofences(List<Geofence> geofences, String placeId)
            throws UnsupportedOperationException {
        // If an add request is already in progress
        if (mAddingInProgress) {
            // A rejected request saves nothing.
            throw new UnsupportedOperationException();
        }

        // Otherwise mark the request as underway and save it
        mAddingInProgress = true;
        mPlaceId = placeId;
        mCurrentGeofences = geofences;

        // Attempt to connect to the client. When the connection
        // is available, addGeofences is called.
        requestConnection();
    }

    /**
     * Once the connection is available, send the request to add the geofences.
     */
    private void continueAddGeofences() {
        // The same PendingIntent is used for every add, so Location Services keeps one target.
        // The result arrives in onAddGeofencesResult.
        mLocationClient.addGeofences(mCurrentGeofences, createRequestPendingIntent(), this);
    }

    /**
     * Called when the Location Services request for adding geofences completes.
     * Reports the result to the callback.
     *
     * @param statusCode         Result code after the add operation
     * @param geofenceRequestIds The ids of the geofences in the add request.
     * @see LocationClient.OnAddGeofencesResultListener#onAddGeofencesResult(int, String[])
     */
    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {

        // If adding the geofences was successful
        if (statusCode == LocationStatusCodes.SUCCESS) {

            // report the ids that were added
            Util.LogDebug("Added live geos with following message IDs: " + Arrays.toString(geofenceRequestIds));
            mListener.addGeofenceListener(mPlaceId);
        }
        // If adding the geofences failed
        else {

            // report error
            Util.LogError("Adding live geos for following message IDs failed: " + Arrays.toString(geofenceRequestIds));
            mListener.errorGeofenceListener(mPlaceId);
        }

        // Disconnects after reporting, whether the add succeeded or failed.
        requestDisconnection();
    }

    /**
     * Builds the PendingIntent that Location Services broadcasts to InternalReceiver on a
     * transition. FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
     */
    private PendingIntent createRequestPendingIntent() {
        Intent intent = new Intent(mContext, InternalReceiver.class);
        intent.setAction(Consts.LIVE_GEO_TRANSITION_ACTION);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Request a connection to Location Services. This call returns immediately,
     * but the request is not complete until onConnected() or onConnectionFailure() is called.
     */
    private void requestConnection() {
        getLocationClient().connect();
    }

    /**
     * Disconnects the client and turns off the "add in progress" flag. The PendingIntent is kept,
     * because Location Services fires it for the added geofences.
     */
    private void requestDisconnection() {
        // Turn off the request flag
        mAddingInProgress = false;

        // In all cases, disconnect the client
        getLocationClient().disconnect();
    }

    /**
     * Get the location client, creating it if needed
     */
    private GooglePlayServicesClient getLocationClient() {
        // Created lazily, with this object as both connection listeners. onDisconnected clears it,
        // so the next request builds a new client.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext, this, this);
        }
        return mLocationClient;
    }

    // Implementation of ConnectionCallbacks
    @Override
    public void onConnected(Bundle dataBundle) {
        // Continue by adding the geofences
        continueAddGeofences();
    }

    // Implementation of OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Never connected, so there is nothing to disconnect.
        mAddingInProgress = false;

        // send error status to callback
        mListener.errorGeofenceListener(mPlaceId);
    }

    @Override
    public void onDisconnected() {
        // Turn off the in progress flag and drop the client
        mAddingInProgress = false;
        mLocationClient = null;
    }
}
