/*
 * Runs live geo work on the IntentService worker thread. It can add areas from a JSON extra, add
 * one area from separate extras, remove one area, or fetch the active areas from the push server
 * and add those. Callers go through runIntentInService, which takes a shared static partial wake
 * lock before starting the service, and onHandleIntent releases it in a finally block. The
 * handlers share the m-prefixed fields as scratch state: parsing fills them, setupTransitionType
 * derives mTransitionType from mEvent, and only then is a LiveGeoArea built, stored, recorded in
 * Prefs and sent to Play services.
 */
package com.brarotro.push.lib.livegeo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.brarotro.push.lib.SendPostMessage;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LiveGeoUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles live geo area intents:
 *  1. adding a JSON list of areas,
 *  2. adding a single area,
 *  3. removing a single area,
 *  4. requesting the active areas from the push server.
 * A wake lock is held while an intent is being handled.
 */
public class LiveGeoIntentService extends IntentService {

    /**
     * These are the keys of each entry in a live geo JSON array. The single-area intent path reads
     * its extras under the same names as plain strings.
     */
    private static final String JSON_KEY_LIVE_GEO_MSG_ID = "messageID";
    private static final String JSON_KEY_LIVE_GEO_ARRAY = "liveLocations";

    private static final String JSON_KEY_LIVE_GEO_AREA = "area";
    private static final String JSON_KEY_LIVE_GEO_EXPIRY = "expiry";
    private static final String JSON_KEY_LIVE_GEO_EVENT = "event";
    private static final String JSON_KEY_LIVE_GEO_LAT = "lat";
    private static final String JSON_KEY_LIVE_GEO_LONG = "long";
    private static final String JSON_KEY_LIVE_GEO_RADIUS = "radius";

    /**
     * Scratch state written by the parsing helpers and read when the LiveGeoArea is built. It is
     * overwritten for every area and carries no meaning between intents.
     */
    String mMessageId;
    double mLatitude;
    double mLongitude;
    float mRadius;
    long mExpiry;
    int mEvent;
    int mTransitionType;
    LiveGeoAreaStorage mLiveGeoAreaStorage;
    LiveGeoArea mLiveGeoArea;

    /**
     * Shared by every caller of runIntentInService. LOCK guards creating, acquiring and releasing
     * it.
     */
    private static PowerManager.WakeLock sWakeLock;
    private static final Object LOCK = LiveGeoIntentService.class;

    /**
     * Creates the service with a named worker thread.
     */
    public LiveGeoIntentService() {
        super("LiveGeoIntentService");
    }


    /**
     * Acquires the wake lock and starts this service with the given intent.
     *
     * @param context The Context from which to start the service
     */
    public static void runIntentInService(Context context, Intent intent) {
        // The lock is taken before startService so the device stays awake until onHandleIntent
        // runs and releases it in its finally block.
        acquireLock(context);
        // Pins the intent to this service whatever component it first named, so LiveGeoReceiver
        // can forward its broadcast intent unchanged.
        intent.setClassName(context, LiveGeoIntentService.class.getName());
        context.startService(intent);
    }

    private static void acquireLock(Context context) {
        synchronized (LOCK) {
            // The lock is created once and reused. Android wake locks are reference counted by
            // default, so each acquire here is matched by one release per handled intent.
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Consts.WAKE_LOCK_LIVE_GEO_INTENT_SERVICE);
            }
            sWakeLock.acquire();
            Util.LogVerbose("Aquiring wakelock");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Storage is opened for each intent because both add paths write through
            // mLiveGeoAreaStorage.
            mLiveGeoAreaStorage = new LiveGeoAreaStorage(getBaseContext());
            if (LiveGeoUtil.ADD_AREAS_ACTION.equals(intent.getAction())) {
                String liveGeosJsonString = intent.getStringExtra(LiveGeoUtil.KEY_LIVE_GEOS_EXTRA);
                handleAddingJsonOfAreas(liveGeosJsonString);
            } else if (LiveGeoUtil.ADD_AREA_ACTION.equals(intent.getAction())) {
                handleAddingSingleArea(intent);
            } else if (LiveGeoUtil.REMOVE_AREA_ACTION.equals(intent.getAction())) {
                handleRemovingSingleArea(intent);
            } else if (LiveGeoUtil.REQUEST_AREAS_ACTION.equals(intent.getAction())) {
                handleRequestingAreas(intent);
            }
        } finally {
            // This runs even when a handler throws or the action matches none of the branches, so
            // every started intent gives back the wake lock taken in runIntentInService.
            synchronized (LOCK) {
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    Util.LogVerbose("Releasing wakelock");
                    sWakeLock.release();
                } else {
                    Util.LogError("Wakelock reference is null");
                }
            }
        }
    }

    private void handleAddingJsonOfAreas(String liveGeosJsonString) {
        if (!TextUtils.isEmpty(liveGeosJsonString)) {
            try {
                JSONObject liveGeosJson = new JSONObject(liveGeosJsonString);
                // This path expects an object wrapping the array under liveLocations. A missing or
                // non-array value adds nothing.
                JSONArray areasJson = liveGeosJson.optJSONArray(JSON_KEY_LIVE_GEO_ARRAY);
                if (areasJson != null) {
                    addLiveGeoArrayFromJson(areasJson);
                }
            } catch (JSONException e) {
                Util.LogWarn("Unable to parse live geos JSON. Error: " + e.toString());
            }
        }
    }

    private void handleRequestingAreas(Intent intent) {
        // The result is null when the request did not complete, and the empty check treats that
        // like an empty response.
        String liveGeosJsonString = getActiveAreasFromPushServer();
        if (!TextUtils.isEmpty(liveGeosJsonString)) {
            try {
                // Unlike the extra-based path, the server response is parsed as a bare JSON array.
                JSONArray areasJson = new JSONArray(liveGeosJsonString);
                addLiveGeoArrayFromJson(areasJson);
            } catch (JSONException e) {
                Util.LogWarn("Unable to parse live geos JSON. Error: " + e.toString());
            }
        }
    }

    private void handleRemovingSingleArea(Intent intent) {
        mMessageId = intent.getStringExtra("messageID");

        if (!TextUtils.isEmpty(mMessageId)) {
            Prefs prefs = new Prefs(getApplicationContext());
            List<String> geofencesToRemove = new ArrayList<String>(1);
            // The area is marked visited and then removed from Play services, both times using a
            // one-element list holding the message id.
            geofencesToRemove.add(mMessageId);
            LiveGeoUtil.setLiveGeoAreasAsVisited(getApplicationContext(), prefs, geofencesToRemove);
            LiveGeoUtil.removeLiveGeosFromPlayServices(getApplicationContext(), geofencesToRemove);
        }
    }

    private void handleAddingSingleArea(Intent intent) {
        mMessageId = intent.getStringExtra("messageID");
        String event = intent.getStringExtra("event");
        String expiry = intent.getStringExtra("expiry");
        String area = intent.getStringExtra("area");

        // All four extras must be present and non-empty, otherwise the intent is ignored.
        if (!TextUtils.isEmpty(mMessageId) && !TextUtils.isEmpty(event) && !TextUtils.isEmpty(expiry) && !TextUtils.isEmpty(area)) {
            addSingleLiveGeoArea(event, expiry, area);
        }
    }

    private String getActiveAreasFromPushServer() {
        Prefs prefs = new Prefs(getApplicationContext());

        // The device id is filled into the URL format, and the request is sent as a GET.
        SendPostMessage sendPost = new SendPostMessage(String.format(Consts.URL_LIVE_GEO_AREAS, prefs
                .getDeviceId()), SendPostMessage.GET);

        int response = sendPost.run(getApplicationContext());

        String liveGeoAreasJsonString = null;
        // Only OPERATION_COMPLETED yields the response body. Every other result leaves the return
        // value null.
        switch (response) {
            case SendPostMessage.OPERATION_COMPLETED:
                Util.LogDebug("Confirmation sent");
                liveGeoAreasJsonString = sendPost.getResponse();
                break;
            default:
                Util.LogError("Sending confirmation and getting message failed.");
                break;
        }

        return liveGeoAreasJsonString;
    }

    private void addSingleLiveGeoArea(String event, String expiry, String area) {
        try {
            // A non-numeric event or expiry, such as "abc", throws NumberFormatException, and the
            // area is dropped without touching storage.
            mEvent = Integer.valueOf(event);
            mExpiry = Long.valueOf(expiry);

            // This must run before the area is built, because it sets mTransitionType from mEvent.
            setupTransitionType(mEvent);

            JSONObject areaJson = new JSONObject(area);
            mLatitude = areaJson.optDouble(JSON_KEY_LIVE_GEO_LAT);
            mLongitude = areaJson.optDouble(JSON_KEY_LIVE_GEO_LONG);
            mRadius = (float)areaJson.optDouble(JSON_KEY_LIVE_GEO_RADIUS);
        } catch (NumberFormatException e) {
            Util.LogError("Received invalid event or expiry type. Error: " + e.toString());
            return;
        } catch (JSONException e) {
            Util.LogWarn("Unable to parse live geos JSON. Error: " + e.toString());
            return;
        }

        // Expired areas are dropped. A kept area records the current clock as its save time.
        if (!LiveGeoUtil.isLiveGeoExpired(mExpiry)) {
            mLiveGeoArea = new LiveGeoArea(mMessageId, mLatitude, mLongitude, mRadius, mExpiry, mEvent, System.currentTimeMillis(), mTransitionType);

            try {
                mLiveGeoAreaStorage.setLiveGeoArea(mMessageId, mLiveGeoArea);

                Prefs prefs = new Prefs(getApplicationContext());
                // Records the id as active and marks the last request as an add, which
                // LiveGeoReceiver checks before re-adding areas when the network returns. Prefs
                // are saved before Play services is asked to add the areas.
                prefs.appendActiveAreaIds(mMessageId);
                prefs.setLiveGeoRequestType(LiveGeoUtil.REQUEST_TYPE_ADD);
                prefs.save();

                LiveGeoUtil.addLiveGeosToPlayServices(getApplicationContext());
            } catch (JSONException e) {
                Util.LogError("Failed to construct JSON for live geo area. Error: " + e.toString());
            }
        }
    }

    private void addLiveGeoArrayFromJson(JSONArray areasJson) {
        try {
            JSONObject liveMessage = null;
            List<String> activeAreas = new ArrayList<String>();

            Prefs prefs = new Prefs(getApplicationContext());
            // Read before the loop so the collected ids can be filtered against areas already
            // visited.
            List<String> visitedAreaIds = prefs.getVisitedAreaIds();

            for (int i = 0; i < areasJson.length(); i++) {
                // getJSONObject throws for a non-object entry, and the area lookup below throws
                // when the key is missing. Either case aborts the whole loop, leaving earlier
                // areas stored but not registered with Play services.
                liveMessage = areasJson.getJSONObject(i);
                // get message ID
                mMessageId = liveMessage.optString(JSON_KEY_LIVE_GEO_MSG_ID);
                // get live geo expiry
                mExpiry = liveMessage.optLong(JSON_KEY_LIVE_GEO_EXPIRY);
                // get live geo event
                mEvent = liveMessage.optInt(JSON_KEY_LIVE_GEO_EVENT);

                setupTransitionType(mEvent);

                // get the area coordinates
                JSONObject area = liveMessage.getJSONObject(JSON_KEY_LIVE_GEO_AREA);
                mLatitude = area.optDouble(JSON_KEY_LIVE_GEO_LAT);
                mLongitude = area.optDouble(JSON_KEY_LIVE_GEO_LONG);
                mRadius = (float)area.optDouble(JSON_KEY_LIVE_GEO_RADIUS);

                // Expired entries are skipped entirely, so they are neither stored nor counted as
                // active.
                if (!LiveGeoUtil.isLiveGeoExpired(mExpiry)) {
                    mLiveGeoArea = new LiveGeoArea(mMessageId, mLatitude, mLongitude, mRadius, mExpiry, mEvent, System.currentTimeMillis(), mTransitionType);

                    mLiveGeoAreaStorage.setLiveGeoArea(mMessageId, mLiveGeoArea);
                    activeAreas.add(mLiveGeoArea.getId());
                }
            }

            // Prefs and Play services are updated only when at least one area is unexpired. An
            // all-expired array changes nothing there.
            if (!activeAreas.isEmpty()) {
                LiveGeoUtil.filterVisitedAndSaveNewActiveAreas(prefs, activeAreas, visitedAreaIds);
                LiveGeoUtil.addLiveGeosToPlayServices(getApplicationContext());
            }
        } catch (JSONException e) {
            Util.LogWarn("Unable to parse live geos JSON. Error: " + e.toString());
        }
    }

    // Maps the live geo event to the transition type stored with the area
    private void setupTransitionType(int event) {
        // EXIT gives EXIT, DWELL gives ENTER, and anything else gives ENTER | EXIT, including a
        // missing event, which optInt reads as 0.
        switch (event) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                mTransitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                mTransitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            default:
                mTransitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
    }

}
