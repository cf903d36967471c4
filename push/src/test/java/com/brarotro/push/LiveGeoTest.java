/*
 * Tests live geo areas end to end against the test push server. Areas reach the device from the
 * register response, the daily request alarm and liveGeo pushes; they are stored in
 * LiveGeoAreaStorage and monitored through LocationClient. They leave both on cancel, stop,
 * disable or entry, and an expired area never enters either. Helpers build area JSON, play GCM
 * pushes and Play services transitions, and find the request alarm in Robolectric's AlarmManager.
 * setUp must run before each test because the library and LocationClient keep static state across
 * tests in one sandbox.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;

import com.brarotro.push.lib.livegeo.LiveGeoAreaStorage;
import com.brarotro.push.lib.util.LiveGeoUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Live geo areas and their transitions. */
@RunWith(RobolectricTestRunner.class)
public class LiveGeoTest {

  /**
   * Shared by server areas and pushes, so every test area has the same center and radius and only
   * the message id tells them apart.
   */
  private static final String AREA = "{\"lat\":45.81,\"long\":15.98,\"radius\":200}";
  private static final long HOUR = 3600000L;

  private PushLocationManager location;

  @Before
  public void setUp() throws Exception {
    // reset clears the library's static state. LocationClient's static pending intent and geofence
    // map are cleared by hand next, so ids monitored in one test don't show up in the next and
    // getPendingIntent reflects only this test's monitoring.
    reset();
    // The stand-in's registry outlives a test too.
    setStatic(LocationClient.class, "sPendingIntent", null);
    Field geofences = LocationClient.class.getDeclaredField("sGeofences");
    geofences.setAccessible(true);
    ((Map<?, ?>) geofences.get(null)).clear();
    // Each test starts with the network provider enabled in Robolectric's LocationManager.
    shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    location = new PushLocationManager(app());
  }

  // Areas from the register response, the daily request and pushes; cancel; stop; disable.
  @Test
  public void areasArriveAreMonitoredAndAreRemoved() throws Exception {
    // Put on the server before registration so the register response can carry it.
    server().addLiveArea(area("reg15", System.currentTimeMillis() + HOUR, 1));
    location.enableLiveGeo();
    registered();
    assertTrue(location.isLiveGeoEnabled());
    // The area request repeats once a day: INTERVAL_DAY is 86,400,000 ms.
    assertEquals(AlarmManager.INTERVAL_DAY, requestAreasAlarm().interval);
    assertMonitored("reg15");

    server().addLiveArea(area("daily15", System.currentTimeMillis() + HOUR, 2));
    // Plays the daily alarm; runStartedServices then runs the services its receiver starts, which
    // fetch the server's areas, now reg15 and daily15.
    fire(requestAreasAlarm());
    runStartedServices();
    assertMonitored("daily15");

    liveGeoPush("push15", System.currentTimeMillis() + HOUR);
    assertMonitored("push15");
    // Read from the manager rather than fixed, since the test only needs the count to drop by one
    // on cancel.
    int active = location.getActiveLiveGeoAreasNumber();

    // A liveGeoCancel push names the area by its messageID.
    gcm("RECEIVE", "messageID", "push15", "type", "liveGeoCancel");
    assertFalse(LocationClient.getMonitoredRequestIds().contains("push15"));
    assertEquals(active - 1, location.getActiveLiveGeoAreasNumber());

    // stopMonitoringLiveGeoAreas returns how many areas it stopped, here those left after the
    // cancel, and empties both the count and LocationClient.
    assertEquals(active - 1, location.stopMonitoringLiveGeoAreas());
    assertEquals(0, location.getActiveLiveGeoAreasNumber());
    assertTrue(LocationClient.getMonitoredRequestIds().isEmpty());

    location.disableLiveGeo();
    assertFalse(location.isLiveGeoEnabled());
    // Disabling also cancels the daily request alarm, so the lookup returns null.
    assertNull(requestAreasAlarm());

    // Off, a request for areas that still arrives adds none.
    server().addLiveArea(area("off15", System.currentTimeMillis() + HOUR, 1));
    // The alarm is gone, so the request broadcast is sent by hand.
    app().sendBroadcast(new Intent(LiveGeoUtil.REQUEST_AREAS_ACTION));
    runStartedServices();
    assertEquals(0, location.getActiveLiveGeoAreasNumber());
  }

  // Entering an area shows its live message; the area is visited and no longer monitored.
  @Test
  public void enteringAnAreaShowsItsLiveMessage() throws Exception {
    // The title and message asserted below exist only in this server copy; the push below carries
    // just id, event, expiry and area.
    server().addLiveArea(area("enter16", System.currentTimeMillis() + HOUR, 1));
    String deviceId = registered().getDeviceId();
    location.enableLiveGeo();
    liveGeoPush("enter16", System.currentTimeMillis() + HOUR);

    transition(Geofence.GEOFENCE_TRANSITION_ENTER, "enter16", LocationStatusCodes.SUCCESS);

    List<Intent> received = broadcasts("NOTIFICATION_RECEIVED");
    assertEquals(1, received.size());
    PushNotification notification = received.get(0).getParcelableExtra("com.push.notification");
    assertEquals("Message of enter16", notification.getMessage());
    Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Title of enter16", shadowOf(shown).getContentTitle().toString());
    // The device's delivered record on the server lists the area's message id.
    assertTrue(new JSONObject(server().device(deviceId)).getJSONArray("delivered").toString().contains("enter16"));
    // A visited area is dropped everywhere: not counted, not monitored, not in storage.
    assertEquals(0, location.getActiveLiveGeoAreasNumber());
    assertTrue(LocationClient.getMonitoredRequestIds().isEmpty());
    assertNull(new LiveGeoAreaStorage(app()).getLiveGeoArea("enter16"));
  }

  // Rule: an expired area is neither stored nor monitored.
  @Test
  public void expiredAreaIsSkipped() throws Exception {
    registered();
    location.enableLiveGeo();
    // Expiry one hour in the past.
    liveGeoPush("expired", System.currentTimeMillis() - HOUR);

    assertEquals(0, location.getActiveLiveGeoAreasNumber());
    assertTrue(LocationClient.getMonitoredRequestIds().isEmpty());
  }

  // Which transition fires which event.
  @Test
  public void transitionFiresOnlyForItsEvent() {
    long justSaved = System.currentTimeMillis();
    // 61 seconds before justSaved. The asserts show enter fires only for a just-saved area and
    // dwell only once time has passed, and this gap lies on the far side of whatever limit the
    // library applies.
    long savedLongAgo = justSaved - 61000;
    int enter = Geofence.GEOFENCE_TRANSITION_ENTER;
    int exit = Geofence.GEOFENCE_TRANSITION_EXIT;
    int dwell = Geofence.GEOFENCE_TRANSITION_DWELL;

    // Arguments are the area's event, when it was saved, and the transition reported; exit fires
    // on exit however long ago the area was saved.
    assertTrue(LiveGeoUtil.isLiveGeoEventActive(exit, savedLongAgo, exit));
    assertFalse(LiveGeoUtil.isLiveGeoEventActive(exit, justSaved, enter));
    assertTrue(LiveGeoUtil.isLiveGeoEventActive(enter, justSaved, enter));
    assertFalse(LiveGeoUtil.isLiveGeoEventActive(enter, savedLongAgo, enter));
    assertFalse(LiveGeoUtil.isLiveGeoEventActive(enter, justSaved, exit));
    // Dwell is matched against an enter transition and needs the area to have been saved some time
    // before.
    assertTrue(LiveGeoUtil.isLiveGeoEventActive(dwell, savedLongAgo, enter));
    assertFalse(LiveGeoUtil.isLiveGeoEventActive(dwell, justSaved, enter));
  }

  // Error path: a transition Play services reports with an error shows nothing and keeps the area.
  @Test
  public void transitionWithErrorKeepsTheArea() throws Exception {
    server().addLiveArea(area("error16", System.currentTimeMillis() + HOUR, 1));
    registered();
    location.enableLiveGeo();
    liveGeoPush("error16", System.currentTimeMillis() + HOUR);

    // With the ERROR code nothing is shown, and the area stays stored and monitored (count 1).
    transition(Geofence.GEOFENCE_TRANSITION_ENTER, "error16", LocationStatusCodes.ERROR);

    assertTrue(broadcasts("NOTIFICATION_RECEIVED").isEmpty());
    assertEquals(1, location.getActiveLiveGeoAreasNumber());
    assertMonitored("error16");
  }

  /**
   * Server area JSON: expiry in ms since epoch, event number and area, plus "Title of id" and
   * "Message of id", which the enter test asserts.
   */
  private static String area(String id, long expiry, int event) {
    return "{\"messageID\":\"" + id + "\",\"expiry\":" + expiry + ",\"event\":" + event + ",\"area\":" + AREA
        + ",\"title\":\"Title of " + id + "\",\"message\":\"Message of " + id + "\"}";
  }

  private static void liveGeoPush(String id, long expiry) throws Exception {
    // GCM extras are all strings, so expiry goes as its decimal text; this push has no title or
    // message.
    gcm("RECEIVE", "messageID", id, "type", "liveGeo", "event", "1", "expiry", String.valueOf(expiry), "area", AREA);
  }

  /** Plays Play services firing the monitored geofences' PendingIntent. */
  private static void transition(int transition, String id, int errorCode) throws Exception {
    // The fill-in extras are merged into the intent the library registered, as Play services adds
    // transition, triggering ids and error code.
    Intent fillIn = new Intent();
    fillIn.putExtra(LocationClient.EXTRA_TRANSITION, transition);
    fillIn.putExtra(LocationClient.EXTRA_TRIGGERING_IDS, new String[] {id});
    fillIn.putExtra(LocationClient.EXTRA_ERROR_CODE, errorCode);
    // getPendingIntent is null until the library has monitored an area since setUp, so every
    // caller pushes an area first.
    LocationClient.getPendingIntent().send(app(), 0, fillIn);
    runStartedServices();
  }

  private static void assertMonitored(String id) {
    // Checks both sides: LocationClient's monitored ids and LiveGeoAreaStorage.
    assertTrue(id + " not monitored", LocationClient.getMonitoredRequestIds().contains(id));
    assertNotNull(id + " not stored", new LiveGeoAreaStorage(app()).getLiveGeoArea(id));
  }

  private static ScheduledAlarm requestAreasAlarm() {
    // Returns the first alarm whose saved broadcast has REQUEST_AREAS_ACTION, or null when none is
    // scheduled, which the disable check relies on.
    for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (LiveGeoUtil.REQUEST_AREAS_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  /** Sends a copy of the alarm's broadcast: Robolectric would hand receivers the saved intent itself. */
  private static void fire(ScheduledAlarm alarm) {
    app().sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
  }
}
