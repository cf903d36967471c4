package com.brarotro.push;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.LocationService;
import com.brarotro.push.lib.LocationUpdateService;
import com.brarotro.push.lib.livegeo.LiveGeoIntentService;
import com.brarotro.push.lib.livegeo.LiveGeoReceiver;
import com.brarotro.push.lib.livegeo.ReceiveTransitionsIntentService;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LiveGeoUtil;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import java.util.List;

/**
 * Manages Brarotro push location features: periodic sending of the user's location and live geo
 * areas, messages shown when the user enters or leaves an area. Settings are kept across restarts;
 * the alarms run only while the device is registered for push notifications.
 */
public class PushLocationManager {

  // Application context, used for prefs, alarms and manifest checks
  private Context context;

  // Instance of Prefs class
  private Prefs prefs;

  /**
   * Constructs PushLocationManager object.
   *
   * @param context Context of the application. Must not be {@code null}.
   */
  public PushLocationManager(Context context) {
    this.context = context.getApplicationContext();
    prefs = new Prefs(context);
  }

  /**
   * Enables sending of the user's location. If the device is registered, location updates start
   * at once and repeat every {@link #getLocationUpdateTimeInterval()} minutes; otherwise they start
   * on registration.
   *
   * @throws LocationConfigurationException if AndroidManifest.xml lacks a permission, service or
   *           receiver that location updates need
   */
  public void enableLocation() {
    // Permissions
    Util.checkLocationRequiredPermission("android.permission.ACCESS_FINE_LOCATION", context);
    Util.checkLocationRequiredPermission("android.permission.ACCESS_COARSE_LOCATION", context);

    // Services
    Util.checkLocationRequiredService(LocationService.class.getCanonicalName(), context);
    Util.checkLocationRequiredService(LocationUpdateService.class.getCanonicalName(), context);

    // Receivers
    Util.checkLocationRequiredReceiver(InternalReceiver.class.getCanonicalName(), context);

    prefs.setLocationEnabled(true);
    prefs.save();

    LocationManagerUtil locationManagerUtil = LocationManagerUtil.getInstance(context);
    if (locationManagerUtil.shouldLocationUpdatesRun(prefs)) {
      locationManagerUtil.startUpdateAlarm(prefs);
    }
  }

  /**
   * Disables sending of the user's location and stops location updates.
   */
  public void disableLocation() {
    LocationManagerUtil.getInstance(context).cancelUpdateAlarm(prefs);

    prefs.setLocationEnabled(false);
    prefs.save();
  }

  /**
   * Checks if sending of the user's location is enabled.
   *
   * @return true if it is
   */
  public boolean isLocationEnabled() {
    return prefs.isLocationEnabled();
  }

  /**
   * Gets the time between location updates.
   *
   * @return Time interval in minutes.
   */
  public int getLocationUpdateTimeInterval() {
    return prefs.getLocationUpdateTimeInterval();
  }

  /**
   * Sets the time between location updates. Running location updates are rescheduled with the new
   * interval.
   *
   * @param minutes
   *          Time interval in minutes, at least {@link Consts#MINIMUM_LOCATION_UPDATE_INTERVAL_MINUTES}.
   */
  public void setLocationUpdateTimeInterval(int minutes) {
    if (minutes < Consts.MINIMUM_LOCATION_UPDATE_INTERVAL_MINUTES) {
      throw new IllegalArgumentException("Location update time interval cannot be less than "
          + Consts.MINIMUM_LOCATION_UPDATE_INTERVAL_MINUTES + " minutes.");
    }

    LocationManagerUtil locationManagerUtil = LocationManagerUtil.getInstance(context);
    locationManagerUtil.cancelUpdateAlarm(prefs);

    prefs.setLocationUpdateTimeInterval(minutes);
    prefs.save();

    if (locationManagerUtil.shouldLocationUpdatesRun(prefs)) {
      locationManagerUtil.startUpdateAlarm(prefs);
    }
  }

  /**
   * Chooses where the location comes from. With a custom location service the library doesn't
   * retrieve the location itself but sends the last one saved with
   * {@link #saveUserLocation(Location)}. Running location updates are rescheduled.
   *
   * @param useCustomLocationService
   *          true if the application provides the location
   */
  public void useCustomLocationService(boolean useCustomLocationService) {
    LocationManagerUtil locationManagerUtil = LocationManagerUtil.getInstance(context);
    // cancelUpdateAlarm picks the alarm by the current setting, so it must run before the change.
    locationManagerUtil.cancelUpdateAlarm(prefs);

    prefs.setUsingCustomLocationService(useCustomLocationService);
    prefs.save();

    if (locationManagerUtil.shouldLocationUpdatesRun(prefs)) {
      locationManagerUtil.startUpdateAlarm(prefs);
    }
  }

  /**
   * Checks if the application provides the location.
   *
   * @return true if a custom location service is used
   */
  public boolean isUsingCustomLocationService() {
    return prefs.isUsingCustomLocationService();
  }

  /**
   * Saves the user's location obtained by the application. With a custom location service it is
   * sent on the next location update, if it is younger than the update interval.
   *
   * @param location
   *          User's location; its time must be set.
   */
  public void saveUserLocation(Location location) {
    prefs.setLocationLatitude(String.valueOf(location.getLatitude()));
    prefs.setLocationLongitude(String.valueOf(location.getLongitude()));
    prefs.setLocationTimeSaved(location.getTime());
    prefs.save();
  }

  /**
   * Enables live geo. If the device is registered, the active live geo areas are requested from
   * the push service daily.
   *
   * @throws LocationConfigurationException if AndroidManifest.xml lacks a service or receiver that
   *           live geo needs
   */
  public void enableLiveGeo() {
    // Services
    Util.checkLocationRequiredService(LiveGeoIntentService.class.getCanonicalName(), context);
    Util.checkLocationRequiredService(ReceiveTransitionsIntentService.class.getCanonicalName(), context);

    // Receivers
    Util.checkLocationRequiredReceiver(LiveGeoReceiver.class.getCanonicalName(), context);

    prefs.setLiveGeoEnabled(true);
    prefs.save();

    if (!TextUtils.isEmpty(prefs.getRegistrationId())) {
      LocationManagerUtil.getInstance(context).startRequestingLiveGeosAlarm();
    }
  }

  /**
   * Disables live geo: stops requesting areas and stops monitoring and forgets the active areas.
   */
  public void disableLiveGeo() {
    LocationManagerUtil.getInstance(context).cancelRequestingLiveGeosAlarm();

    if (LiveGeoUtil.gPlayServicesConnected(context)) {
      LiveGeoUtil.removeAllActiveLiveGeosFromPlayServices(context, prefs);
    }
    LiveGeoUtil.removeAllLiveGeosFromPrefs(context, prefs);

    prefs.setLiveGeoEnabled(false);
    prefs.save();
  }

  /**
   * Checks if live geo is enabled.
   *
   * @return true if it is
   */
  public boolean isLiveGeoEnabled() {
    return prefs.isLiveGeoEnabled();
  }

  /**
   * Gets the number of live geo areas being monitored.
   *
   * @return Number of active live geo areas.
   */
  public int getActiveLiveGeoAreasNumber() {
    return prefs.getActiveAreaIds().size();
  }

  /**
   * Stops monitoring the active live geo areas. They count as visited, so they aren't monitored
   * again. Live geo stays enabled, so new areas still arrive.
   *
   * @return Number of areas no longer monitored.
   */
  public int stopMonitoringLiveGeoAreas() {
    List<String> activeAreaIds = prefs.getActiveAreaIds();

    if (LiveGeoUtil.gPlayServicesConnected(context)) {
      LiveGeoUtil.removeAllActiveLiveGeosFromPlayServices(context, prefs);
    }
    LiveGeoUtil.removeLiveGeosFromPrefs(prefs, activeAreaIds);

    return activeAreaIds.size();
  }
}
