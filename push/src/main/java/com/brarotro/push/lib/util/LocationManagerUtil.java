/*
 * Schedules and cancels the repeating alarms that drive location updates and the daily request for
 * live geo areas. One instance holds the application context in a static field, and each
 * PendingIntent is rebuilt from the same target, action and request code, so AlarmManager and the
 * FLAG_NO_CREATE checks match the alarm set earlier. Location alarms go to InternalReceiver with
 * code 11 for sending or 22 for retrieving, picked by whether a custom location service is used.
 * rescheduleUpdateAlarmIfNecessary also cancels service-based alarms under those codes, and the
 * live geo alarm goes to LiveGeoReceiver with code 0.
 */
package com.brarotro.push.lib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.LocationService;
import com.brarotro.push.lib.LocationUpdateService;
import com.brarotro.push.lib.livegeo.LiveGeoReceiver;

public class LocationManagerUtil {

	private static LocationManagerUtil locUtil;
	private static Context context;

	private LocationManagerUtil(Context context) {
		LocationManagerUtil.context = context;
	}

	/**
	 * Creates the instance on first call. Only the first caller's context is used, converted to
	 * the application context so no activity is held.
	 */
	public static LocationManagerUtil getInstance(Context context) {
		if (locUtil == null)
			locUtil = new LocationManagerUtil(context.getApplicationContext());
		return locUtil;
	}

	/**
	 * Set alarm for when to get user location
	 * 
	 * @param prefs {@link Prefs} containing settings
	 */
	public void startUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Converts minutes to milliseconds; for example the default 15 becomes 900000 ms between
		// alarms.
		long updateTimeInterval = prefs.getLocationUpdateTimeInterval() * 60 * 1000;

		PendingIntent pi;
		// with a customized location service, the first broadcast is
		// delayed by 60 seconds
		if (prefs.isUsingCustomLocationService()) {
			pi =  setupLocationSendingPendingIntent();
			// Setting an alarm with a matching PendingIntent replaces any alarm already set with
			// it rather than adding a second. Elapsed real time is unaffected by wall clock
			// changes, and the WAKEUP type wakes the device.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000,
					updateTimeInterval, pi);
		} else {
			pi =  setupLocationRetrievingPendingIntent();
			// Without a custom service the first alarm fires right away.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					updateTimeInterval, pi);
		}
	}

	/**
	 * Cancel alarm for getting user location
	 * 
	 * @param prefs {@link Prefs} containing settings
	 */
	public void cancelUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pi;
		// The choice has to match the one startUpdateAlarm made; if the setting changed since
		// then, the other PendingIntent is cancelled and the running alarm stays.
		if (prefs.isUsingCustomLocationService())
			pi = setupLocationSendingPendingIntent();
		else 
			pi = setupLocationRetrievingPendingIntent();

		// pi.cancel() also drops the PendingIntent itself, so the FLAG_NO_CREATE checks report the
		// alarm as down afterwards.
		if (pi != null) {
			mgr.cancel(pi);
			pi.cancel();
		}
	}

	/**
	 * Check if all prerequisites for location update are met
	 * 
	 * @param prefs {@link Prefs} holding necessary data
	 */
	public boolean shouldLocationUpdatesRun(Prefs prefs) {
		if (!prefs.isLocationEnabled())
			return false;
		if (TextUtils.isEmpty(prefs.getRegistrationId()))
			return false;
		return true;
	}
	
	/**
	 * First removes any service-based alarm under codes 11 or 22, then starts a broadcast alarm
	 * only if neither broadcast alarm exists, so a running one is not restarted.
	 */
	public void rescheduleUpdateAlarmIfNecessary(Prefs prefs) {
		if (isMigrateLocationRetrievingAlarmUp() || isMigrateLocationSendingAlarmUp()) {
			cancelMigrateUpdateAlarm(prefs);
		}

		if (!isLocationSendingAlarmUp() && !isLocationRetrievingAlarmUp()) {
			startUpdateAlarm(prefs);
		}
	}
	
	public void cancelMigrateUpdateAlarm(Prefs prefs) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = setupMigrateLocationPendingIntent(prefs);
		if (pi != null) {
			mgr.cancel(pi);
			pi.cancel();
		}
	}
	
	/**
	 * Uses request codes 11 and 22, like the broadcast variants. A service PendingIntent and a
	 * broadcast PendingIntent never match each other, even with the same code and action. The old
	 * alarm is picked by which one is up, as the setting may have changed since it was set.
	 */
	private PendingIntent setupMigrateLocationPendingIntent(Prefs prefs) {
		if (isMigrateLocationSendingAlarmUp()) {
			Intent locationSendingIntent = new Intent(context,LocationUpdateService.class);
			locationSendingIntent.setAction(Consts.LOCATION_SENDING_ACTION);
			return PendingIntent.getService(context, 11, locationSendingIntent, 0);
		} else {
			Intent locationRetrievingIntent = new Intent(context,LocationService.class);
			locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING_ACTION);
			return PendingIntent.getService(context, 22, locationRetrievingIntent, 0);
		}
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating, so a non-null result means a matching
	 * PendingIntent still exists.
	 */
	private boolean isMigrateLocationSendingAlarmUp() {
		Intent locationSendingIntent = new Intent(context,LocationUpdateService.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING_ACTION);
		return PendingIntent.getService(context, 11, locationSendingIntent,
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	private boolean isMigrateLocationRetrievingAlarmUp() {
		Intent locationRetrievingIntent = new Intent(context,LocationService.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING_ACTION);
		return PendingIntent.getService(context, 22, locationRetrievingIntent,
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	private boolean isLocationSendingAlarmUp() {
		Intent locationSendingIntent = new Intent(context,InternalReceiver.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING_ACTION);
		return PendingIntent.getBroadcast(context, 11, locationSendingIntent,
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	private boolean isLocationRetrievingAlarmUp() {
		Intent locationRetrievingIntent = new Intent(context,InternalReceiver.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING_ACTION);
		return PendingIntent.getBroadcast(context, 22, locationRetrievingIntent,
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * FLAG_UPDATE_CURRENT keeps a single PendingIntent per code and intent, replacing its extras,
	 * so repeated setup calls refer to the same alarm.
	 */
	private PendingIntent setupLocationSendingPendingIntent() {
		Intent locationSendingIntent = new Intent(context,InternalReceiver.class);
		locationSendingIntent.setAction(Consts.LOCATION_SENDING_ACTION);
		return PendingIntent.getBroadcast(context, 11, locationSendingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent setupLocationRetrievingPendingIntent() {
		Intent locationRetrievingIntent = new Intent(context,InternalReceiver.class);
		locationRetrievingIntent.setAction(Consts.LOCATION_RETRIEVING_ACTION);
		return PendingIntent.getBroadcast(context, 22,
				locationRetrievingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void startRequestingLiveGeosAlarm() {
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = setupLiveGeoPendingIntent();
		// Inexact and non-waking: it fires about once a day, first roughly a day from now, and
		// waits until the device is awake.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pi);
	}

	public void cancelRequestingLiveGeosAlarm() {
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = setupLiveGeoPendingIntent();
		if (pi != null) {
			mgr.cancel(pi);
			pi.cancel();
		}
	}

	private PendingIntent setupLiveGeoPendingIntent() {
		Intent requestingAreasIntent = new Intent(context, LiveGeoReceiver.class);
		requestingAreasIntent.setAction(LiveGeoUtil.REQUEST_AREAS_ACTION);

		// Code 0 with a different receiver and action keeps this alarm apart from the location
		// alarms.
		return PendingIntent.getBroadcast(context, 0, requestingAreasIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
