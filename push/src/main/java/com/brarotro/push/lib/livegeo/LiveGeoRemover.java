package com.brarotro.push.lib.livegeo;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.brarotro.push.lib.util.LiveGeoUtil;
import com.brarotro.push.lib.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Class for connecting to Location Services and requesting the removal of
 * geofences, either by PendingIntent or by a list of geofence ids.
 * <b>
 * Note: Clients must ensure that Google Play services is available before requesting the removal
 * of geofences.
 * </b>
 */
public class LiveGeoRemover
        implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnRemoveGeofencesResultListener {

    // Stores the PendingIntent whose geofences are being removed
    private PendingIntent mCurrentIntent;

    // Defines a List object for storing geofence ids based on MessageID
    private List<String> mCurrentGeofenceIds;

    // Stores the current instantiation of the location client
    private LocationClient mLocationClient;

    // Flag that indicates if a request is underway.
    private boolean mRemovingInProgress;

    // Save the context
    private Context mContext;

    // Local reference to the callback object
    private LiveGeoCallbacks mListener;

    // PlaceId of geofences to disable
    private String mPlaceId;

    // Type of the current removal request
    private LiveGeoUtil.RemoveType mRequestType;

    /**
     * Construct a request for geofence removal, specifying the callback for its status
     *
     * @param context
     * @param listener the callback for live geo work status
     */
    public LiveGeoRemover(Context context, LiveGeoCallbacks listener) {

        // Save the context
        mContext = context;

        // Save callback
        mListener = listener;
    }

    /**
     * Set the "in progress" flag from a caller.  This allows callers to re-set
     * the flag.
     *
     * @param flag true indicates that a request is in progress
     */
    public void setInProgressFlag(boolean flag) {
        // Set the "In Progress" flag.
        mRemovingInProgress = flag;
    }

    /**
     * Get the current in progress status.
     *
     * @return true indicates that a request is underway
     */
    public boolean getInProgressFlag() {
        return mRemovingInProgress;
    }

    /**
     * Once the connection is available, send a request to remove Geofences. The method
     * signature used depends on which type of remove request was originally received:
     * "by PendingIntent" or "by Geofence Ids"
     *
     * @see LocationClient#removeGeofences(PendingIntent,
     * LocationClient.OnRemoveGeofencesResultListener)
     * @see LocationClient#removeGeofences(List, LocationClient.OnRemoveGeofencesResultListener)
     */
    private void continueRemoveGeofences() {
        // Remove geofences set for current PendingIntent
        switch (mRequestType) {
            case INTENT:
                // The result arrives in onRemoveGeofencesByPendingIntentResult.
                mLocationClient.removeGeofences(mCurrentIntent, this);
                break;

            // Remove geofences with specified request ids
            case LIST:
                // The caller's list is kept by reference, not copied; the result arrives in
                // onRemoveGeofencesByRequestIdsResult.
                mLocationClient.removeGeofences(mCurrentGeofenceIds, this);
                break;
            default:
                break;
        }
    }

    /**
     * Request removal of the geofences registered with the given PendingIntent.
     * The removal itself is sent once the connection is available.
     *
     * @param requestIntent The PendingIntent used to request geofence monitoring.
     * @see LiveGeoRemover#onRemoveGeofencesByPendingIntentResult
     * @see LocationClient#removeGeofences(PendingIntent, LocationClient.OnRemoveGeofencesResultListener)
     */
    public void removeGeofencesByIntent(PendingIntent requestIntent) {
        // Only setInProgressFlag sets this flag to true; the request methods check it but leave it
        // unchanged.
        if (mRemovingInProgress) {
            throw new UnsupportedOperationException();
        }

        // Record the type of removal request
        mRequestType = LiveGeoUtil.RemoveType.INTENT;
        // Save the PendingIntent
        mCurrentIntent = requestIntent;

        // Try to connect. The result of this call is that, on success, "continueRemoveGeofences"
        // is called.
        requestConnection();
    }

    /**
     * Called when the Location Services request for removing current geofences completes.
     * Report a success. Otherwise, report an error.
     *
     * @param statusCode        Result code after the remove operation
     * @param requestIntent A PendingIntent that matches the one used in the
     *                          original remove request.
     * @see LocationClient.OnRemoveGeofencesResultListener#onRemoveGeofencesByPendingIntentResult(int,
     * PendingIntent)
     */
    // Implementation of OnRemoveGeofencesResultListener interface
    public void onRemoveGeofencesByPendingIntentResult(
            int statusCode, PendingIntent requestIntent) {

        // If removing the geofences was successful
        if (statusCode == LocationStatusCodes.SUCCESS) {
            // report geofence removal status
            Util.LogDebug("Live geo removed");
            // A removal by PendingIntent does not set mPlaceId, so this passes the last LIST
            // request's place id, or null.
            mListener.removeGeofenceListener(mPlaceId);
        }

        // If removing current geofences failed
        else {
            // report error
            Util.LogError("Removing live geos failed");
            mListener.errorGeofenceListener(mPlaceId);
        }

        // Disconnect the location client
        requestDisconnection();
    }

    /**
     * Remove a set of geofences from Location Services. You do not create PendingIntents for this
     * request; instead, you pass a List of the MessageIDs of the geofences you're removing.
     *
     * @param geofenceIds A List of Strings of the geofence ids to remove
     * @param placeId     A PlaceId of geofences to disconnect
     * @throws IllegalArgumentException if geofenceIds is null or empty
     * @throws UnsupportedOperationException if a removal is already in progress
     */
    public void removeGeofencesById(List<String> geofenceIds, String placeId)
            throws IllegalArgumentException, UnsupportedOperationException {
        // If Id list is null or empty, throw an exception
        if ((geofenceIds == null) || (geofenceIds.size() == 0)) {
            // Rejected before any state is touched, so the previous request's fields stay intact.
            throw new IllegalArgumentException();
        }

        // If a removal request is already in progress
        if (mRemovingInProgress) {
            // A rejected request saves nothing.
            throw new UnsupportedOperationException();

        } else {
            // Otherwise Save placeId
            mPlaceId = placeId;
            // Record the type of removal request
            mRequestType = LiveGeoUtil.RemoveType.LIST;

            // Save the geofence ids
            mCurrentGeofenceIds = geofenceIds;

            // Attempt to connect to the client. When the connection
            // is available, removeGeofences is called.
            requestConnection();
        }
    }

    /**
     * Called when the Location Services request for removing geofences by id completes.
     * Reports the result to the callback.
     *
     * @param statusCode Result code after the remove operation
     * @param geofenceRequestIds The ids of the geofences in the remove request.
     * @see LocationClient.OnRemoveGeofencesResultListener#onRemoveGeofencesByRequestIdsResult(int,
     * String[])
     */
    @Override
    public void onRemoveGeofencesByRequestIdsResult(
            int statusCode, String[] geofenceRequestIds) {

        // If removing the geofences was successful
        if (statusCode == LocationStatusCodes.SUCCESS) {

            // report the ids that were removed
            Util.LogDebug("Removed live geos with following message IDs: " + Arrays.toString(geofenceRequestIds));
            mListener.removeGeofenceListener(mPlaceId);
        }
        // If removing the geofences failed
        else {

            // report error
            Util.LogError("Removing live geos for following message IDs failed: " + Arrays.toString(geofenceRequestIds));
            mListener.errorGeofenceListener(mPlaceId);
        }

        // Disconnects after reporting, whether the removal succeeded or failed.
        requestDisconnection();
    }

    /**
     * Request a connection to Location Services. This call returns immediately,
     * but the request is not complete until onConnected() or onConnectionFailure() is called.
     */
    private void requestConnection() {
        // Reuses an existing client. The outcome arrives in onConnected or onConnectionFailed, not
        // here.
        getLocationClient().connect();
    }

    /**
     * Disconnects the client and cancels the current removal request.
     * Also, turn off the "remove in progress" flag and cancel the intent.
     * If the flag is not turned off, no new removal requests can be initiated.
     */
    private void requestDisconnection() {
        // Turn off the request flag
        mRemovingInProgress = false;

        // In all cases, disconnect the client
        getLocationClient().disconnect();

        // If the removal was by Intent
        if (mRequestType == LiveGeoUtil.RemoveType.INTENT) {
            // Clean up the PendingIntent
            mCurrentIntent.cancel();
        }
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
        // Continue by removing the specified geofences
        continueRemoveGeofences();
    }

    // Implementation of OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Never connected, so there is nothing to disconnect. The saved request fields stay until
        // the next request overwrites them.
        mRemovingInProgress = false;

        // send error status to callback
        mListener.errorGeofenceListener(mPlaceId);
    }

    @Override
    public void onDisconnected() {
        // Turn off the in progress flag and drop the client
        mRemovingInProgress = false;
        // Dropping the client makes getLocationClient create a new one for the next request.
        mLocationClient = null;
    }
}
