/*
 * Persists live geo areas as JSON strings in a private SharedPreferences file, one entry per area
 * keyed by an id. Writes go through LiveGeoArea.toJsonString, and reads come back through
 * deserializeLiveGeoArea, which returns null for entries it cannot rebuild. Bulk reads treat every
 * key in the file as an area id and skip entries that deserialize to null. Each write or removal
 * uses its own editor and commit.
 */
package com.brarotro.push.lib.livegeo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brarotro.push.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveGeoAreaStorage {

    /**
     * These sentinel values are what a field keeps when it is never read from JSON, and
     * deserializeLiveGeoArea treats any of them as an unusable entry.
     */
    public static final long     INVALID_LONG_VALUE  = -999L;
    public static final float    INVALID_FLOAT_VALUE = -999.0f;
    public static final int      INVALID_INT_VALUE   = -999;
    public static final String   INVALID_STRING_VALUE = "";

    private static final String SHARED_PREFERENCES = "LiveGeoPreferences";

    /**
     * Every key in this file is taken to be an area id, so any other key stored here would appear
     * in getLiveGeoAreaIds and be passed to deserialization.
     */
    private final SharedPreferences mPrefs;


    public LiveGeoAreaStorage(Context context) {
        this.mPrefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }


    public LiveGeoArea getLiveGeoArea(String id) {
        LiveGeoArea retVal = null;

        // A missing id yields the empty string, which skips parsing and returns null.
        String liveGeoAreaJsonStr = mPrefs.getString(id, INVALID_STRING_VALUE);

        if (!TextUtils.isEmpty(liveGeoAreaJsonStr)) {
            retVal = deserializeLiveGeoArea(liveGeoAreaJsonStr);
        }

        return retVal;
    }

    private LiveGeoArea deserializeLiveGeoArea(String liveGeoAreaJsonString) {
        String id = INVALID_STRING_VALUE;
        double lat = INVALID_LONG_VALUE;
        double lng = INVALID_LONG_VALUE;
        float radius = INVALID_FLOAT_VALUE;
        long expiry = INVALID_LONG_VALUE;
        int event = INVALID_INT_VALUE;
        long timeSaved = INVALID_LONG_VALUE;
        int transitionType = INVALID_INT_VALUE;

        try {
            JSONObject liveGeoArea = new JSONObject(liveGeoAreaJsonString);

            // optString gives an empty string for a missing id, and the check below turns that
            // into a null result.
            id = liveGeoArea.optString("id");
            lat = liveGeoArea.optDouble("latitude");
            lng = liveGeoArea.optDouble("longitude");
            radius = (float)liveGeoArea.optDouble("radius");
            expiry = liveGeoArea.optLong("expiry");
            event = liveGeoArea.optInt("event");
            timeSaved = liveGeoArea.optLong("timeSaved");
            transitionType = liveGeoArea.optInt("transitionType");
        }
        catch (JSONException e) {
            Util.LogError("Failed to parse JSON string for live geo area. Error: " + e.toString());
        }

        // Any leftover sentinel drops the entry. After a parse failure every field still holds its
        // sentinel. timeSaved and transitionType are not part of this check.
        if (lat==INVALID_LONG_VALUE || lng==INVALID_LONG_VALUE || radius==INVALID_FLOAT_VALUE || expiry==INVALID_LONG_VALUE ||
                event==INVALID_INT_VALUE || id.equals(INVALID_STRING_VALUE)) {
            return null;
        }

        return new LiveGeoArea(id, lat, lng, radius, expiry, event, timeSaved, transitionType);
    }


    public void setLiveGeoArea(String id, LiveGeoArea geofence) throws JSONException {
        String geofenceJsonString = geofence.toJsonString();

        SharedPreferences.Editor editor = mPrefs.edit();
        // The key is the id argument rather than the area's own id, and getLiveGeoArea looks
        // entries up by that key.
        editor.putString(id, geofenceJsonString);
        editor.commit();
    }


    public void clearLiveGeoArea(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(id);
        editor.commit();
    }


    public List<String> getLiveGeoAreaIds() {
        List<String> geofenceIds = new ArrayList<String>();
        // The key set is copied into a new list, so callers can change the result without touching
        // the preferences.
        geofenceIds.addAll(mPrefs.getAll().keySet());

        return geofenceIds;
    }


    public List<LiveGeoArea> getAllLiveGeoAreas() {
        List<String> geofenceIds = getLiveGeoAreaIds();
        List<LiveGeoArea> geofencesList = new ArrayList<LiveGeoArea>(geofenceIds.size());
        LiveGeoArea item = null;

        for (String id : geofenceIds) {
            // Entries that fail to deserialize are left out, so the result can be shorter than the
            // id list.
            item = getLiveGeoArea(id);
            if (item != null) {
                geofencesList.add(item);
            }
        }

        return geofencesList;
    }


    public void clearLiveGeoAreas(List<String> geofenceIds) {
        // A null list does nothing. Otherwise all ids are removed through one editor with a single
        // commit, and ids that are not stored are simply ignored.
        if (geofenceIds == null) {
            return;
        }

        SharedPreferences.Editor editor = mPrefs.edit();

        for (String id : geofenceIds) {
            editor.remove(id);
        }

        editor.commit();
    }


    public void clearAllLiveGeoAreas() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // This removes every key in the file, not only area entries.
        editor.clear();
        editor.commit();
    }
}
