package com.brarotro.push.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.location.LocationClient;
import com.brarotro.push.PushNotification;
import com.brarotro.push.lib.livegeo.ReceiveTransitionsIntentService;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

/**
 * Internal receiver for {@link PushNotification} and GEO location
 * 
 */
public class InternalReceiver extends BroadcastReceiver {
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Every branch below is chosen by action, so an intent with no action cannot be routed and
		// is dropped.
		String intentAction = intent.getAction();
		
		if (TextUtils.isEmpty(intentAction)) {
			//unknown intent
			return;
		}
		
		// Prefix match, so any action that begins with this string is handled as an opened
		// notification.
		if(intentAction.startsWith(Consts.NOTIFICATION_OPENED_ACTION)) {
			// Notify about NOTIFICATION_OPENED
			BrarotroNotificationHandlingUtil.sendNotificationOpenedBroadcast(context, intent);	
			
			PushNotification ntf = BrarotroNotificationHandlingUtil.fetchParcelledNotificationFromIntent(intent);			
			notifyNotificationOpened(ntf.getId(), context);	
			
		} else if(Consts.LOCATION_RETRIEVING_ACTION.equals(intentAction) || 
				Consts.LOCATION_SENDING_ACTION.equals(intentAction)) {
			// The last fix is kept in prefs as strings and read back with Double.valueOf, so a
			// stored value that does not parse throws here.
			Prefs prefs = new Prefs(context);
			
			// Location updates are enabled
			if(LocationManagerUtil.getInstance(context).shouldLocationUpdatesRun(prefs)) {
				double latitude = Double.valueOf(prefs.getLocationLatitude());
				double longitude = Double.valueOf(prefs.getLocationLongitude());
				long locationTimeSaved = prefs.getLocationTimeSaved();
				long locationUpdateTimeInterval = prefs.getLocationUpdateTimeInterval();
				long locationTimeSent = prefs.getLocationTimeSent();
				String brarotroDeviceId = prefs.getDeviceId();
				
				// Both location actions stop here while the last successful send is still within
				// the update interval.
				if(isLocationAlreadyUpdated(locationTimeSent, locationUpdateTimeInterval)) {
					Util.LogWarn("Location is already updated. Stopping current location update.");
					return;
				}
				
				if(Consts.LOCATION_RETRIEVING_ACTION.equals(intentAction)){
					// Check if at least one of the providers is available
					LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			        if(locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || 
			        		locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			        	// The incoming intent is reused, so LocationService gets the
			        	// LOCATION_RETRIEVING action it checks for.
			        	intent.setClass(context, LocationService.class);
			        	context.startService(intent);	// Start updating location
					} else {
						Util.LogDebug("All location providers are disabled. Next location update is scheduled in " + 
								locationUpdateTimeInterval + " minutes.");
					}
				} else if(Consts.LOCATION_SENDING_ACTION.equals(intentAction)){
					// Check if we have new location to be saved
					if(!isNewLocationAvailable(latitude, longitude, locationTimeSaved, locationUpdateTimeInterval)) {
						Util.LogWarn("There is no new location to be saved. Stopping current location update.");
						return;
					}
					
					// LocationUpdateService reads these same keys and skips the send if either
					// coordinate is 0 or the device id is empty.
					intent.putExtra("lat", latitude);
					intent.putExtra("long", longitude);
					intent.putExtra("deviceId", brarotroDeviceId);
					LocationUpdateService.runIntentInService(context, intent);
				}
			} else {
				// Disabled or unregistered: the repeating alarm is cancelled, so no further
				// location intents arrive until it is scheduled again.
				LocationManagerUtil.getInstance(context).cancelUpdateAlarm(prefs);
				Util.LogDebug("User is unregistered from Push or location is disabled, canceling location updates.");
			}
		} else if(Consts.LIVE_GEO_TRANSITION_ACTION.equals(intentAction)) {
			// Trigger LIVE_GEO update for registered users
			Prefs prefs = new Prefs(context);
			// Geofence transitions are forwarded only for registered devices and only when the
			// transition carries no error.
			if (!TextUtils.isEmpty(prefs.getRegistrationId()) && 
					!LocationClient.hasError(intent) ) {
				ReceiveTransitionsIntentService.runIntentInService(context, intent);
			}
		}
	}

	/**
	 * Notify (send) that the push push notification (with id = push id) has been opened by user.
	 * 
	 * @param pushId
	 * @param context
	 */
	private void notifyNotificationOpened(String pushId, Context context) {
		Intent intent = new Intent(Consts.NOTIFICATION_OPENED_ACTION);
		intent.putExtra(Consts.PUSH_MESSAGE_ID, pushId);
		BrarotroPushService.runIntentInService(context, intent);
	}
	
	/**
	 * Verifies if a saved location exists and is younger than the specified time interval
	 * 
	 * @param locationTimeSaved - last location update (in ms)
	 * @param locationUpdateTimeInterval - time frequency for new location update (in minutes)
	 * @return
	 */
	private boolean isNewLocationAvailable(double latitude, double longitude, 
			long locationTimeSaved, long locationUpdateTimeInterval) {
		// Verify if there is location to be saved
		if(latitude == 0 || longitude == 0 || locationTimeSaved == 0) {
			return false;
		}
		
		// Age is measured from the fix time stored by LocationService. With a 15 min interval the
		// limit is 900000 ms, so a fix 10 min old is sent and one 16 min old is not.
		long currentLocationAge = System.currentTimeMillis() - locationTimeSaved;
		long locationTimeFrequency = locationUpdateTimeInterval * 60 * 1000;
		
		if(currentLocationAge < locationTimeFrequency) {
			// Current location is younger than
			// specified time interval
			return true;
		}
		
		return false;
	}
	
	/**
	 * Verifies if given location isn't updated more frequently than specified time interval
	 * 
	 * @param locationTimeSent - last location sent time (in ms)
	 * @param locationUpdateTimeInterval - time frequency for location update (in minutes)
	 */
	private boolean isLocationAlreadyUpdated(long locationTimeSent, long locationUpdateTimeInterval) {
		if(locationTimeSent == 0) {
			return false;
		}
		
		long currentTime = System.currentTimeMillis();
		// Moving the sent time back one minute adds 60000 ms to the age. With a 15 min interval, a
		// send 14 min ago gives an age of 15 min, which is not below 900000, so the update goes
		// ahead one minute early.
		long currentLocationAge = currentTime - (locationTimeSent - 1000 * 60); // Remove 1min to be fault tolerant
		long locationTimeFrequency = locationUpdateTimeInterval * 60 * 1000;
		
		if(currentLocationAge < locationTimeFrequency) {
			// Location is already updated more frequently than
			// specified time interval
			return true;
		}
		
		return false;
	}
}
