package com.brarotro.push.lib.livegeo;

import com.google.android.gms.location.Geofence;
import com.brarotro.push.lib.util.LiveGeoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live geo area: a circle around a point, monitored as a geofence until its expiry. The id is
 * the id of the live message sent when the area's event happens.
 */
public class LiveGeoArea {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    // Absolute wall-clock time in milliseconds after which the area is no longer monitored
    private final long mExpiry;

    // Live geo event bitmask, checked by LiveGeoUtil.isLiveGeoEventActive
    private final int mEvent;

    // Wall-clock time in milliseconds when the area was saved
    private final long mTimeSaved;

    // Geofence transition types to monitor
    private final int mTransitionType;

    /**
     * @param id             id of the live message
     * @param latitude       latitude of the center, in degrees
     * @param longitude      longitude of the center, in degrees
     * @param radius         radius in meters
     * @param expiry         wall-clock time in milliseconds when the area expires
     * @param event          live geo event bitmask
     * @param timeSaved      wall-clock time in milliseconds when the area was saved
     * @param transitionType geofence transition types to monitor
     */
    public LiveGeoArea(String id, double latitude, double longitude, float radius, long expiry,
            int event, long timeSaved, int transitionType) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpiry = expiry;
        mEvent = event;
        mTimeSaved = timeSaved;
        mTransitionType = transitionType;
    }

    public String getId() {
        return mId;
    }

    /**
     * Despite the name, this is the expiry itself: the wall-clock time in milliseconds when the
     * area expires, as LiveGeoUtil.isLiveGeoExpired expects.
     */
    public long getExpirationDuration() {
        return mExpiry;
    }

    public int getEvent() {
        return mEvent;
    }

    public long getTimeSaved() {
        return mTimeSaved;
    }

    /**
     * Serializes the area under the LiveGeoUtil.KEY_AREA_* names, which LiveGeoAreaStorage reads
     * back.
     *
     * @throws JSONException if latitude, longitude or radius is not a finite number
     */
    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LiveGeoUtil.KEY_AREA_ID, mId);
        json.put(LiveGeoUtil.KEY_AREA_LATITUDE, mLatitude);
        json.put(LiveGeoUtil.KEY_AREA_LONGITUDE, mLongitude);
        json.put(LiveGeoUtil.KEY_AREA_RADIUS, mRadius);
        json.put(LiveGeoUtil.KEY_AREA_EXPIRY, mExpiry);
        json.put(LiveGeoUtil.KEY_AREA_EVENT, mEvent);
        json.put(LiveGeoUtil.KEY_AREA_TIME_SAVED, mTimeSaved);
        json.put(LiveGeoUtil.KEY_AREA_TRANSITION_TYPE, mTransitionType);
        return json.toString();
    }

    /**
     * Builds the geofence that Play services monitors for this area. Its request id is the area's
     * id and it expires at the area's expiry.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                // Play services takes a duration from now, not a point in time
                .setExpirationDuration(mExpiry - System.currentTimeMillis())
                .setTransitionTypes(mTransitionType)
                .build();
    }
}
