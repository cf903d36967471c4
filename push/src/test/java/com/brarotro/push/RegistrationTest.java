/*
 * Tests registering and unregistering through GCM and the test push server. register sends a
 * REGISTER intent to GCM (captured in sentToGcm); GCM's REGISTRATION reply with an id makes the
 * library store the device on the server and broadcast. Failures come out as ERROR broadcasts
 * whose reasons errors() lists in order. Registration state belongs to the app, not the manager
 * instance: a manager sees a registration another one made. Retries after SERVICE_NOT_AVAILABLE,
 * refresh after a version change and an unreachable server are covered too.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.brarotro.push.server.PushServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  @Before
  public void setUp() throws Exception {
    reset();
  }

  @Test
  public void registerReachesServerAndBroadcastsRegistered() throws Exception {
    PushNotificationManager manager = registered();

    assertTrue(manager.isRegistered());
    assertEquals(1, broadcasts("REGISTERED_FOR_NOTIFICATIONS").size());
    JSONObject device = new JSONObject(server().device(manager.getDeviceId()));
    // The GCM id from the REGISTRATION reply is what the server stores.
    assertEquals("gcm-registration-id", device.getString("phoneRegistrationId"));
  }

  /** register's checks, in their order: not initialized, offline, already registered. */
  @Test
  public void registerBroadcastsWhyItCannotStart() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    // The errors below follow these calls: before initialize, offline, and after registered() has
    // registered through another manager.
    manager.register();
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    online(false);
    manager.register();
    online(true);
    registered();
    manager.register();
    runStartedServices();

    assertEquals(Arrays.asList(512, 1, 1024), errors());
    // Only registered()'s register reached GCM; the three refused calls sent nothing.
    assertEquals(1, sentToGcm.size());
  }

  /** A GCM error is broadcast with its reason; a server failure undoes the registration. */
  @Test
  public void registrationFailuresAreBroadcast() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    manager.register();
    runStartedServices();
    // GCM's error reply is broadcast, reason 32 here.
    gcm("REGISTRATION", "error", "INVALID_SENDER");
    assertEquals(Arrays.asList(32), errors());

    // Re-initialized with a wrong secret: GCM succeeds but the server refuses with 401, so the
    // library unregisters from GCM and the device never reaches the server.
    manager.initialize(SENDER_ID, APPLICATION_ID, "wrong-secret");
    manager.register();
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-registration-id");

    assertEquals(Arrays.asList(32, 401), errors());
    assertFalse(manager.isRegistered());
    assertNull(server().device(manager.getDeviceId()));
    assertEquals("com.google.android.c2dm.intent.UNREGISTER", sentToGcm.get(sentToGcm.size() - 1).getAction());
    assertTrue(broadcasts("REGISTERED_FOR_NOTIFICATIONS").isEmpty());
  }

  /** A push server that can't be reached is tried again, then reported as not available (2). */
  @Test
  public void unreachableServerIsReportedAsNotAvailable() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    manager.register();
    runStartedServices();
    // The push server URL is a system property set once, so the new server must reuse the same
    // port.
    int port = server().port();
    server().stop();
    try {
      gcm("REGISTRATION", "registration_id", "gcm-registration-id");
    } finally {
      // Restarted in finally so later tests find a server even if gcm throws.
      setStatic(PushTestSupport.class, "server", PushServer.start(port, APPLICATION_ID, APPLICATION_SECRET));
    }

    assertEquals(Arrays.asList(2), errors());
  }

  /** SERVICE_NOT_AVAILABLE sets a retry alarm to BrarotroPushReceiver; the third one gives up. */
  @Test
  public void serviceNotAvailableIsRetriedThreeTimes() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    manager.register();
    runStartedServices();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    // Attempts 1 and 2: each error schedules a retry alarm and broadcasts nothing; firing the
    // alarm sends REGISTER again.
    for (int attempt = 1; attempt < 3; attempt++) {
      gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
      assertTrue(errors().isEmpty());
      alarms.fireAlarm(alarms.peekNextScheduledAlarm());
      runStartedServices();
    }
    gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");

    // The first REGISTER plus two retries; the third error schedules nothing and broadcasts 256.
    assertEquals(3, sentToGcm.size());
    assertEquals("com.google.android.c2dm.intent.REGISTER", sentToGcm.get(2).getAction());
    assertNull(alarms.peekNextScheduledAlarm());
    assertEquals(Arrays.asList(256), errors());
  }

  /** After the app's version changes, initialize gets a new GCM id onto the server. */
  @Test
  public void initializeRefreshesRegistrationAfterVersionChange() throws Exception {
    PushNotificationManager manager = registered();
    // Stored version 0 differs from the app's, so the next initialize treats the registration as
    // stale.
    app().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putInt("applicationVersion", 0).commit();

    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    // initialize starts a new GCM registration; the refreshed id then replaces the old one on the
    // server.
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-refreshed-id");

    assertEquals(1, broadcasts("REGISTRATION_REFRESHED").size());
    assertEquals(1, broadcasts("REGISTERED_FOR_NOTIFICATIONS").size());
    JSONObject device = new JSONObject(server().device(manager.getDeviceId()));
    assertEquals("gcm-refreshed-id", device.getString("phoneRegistrationId"));
    assertFalse(manager.isRegistrationExpired());
  }

  @Test
  public void unregisterForgetsDeviceAndClearsLocalData() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    RegistrationData data = new RegistrationData();
    data.setUserId("user-1");
    // Registered with a user id so the test can see unregister clear it to "".
    manager.register(data);
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-registration-id");
    assertNotNull(server().device(manager.getDeviceId()));

    manager.unregister();
    runStartedServices();

    assertEquals(1, broadcasts("UNREGISTERED_FROM_NOTIFICATIONS").size());
    assertNull(server().device(manager.getDeviceId()));
    assertFalse(manager.isRegistered());
    assertEquals("", manager.getRegistrationData().getUserId());
    assertEquals("com.google.android.c2dm.intent.UNREGISTER", sentToGcm.get(sentToGcm.size() - 1).getAction());
  }

  /** unregister's checks, and a server failure that leaves the device registered. */
  @Test
  public void unregisterBroadcastsWhyItFailed() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    // Four failing calls: before initialize, initialized but not yet registered, offline, and
    // wrong secret; the last fails at the server once runStartedServices runs.
    manager.unregister();
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    manager.unregister();
    registered();
    online(false);
    manager.unregister();
    online(true);
    manager.initialize(SENDER_ID, APPLICATION_ID, "wrong-secret");
    manager.unregister();
    runStartedServices();

    assertEquals(Arrays.asList(512, 4, 1, 401), errors());
    // The failed server call leaves the device registered both locally and on the server.
    assertTrue(manager.isRegistered());
    assertNotNull(server().device(manager.getDeviceId()));
    assertTrue(broadcasts("UNREGISTERED_FROM_NOTIFICATIONS").isEmpty());
  }
}
