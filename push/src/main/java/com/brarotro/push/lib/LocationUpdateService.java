/*
 * Uploads one location per intent to the push service while holding a partial wake lock.
 * runIntentInService acquires the lock and then starts the service. onHandleIntent reads the
 * coordinates and device id from the extras, posts them through SendPostMessage, and releases the
 * lock in a finally block.
 */
package com.brarotro.push.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.brarotro.push.lib.model.LocationModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import java.util.Locale;

/**
 * User location sender service
 * 
 */
public class LocationUpdateService extends IntentService {
	private static final Object LOCK = LocationUpdateService.class;
	/**
	 * The lock is created once under LOCK and is reference counted by default, so each
	 * runIntentInService call is matched by exactly one release in onHandleIntent.
	 */
	private static PowerManager.WakeLock sWakeLock;
	
	/**
	 * Constructor
	 */
	public LocationUpdateService() {
		super("LocationUpdateService");
	}
	
	/**
	 * Static method that starts intent in service
	 * 
	 * @param context
	 * @param intent
	 */
	public static void runIntentInService(Context context, Intent intent) {
		// The lock is taken before startService so that the device stays awake until the queued
		// intent is handled.
		acquireLock(context);
		intent.setClassName(context, LocationUpdateService.class.getName());
		context.startService(intent);
	}
	
	private static void acquireLock(Context context) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager mgr = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						Consts.WAKE_LOCK_LOCATION_INTENT_SERVICE);
			}
			sWakeLock.acquire();
			Util.LogVerbose("Aquiring wakelock");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	final public void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();

			if (Consts.LOCATION_SENDING_ACTION.equals(action)) {
				double latitude = intent.getDoubleExtra("lat", 0);
				double longitude = intent.getDoubleExtra("long", 0);
				String deviceId = intent.getStringExtra("deviceId");
				// A missing extra reads as 0 or null, so an intent without full coordinates and a
				// device id sends nothing, but the lock is still released.
				if(latitude != 0 && longitude != 0 && !TextUtils.isEmpty(deviceId)){
					sendLocationUpdate(latitude, longitude, deviceId);
				}
			}
		} finally {
			synchronized (LOCK) {
				if (sWakeLock != null && sWakeLock.isHeld()) {
					Util.LogVerbose("Releasing wakelock");
					sWakeLock.release();
				} else {
					// should never happen during normal workflow
					Util.LogError("Wakelock reference is null");
				}
			}
		}
	}
	
	/**
	 * Sends location GPS coordinates to Brarotro Push service
	 * @param latitude
	 * @param longitude
	 * @param deviceId - unique device ID
	 */
	private void sendLocationUpdate(double latitude, double longitude, String deviceId) {
		Util.LogDebug(String.format(Locale.US, "Sending location (%s, %s) to the Brarotro Push service", 
				latitude, longitude));
		
		// Build params
		LocationModel locationModel = new LocationModel();
		locationModel.latitude = latitude;
		locationModel.longitude = longitude;
		locationModel.deviceId = deviceId;
		
		// Send a request
		SendPostMessage sendPostMessage = new SendPostMessage(Consts.URL_LOCATION, 
				locationModel.toJsonObject(), SendPostMessage.POST);
		int operationResponse = sendPostMessage.run(getApplicationContext());
		
		switch (operationResponse) {
			case SendPostMessage.OPERATION_COMPLETED:
				Prefs prefs = new Prefs(getApplicationContext());
				// The send time is recorded only on success. InternalReceiver's
				// isLocationAlreadyUpdated uses it to skip updates, so after a failure the next
				// alarm tries again.
				prefs.setLocationTimeSent(System.currentTimeMillis());
				prefs.save();
				Util.LogDebug("Location sent");
				break;
			default:
				Util.LogError("Sending location failed.");
				break;
		}
	}
}
