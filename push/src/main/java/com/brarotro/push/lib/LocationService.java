/*
 * Gets one fresh device location per start and hands it on for upload. onStartCommand takes a
 * shared partial wake lock and starts a PollerThread. The thread accepts a recent last-known fix
 * from any provider; otherwise it listens to the GPS and network providers until a fix arrives,
 * both providers turn off, or a timeout fires. The first fix is written to Prefs, and a
 * LOCATION_SENDING_ACTION broadcast goes to InternalReceiver, which reads Prefs and passes the
 * values to LocationUpdateService.
 */
package com.brarotro.push.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;
import com.brarotro.push.lib.util.WakefulThread;

import java.util.List;

/**
 * User location retriever service
 * 
 */
public class LocationService extends Service {

	private final static String LOCK_NAME_STATIC = "com.brarotro.push.lib.LocationService";
	private final static int DEFAULT_TIMEOUT = Consts.DEFAULT_LOCATION_POLLING_TIMEOUT_MILLIS;
	/**
	 * The lock is shared by every start of the service and created lazily under the class lock in
	 * getLock. It is reference counted, so each acquire needs its own release.
	 */
	private volatile static PowerManager.WakeLock lockStatic = null;
	private LocationManager locManager = null;

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}

	@Override
	public void onCreate() {
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock sWakeLock = getLock(this.getApplicationContext());
		if (!Consts.LOCATION_RETRIEVING_ACTION.equals(intent.getAction())) {
			Util.LogWarn("Received wrong intent");
			stopSelf();
		}
		
		// The lock is acquired when it is free, and also on a redelivered intent even if it is
		// already held, which raises the reference count by one.
		if (!sWakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
			sWakeLock.acquire();
		}

		new PollerThread(sWakeLock, locManager).start();
		// START_REDELIVER_INTENT makes the system restart the service with this same intent if its
		// process dies before the service stops.
		return (START_REDELIVER_INTENT);
	}

	private class PollerThread extends WakefulThread {
		LocationManager locManager = null;
		Runnable onTimeout = null;
		Handler handler = new Handler();
		

		PollerThread(PowerManager.WakeLock lock,
				LocationManager locationManager) {
			super(lock, "LocationService-PollerThread");
			locManager= locationManager;
		}

		@Override
		protected void onPreExecute() {
			Util.LogVerbose("Getting last known location for available providers.");
			// getProviders(false) also lists disabled providers, so a recent cached fix is
			// accepted even from a provider that is off now. A valid cached fix ends the thread
			// before any listener or timeout is set up.
			List<String> matchingProviders = locManager
					.getProviders(false);

			for (String provider : matchingProviders) {
				Location location = locManager.getLastKnownLocation(provider);

				if (location != null) {
					long locationTime = location.getTime();
					if(isLocationValid(locationTime)){
						onLocationAcquired(location);
						return;
					}
				}
			}

			// The timeout is posted before the listeners are registered, so a search that never
			// gets a fix still quits after DEFAULT_TIMEOUT.
			onTimeout = new Runnable() {
				public void run() {
					Util.LogDebug("No location retrieved: Timeout!");
					quit();
				}
			};

			handler.postDelayed(onTimeout, DEFAULT_TIMEOUT);

			try {
				Util.LogVerbose("Requesting location updates");
				if (locManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Zero minimum time and distance deliver every fix, and the first one ends the
					// search.
					locManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0L, 0.0f, listener);
				}
				if (locManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
							listener);
				}
			} catch (IllegalArgumentException e) {
				Util.LogError("Exception requesting updates - may be emulator issue: " + e,
						LocationService.class);
				quit();
			} 
		}

		/**
		 * For example, a fix stamped 30000 ms before now is valid only if
		 * Consts.VALID_LOCATION_MILLIS is greater than 30000.
		 */
		private boolean isLocationValid(long locationTime) {
			long lastLocationAgeMillis = System.currentTimeMillis() - locationTime;
			
			if(lastLocationAgeMillis < Consts.VALID_LOCATION_MILLIS) {
				// Location is younger than 60 seconds
				return true;
			}
			//Old location
			return false;
		}

		protected void onPostExecute() {
			// Unregisters the listener from all providers before delegating, so no fix arrives
			// after the thread ends.
			locManager.removeUpdates(listener);
			super.onPostExecute();
		}

		protected void onUnlocked() {
			stopSelf();
		}

		/**
		 * Location listener
		 */
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				onLocationAcquired(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				// When both providers are off no fix can come, so the timeout is dropped and the
				// thread quits at once.
				if (!locManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && 
						!locManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					handler.removeCallbacks(onTimeout);
					Util.LogDebug("Quitting location updates, no location acquired.");
					quit();
				}
				
				if (LocationManager.GPS_PROVIDER.equals(provider)
						&& locManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// removeUpdates drops every registration of this listener, so afterwards only
					// the network provider feeds it.
					locManager.removeUpdates(listener);
					Util.LogVerbose("GPS provider disabled, requesting updates with network provider");
					locManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
							listener);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				locManager.removeUpdates(listener);
				Util.LogVerbose("Requesting updates with " + provider + " provider");
				locManager.requestLocationUpdates(provider, 0L, 0.0f,
						listener);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				//Do nothing
			}
		};

		/**
		 * The broadcast carries no extras, because InternalReceiver reads the fix from Prefs; that
		 * is why the fix is saved before the broadcast is sent.
		 */
		private void onLocationAcquired(Location location){
			Util.LogDebug("Location acquired with provider: " + location.getProvider());
			handler.removeCallbacks(onTimeout);
			Prefs prefs = new Prefs(getApplicationContext());
			saveLocationToPrefs(prefs, location);
			Intent intent = new Intent(getApplicationContext(), InternalReceiver.class);
			intent.setAction(Consts.LOCATION_SENDING_ACTION);
            getApplicationContext().sendBroadcast(intent);
			quit();
		}
	}
	
	private void saveLocationToPrefs(Prefs prefs, Location location){
		prefs.setLocationLatitude(String.valueOf(location.getLatitude()));
		prefs.setLocationLongitude(String.valueOf(location.getLongitude()));
		// The fix's own timestamp is stored, not the saving time, so an older cached fix keeps its
		// age for InternalReceiver's freshness check.
		prefs.setLocationTimeSaved(location.getTime());
		prefs.save();
	}
}
