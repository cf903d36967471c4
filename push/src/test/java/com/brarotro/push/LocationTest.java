/*
 * Tests periodic location. Enabling schedules a repeating alarm: RETRIEVING by default, SENDING
 * with a custom location service. The alarm's broadcast leads through InternalReceiver and the
 * services to a fix in the device's record on the test push server. Alarms are found by their
 * saved intent's action and fired as copies of it. The device must be registered: otherwise no
 * alarm is set and a sending broadcast starts nothing.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.LocationService;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Periodic location. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

  /**
   * RETRIEVING gets a fix through LocationService; SENDING sends the fix the app saved.
   */
  private static final String RETRIEVING = "com.push.LOCATION_RETRIEVING";
  private static final String SENDING = "com.push.LOCATION_SENDING";

  private PushLocationManager location;

  @Before
  public void setUp() throws Exception {
    reset();
    // Each test starts with the network provider enabled, the provider fix() uses.
    shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    location = new PushLocationManager(app());
  }

  @Test
  public void enableAndDisableLocationScheduleAndCancelTheUpdateAlarm() throws Exception {
    registered();

    location.enableLocation();
    assertTrue(location.isLocationEnabled());
    // The default interval is 15 minutes: 15 × 60,000 = 900,000 ms.
    assertEquals(15 * 60000L, alarm(RETRIEVING).interval);

    // In minutes: 30 reschedules the alarm at 1,800,000 ms.
    location.setLocationUpdateTimeInterval(30);
    assertEquals(30, location.getLocationUpdateTimeInterval());
    assertEquals(30 * 60000L, alarm(RETRIEVING).interval);

    location.disableLocation();
    assertFalse(location.isLocationEnabled());
    assertNull(alarm(RETRIEVING));
  }

  // Five minutes at least.
  @Test
  public void updateIntervalIsAtLeastFiveMinutes() {
    location.setLocationUpdateTimeInterval(5);
    try {
      // 4 throws IllegalArgumentException and the stored value stays 5.
      location.setLocationUpdateTimeInterval(4);
      fail("4 minutes accepted");
    } catch (IllegalArgumentException expected) {
    }
    assertEquals(5, location.getLocationUpdateTimeInterval());
  }

  // Alarm -> InternalReceiver -> LocationService -> InternalReceiver -> LocationUpdateService -> server.
  @Test
  public void updateAlarmSendsTheFixLocationServiceTakes() throws Exception {
    String deviceId = registered().getDeviceId();
    // The network provider's last known fix is what LocationService hands on.
    shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        fix(45.81, 15.98));
    location.enableLocation();

    fire(alarm(RETRIEVING));
    // idle delivers the broadcast to InternalReceiver, which starts LocationService.
    idle();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    // Driven by hand through create and startCommand, since runStartedServices only runs
    // IntentService subclasses.
    Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    // LocationService starts the next service in the background, so the looper runs until one is
    // queued; runStartedServices then sends the fix.
    await(() -> shadowOf(app()).peekNextStartedService() != null);
    runStartedServices();

    assertSent(deviceId, 45.81, 15.98);
  }

  // With a custom location service the app's saved fix is sent.
  @Test
  public void customLocationServiceSendsTheSavedFix() throws Exception {
    String deviceId = registered().getDeviceId();
    location.useCustomLocationService(true);
    location.saveUserLocation(fix(48.2, 16.37));
    location.enableLocation();
    // With a custom service no retrieving alarm is set; a SENDING alarm is used instead.
    assertNull(alarm(RETRIEVING));

    fire(alarm(SENDING));
    runStartedServices();

    assertSent(deviceId, 48.2, 16.37);
  }

  // Error path: an unregistered device gets no alarm, and a location broadcast sends nothing.
  @Test
  public void noLocationIsSentForAnUnregisteredDevice() throws Exception {
    // Initialized but never registered.
    new PushNotificationManager(app()).initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    location.useCustomLocationService(true);
    location.saveUserLocation(fix(48.2, 16.37));
    location.enableLocation();
    assertNull(alarm(SENDING));

    // Addressed explicitly to InternalReceiver, so it is delivered even though no alarm exists.
    app().sendBroadcast(new Intent(SENDING).setClass(app(), InternalReceiver.class));
    idle();
    assertNull(shadowOf(app()).peekNextStartedService());
  }

  private static Location fix(double latitude, double longitude) {
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setTime(System.currentTimeMillis());
    return fix;
  }

  private static void assertSent(String deviceId, double latitude, double longitude) throws Exception {
    JSONArray locations = new JSONObject(server().device(deviceId)).getJSONArray("locations");
    // Exactly one location is recorded; coordinates are compared within 1e-9.
    assertEquals(1, locations.length());
    assertEquals(latitude, locations.getJSONObject(0).getDouble("latitude"), 1e-9);
    assertEquals(longitude, locations.getJSONObject(0).getDouble("longitude"), 1e-9);
  }

  /** Sends a copy of the alarm's broadcast: Robolectric would hand receivers the saved intent itself. */
  private static void fire(ScheduledAlarm alarm) {
    app().sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
  }

  /** The scheduled alarm whose broadcast carries the action, or null. */
  private static ScheduledAlarm alarm(String action) {
    for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }
}
