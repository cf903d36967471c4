/*
 * Keeps the live geo areas registered as Google Play services geofences in step with what Prefs
 * and LiveGeoAreaStorage record. Prefs holds lists of active and visited area ids plus a pending
 * request type, and storage holds each area's data by id. Adding reads the active ids, prunes
 * missing or expired areas from both stores, and hands the rest to LiveGeoRequester. Removal goes
 * through LiveGeoRemover and clears stored area data only when its remove callback fires. When
 * adding meets a disabled network provider, an error callback or an UnsupportedOperationException,
 * the request type is set to ADD so a later call retries.
 */
package com.brarotro.push.lib.util;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.brarotro.push.lib.livegeo.LiveGeoArea;
import com.brarotro.push.lib.livegeo.LiveGeoAreaStorage;
import com.brarotro.push.lib.livegeo.LiveGeoCallbacks;
import com.brarotro.push.lib.livegeo.LiveGeoRemover;
import com.brarotro.push.lib.livegeo.LiveGeoRequester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class LiveGeoUtil {

	/**
	 * Value saved as the live geo request type meaning areas still need adding to Play services;
	 * an empty string means nothing is pending.
	 */
	public static final String REQUEST_TYPE_ADD = "ADD";
	public static final String ADD_AREA_ACTION = "com.push.ADD_AREA";
	public static final String ADD_AREAS_ACTION = "com.push.ADD_AREAS";
	public static final String REQUEST_AREAS_ACTION = "com.push.REQUEST_AREAS";
	public static final String REMOVE_AREA_ACTION = "com.push.REMOVE_AREA";
	public static final String NETWORK_ENABLED_ACTION = "com.push.NETWORK_ENABLED";
	public static final String KEY_LIVE_GEOS_EXTRA = "liveGeosJson";
	public static final String KEY_AREA = "area";
	public static final String KEY_AREA_ID = "id";
	public static final String KEY_AREA_LATITUDE = "latitude";
	public static final String KEY_AREA_LONGITUDE = "longitude";
	public static final String KEY_AREA_RADIUS = "radius";
	public static final String KEY_AREA_EXPIRY = "expiry";
	public static final String KEY_AREA_EVENT = "event";
	public static final String KEY_AREA_TIME_SAVED = "timeSaved";
	public static final String KEY_AREA_TRANSITION_TYPE = "transitionType";

	public static enum RemoveType {
		INTENT, LIST
	}

	public static LiveGeoArea getLiveGeoArea(Context context, String id) {
		LiveGeoAreaStorage store = new LiveGeoAreaStorage(context);
		return store.getLiveGeoArea(id);
	}

	/**
	 * Compares an absolute wall-clock time in milliseconds with now, and a time equal to now does
	 * not count as expired. Callers pass getExpirationDuration(), so that value is used as a
	 * timestamp here.
	 */
	public static boolean isLiveGeoExpired(long expiryMillis) {
		if (expiryMillis < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether a geofence transition should count, given the bitmask of events the area
	 * asks for. EXIT counts whenever both sides say exit. ENTER counts only within
	 * VALID_LOCATION_MILLIS (60 s) of timeSaved; after that an ENTER transition counts only if the
	 * area asks for DWELL. Example: event ENTER|DWELL saved 30 s ago gives now true, saved 90 s
	 * ago gives enter true, and event ENTER alone saved 90 s ago gives false.
	 */
	public static boolean isLiveGeoEventActive(int event, long timeSaved,
			int transition) {
		boolean exit = (event & Geofence.GEOFENCE_TRANSITION_EXIT) == Geofence.GEOFENCE_TRANSITION_EXIT
				&& transition == Geofence.GEOFENCE_TRANSITION_EXIT;

		boolean eventNow = (event & Geofence.GEOFENCE_TRANSITION_ENTER) == Geofence.GEOFENCE_TRANSITION_ENTER
				&& transition == Geofence.GEOFENCE_TRANSITION_ENTER;
		boolean liveGeoRecentlyAdded = System.currentTimeMillis() - timeSaved < Consts.VALID_LOCATION_MILLIS;
		boolean now = eventNow && liveGeoRecentlyAdded;
		boolean enter = (event & Geofence.GEOFENCE_TRANSITION_DWELL) == Geofence.GEOFENCE_TRANSITION_DWELL
				&& transition == Geofence.GEOFENCE_TRANSITION_ENTER
				&& !liveGeoRecentlyAdded;
		return enter | exit | now;
	}

	/**
	 * Registers every still-valid active area as a geofence, but only when the network provider is
	 * on, some ids are active and the saved request type is ADD.
	 */
	public static void addLiveGeosToPlayServices(final Context context) {
		final Prefs prefs = new Prefs(context);

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Without the network provider the request is parked as ADD, so a later call made once the
		// provider is on tries again.
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			prefs.setLiveGeoRequestType(REQUEST_TYPE_ADD);
			prefs.save();
			return;
		}

		List<String> activeLiveGeoIds = prefs.getActiveAreaIds();

		if (activeLiveGeoIds.isEmpty()) {
			return;
		}

		// An empty or other request type means no add is pending, so nothing is sent.
		if (!REQUEST_TYPE_ADD.equals(prefs.getLiveGeoRequestType())) {
			return;
		}

		// The callbacks record the outcome: an error puts ADD back for a retry and success clears
		// it, while removal needs no action here.
		LiveGeoRequester liveGeoRequester = new LiveGeoRequester(context,
				new LiveGeoCallbacks() {
					@Override
					public void removeGeofenceListener(String placeId) {

					}

					@Override
					public void errorGeofenceListener(String placeId) {
						prefs.setLiveGeoRequestType(REQUEST_TYPE_ADD);
						prefs.save();
					}

					@Override
					public void addGeofenceListener(String placeId) {
						prefs.setLiveGeoRequestType("");
						prefs.save();
					}
				});

		// If Play services are unavailable nothing is changed, so the type stays ADD for the next
		// call.
		if (!activeLiveGeoIds.isEmpty() && gPlayServicesConnected(context)) {
			try {
				List<Geofence> activeGeofences = getActiveGeofencesFromStorage(
						context, prefs, activeLiveGeoIds);

				// Pruning can leave the list empty, in which case the type also stays ADD. The
				// first geofence's request id is passed along with the whole list.
				if (!activeGeofences.isEmpty()) {
					liveGeoRequester.addGeofences(activeGeofences,
							activeGeofences.get(0).getRequestId());
					// Cleared as soon as the request is handed over; the error callback sets ADD
					// again when it runs.
					prefs.setLiveGeoRequestType("");
					prefs.save();
				}
			}
			catch (UnsupportedOperationException e) {
				// An UnsupportedOperationException from building or adding the geofences is
				// handled like a failed add.
				prefs.setLiveGeoRequestType(REQUEST_TYPE_ADD);
				prefs.save();
			}
		}
	}

	/**
	 * Moves the given ids from the active list to the visited list, with the HashSet dropping
	 * duplicates first. Clearing the request type means addLiveGeosToPlayServices adds nothing
	 * until something sets ADD again.
	 */
	public static void setLiveGeoAreasAsVisited(Context context, Prefs prefs, List<String> liveGeosToRemove) {
		prefs.appendVisitedAreaIds(new HashSet<String>(liveGeosToRemove));
		prefs.removeFromActiveAreaIds(liveGeosToRemove);
		prefs.setLiveGeoRequestType("");
		prefs.save();
	}

	/**
	 * Asks Play services to drop the given geofences. Stored area data is cleared only in the
	 * remove callback, so a skipped or failed removal keeps it, and nothing is recorded for a
	 * retry when the provider is off.
	 */
	public static void removeLiveGeosFromPlayServices(final Context context,
			final List<String> liveGeosToRemove) {

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return;
		}

		LiveGeoRemover liveGeoRemover = new LiveGeoRemover(context,
				new LiveGeoCallbacks() {
					@Override
					public void removeGeofenceListener(String placeId) {
						LiveGeoAreaStorage storage = new LiveGeoAreaStorage(context);
						storage.clearLiveGeoAreas(liveGeosToRemove);
					}

					@Override
					public void errorGeofenceListener(String placeId) {

					}

					@Override
					public void addGeofenceListener(String placeId) {

					}
				});

		// An empty list would make get(0) throw, so the isEmpty test has to come first.
		if (!liveGeosToRemove.isEmpty() && gPlayServicesConnected(context)) {
			try {
				liveGeoRemover.removeGeofencesById(liveGeosToRemove,
						liveGeosToRemove.get(0));
			}
			catch (UnsupportedOperationException e) {
				// ignored
			}
		}
	}

	/**
	 * Works like removeLiveGeosFromPlayServices but for every id Prefs lists as active; the Prefs
	 * lists themselves are not changed here.
	 */
	public static void removeAllActiveLiveGeosFromPlayServices(
			final Context context, Prefs prefs) {

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return;
		}

		// Final so the callback clears exactly the ids that were sent for removal.
		final List<String> liveGeosToRemove = prefs.getActiveAreaIds();

		LiveGeoRemover liveGeoRemover = new LiveGeoRemover(context,
				new LiveGeoCallbacks() {
					@Override
					public void removeGeofenceListener(String placeId) {
						LiveGeoAreaStorage storage = new LiveGeoAreaStorage(context);
						storage.clearLiveGeoAreas(liveGeosToRemove);
					}

					@Override
					public void errorGeofenceListener(String placeId) {

					}

					@Override
					public void addGeofenceListener(String placeId) {

					}
				});

		if (!liveGeosToRemove.isEmpty() && gPlayServicesConnected(context)) {
			try {
				liveGeoRemover.removeGeofencesById(liveGeosToRemove,
						liveGeosToRemove.get(0));
			}
			catch (UnsupportedOperationException e) {
				// ignored
			}
		}
	}

	/**
	 * Builds geofences for the given ids and prunes as it goes: an id with no stored area or a
	 * past expiry is cleared from storage and, after the loop, from the active list in Prefs,
	 * which is saved only if something was removed. Example: ids a, b, c with b expired yield
	 * geofences for a and c, and the active ids become a, c.
	 */
	private static List<Geofence> getActiveGeofencesFromStorage(
			Context context, Prefs prefs, List<String> activeAreaIds) {

		List<Geofence> activeGeofences = new ArrayList<Geofence>();

		LiveGeoAreaStorage storage = new LiveGeoAreaStorage(context);
		LiveGeoArea area;

		List<String> tempExpiredGeofences = new ArrayList<String>();

		for (String id : activeAreaIds) {
			area = storage.getLiveGeoArea(id);
			if (area == null || isLiveGeoExpired(area.getExpirationDuration())) {
				storage.clearLiveGeoArea(id);
				tempExpiredGeofences.add(id);
			}
			else {
				activeGeofences.add(area.toGeofence());
			}
		}

		if (!tempExpiredGeofences.isEmpty()) {
			prefs.removeFromActiveAreaIds(tempExpiredGeofences);
			prefs.save();
		}

		return activeGeofences;
	}

	/**
	 * Keeps only visited ids that are still active, then makes the active list the ones not yet
	 * visited, and marks ADD so they get registered. Both lists passed in are changed in place.
	 * Example: active [a, b, c] and visited [b, x] save visited [b] and active [a, c].
	 */
	public static void filterVisitedAndSaveNewActiveAreas(Prefs prefs,
			List<String> activeAreas, List<String> visitedAreaIds) {
		visitedAreaIds.retainAll(activeAreas);
		prefs.setVisitedAreaIds(visitedAreaIds);

		activeAreas.removeAll(visitedAreaIds);
		prefs.setActiveAreaIds(activeAreas);
		prefs.setLiveGeoRequestType(LiveGeoUtil.REQUEST_TYPE_ADD);
		prefs.save();
	}

	/**
	 * Clears all stored area data and every active id, while the visited ids are kept.
	 */
	public static void removeAllLiveGeosFromPrefs(Context context, Prefs prefs) {
		LiveGeoAreaStorage storage = new LiveGeoAreaStorage(context);
		storage.clearAllLiveGeoAreas();

		prefs.removeAllActiveAreaIds();
		prefs.setLiveGeoRequestType("");
		prefs.save();
	}

	/**
	 * Appends the given ids, without duplicates, to the visited set, then empties the whole active
	 * list and clears the request type.
	 */
	public static void removeLiveGeosFromPrefs(Prefs prefs, List<String> geofencesToRemove) {
		prefs.appendVisitedAreaIds(new HashSet<String>(geofencesToRemove));
		prefs.removeAllActiveAreaIds();
		prefs.setLiveGeoRequestType("");
		prefs.save();
	}

	/**
	 * Scans every stored area, not only active ones, and clears expired areas from storage and
	 * from both id lists in Prefs. Prefs is saved only when at least one area expired.
	 */
	public static void filterExpiredGeofencesFromStorage(Context context, Prefs prefs) {
		LiveGeoAreaStorage storage = new LiveGeoAreaStorage(context);
		List<LiveGeoArea> geofences = storage.getAllLiveGeoAreas();
		if (geofences.isEmpty()) {
			return;
		}

		List<String> expiredAreaIds = new ArrayList<String>();

		for (LiveGeoArea area : geofences) {
			if (isLiveGeoExpired(area
					.getExpirationDuration())) {
				expiredAreaIds.add(area.getId());
				storage.clearLiveGeoArea(area.getId());
			}
		}

		List<String> activeAreaIds = prefs.getActiveAreaIds();
		List<String> visitedAreaIds = prefs.getVisitedAreaIds();

		if (!expiredAreaIds.isEmpty()) {
			activeAreaIds.removeAll(expiredAreaIds);
			visitedAreaIds.removeAll(expiredAreaIds);
			prefs.setActiveAreaIds(activeAreaIds);
			prefs.setVisitedAreaIds(visitedAreaIds);
			prefs.save();
		}
	}

	/**
	 * Check if Google Play services are available
	 * 
	 * @param context application's context
	 */
	public static boolean gPlayServicesConnected(Context context) {
		// Any result other than SUCCESS, such as an update being required, counts as unavailable.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS)
			return true;
		return false;
	}
}
