/*
 * Drives the Unity plug-in end to end under Robolectric. Each test builds the game activity, takes
 * a fresh IBPushNotificationManager, and calls it or the activity as the game would. It then
 * checks both the server's device record and what the game was sent. UnityPlayer.UnitySendMessage
 * logs each call under the tag Unity as gameObject.method(message), so awaitGame reads those log
 * lines in order. The field awaited records how far earlier awaits have consumed them.
 */
package com.brarotro.push.unity;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarotro.push.PushNotificationManager;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** The plug-in as a game's C# and Android join it, against the push server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

  private IBPushLocationManager game;
  private IBPushNotificationManager push;
  /**
   * Index into the Unity log just past the call that awaitGame matched last, so awaiting the same
   * method twice matches two successive calls rather than the first one again.
   */
  private int awaited;

  @Before
  public void launchGame() throws Exception {
    reset();
    // The field name must match the singleton field in IBPushNotificationManager; clearing it
    // makes getInstance build a manager on this test's application, not one kept from an earlier
    // test.
    setStatic(IBPushNotificationManager.class, "instance", null);
    // Built before getInstance, because the manager's constructor reads
    // UnityPlayer.currentActivity.
    game = Robolectric.buildActivity(IBPushLocationManager.class).setup().get();
    push = IBPushNotificationManager.getInstance();
    push.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
  }

  @Test
  public void managerCallsAreAnsweredThroughListeners() throws Exception {
    // Setting a user id before the device is registered is answered with IBError carrying code 4,
    // not with IBSetUserId_SUCCESS.
    push.setUserId("too-early");
    assertEquals("4", awaitGame("IBError"));

    registerThroughPlugin("gcm-17");
    String deviceId = new PushNotificationManager(app()).getDeviceId();
    assertEquals("gcm-17", new JSONObject(server().device(deviceId)).getString("phoneRegistrationId"));

    push.setUserId("player-42");
    assertEquals("", awaitGame("IBSetUserId_SUCCESS"));
    // Holds only after the success message, because setUserIdVolatile copies the pending id into
    // userId once the server has saved it.
    assertEquals("player-42", push.getUserId());
    push.registerToChannels(new String[] {"old"}, false);
    assertEquals("", awaitGame("IBSetChannels_SUCCESS"));
    // Passing true for removeExistingChannels drops "old", so the read-back below lists only news
    // and sports.
    push.registerToChannels(new String[] {"news", "sports"}, true);
    assertEquals("", awaitGame("IBSetChannels_SUCCESS"));
    push.getRegisteredChannels();
    assertEquals("[\"news\",\"sports\"]", awaitGame("IBGetChannels_SUCCESS"));
    JSONObject device = new JSONObject(server().device(deviceId));
    assertEquals("player-42", device.getString("userId"));

    String messageId = server().queueMessage(deviceId, "{\"title\":\"Level up\",\"message\":\"A new level is out\"}");
    push.getUnreceivedNotifications();
    JSONArray unreceived = new JSONArray(awaitGame("IBGetUnreceivedNotifications_SUCCESS"));
    assertEquals(1, unreceived.length());
    assertEquals("A new level is out", unreceived.getJSONObject(0).getString("message"));
    push.notifyNotificationOpened(messageId);
    assertEquals("", awaitGame("IBNotifyNotificationOpened_SUCCESS"));
    assertEquals(messageId, new JSONObject(server().device(deviceId)).getJSONArray("opened").getString(0));

    push.unregister();
    // The server's device record is gone only after the started services run.
    runStartedServices();
    assertNull(server().device(deviceId));
  }

  /** The player leaves and comes back: Unity's new activity, the first one collected, and the manager still works. */
  @Test
  public void managerOutlivesTheActivityItWasBuiltOn() throws Exception {
    ActivityController<IBPushLocationManager> left = Robolectric.buildActivity(IBPushLocationManager.class).setup();
    // Cleared so that the manager is built while the soon-destroyed activity is the current one.
    setStatic(IBPushNotificationManager.class, "instance", null);
    push = IBPushNotificationManager.getInstance();
    WeakReference<IBPushLocationManager> first = new WeakReference<IBPushLocationManager>(left.get());
    left.pause().stop().destroy();
    left = null;
    game = Robolectric.buildActivity(IBPushLocationManager.class).setup().get();
    // Asks for collection up to 50 times with 10 ms between tries, about half a second at most,
    // and stops as soon as the first activity is collected.
    for (int i = 0; i < 50 && first.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    // Passes only because the manager holds the application context and not the activity it was
    // built on.
    assertNull(first.get());

    registerThroughPlugin("gcm-back");
    assertEquals("", awaitGame("IBRegistered"));
  }

  @Test
  public void receiverPassesLibraryBroadcastsToGame() throws Exception {
    registerThroughPlugin("gcm-18");
    assertEquals("", awaitGame("IBRegistered"));
    push.register();
    // Registering again once registered is answered with IBError carrying code 1024.
    assertEquals("1024", awaitGame("IBError"));

    // With the app's versionCode raised, initialize leads to a new registration, which the game
    // sees as IBRegistrationRefreshed instead of IBRegistered.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode++;
    push.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-18-new");
    assertEquals("", awaitGame("IBRegistrationRefreshed"));

    String deviceId = new PushNotificationManager(app()).getDeviceId();
    String messageId = server().queueMessage(deviceId, "{\"title\":\"Level up\",\"message\":\"A new level is out\"}");
    gcm("RECEIVE", "messageID", messageId);
    JSONObject received = new JSONObject(awaitGame("IBNotificationReceived"));
    assertEquals(messageId, received.getString("messageID"));
    assertEquals("Level up", received.getString("title"));

    NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
    runStartedServices();
    // Opening the posted notification sends the game the same JSON it got on receipt, compared as
    // whole strings.
    assertEquals(received.toString(), awaitGame("IBNotificationOpened"));

    push.unregister();
    runStartedServices();
    assertEquals("", awaitGame("IBUnregistered"));
  }

  @Test
  public void locationCallsReachPushLocationManager() throws Exception {
    // The area expires one day from now, so it is still live when the device registers.
    server().addLiveArea("{\"expiry\":" + (System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)
        + ",\"event\":1,\"area\":{\"lat\":45.8,\"long\":16.0,\"radius\":500},\"title\":\"Near\"}");
    game.enableLiveGeo();
    assertTrue(game.isLiveGeoEnabled());
    registerThroughPlugin("gcm-19");
    assertEquals(1, game.getActiveLiveGeoAreasNumber());
    assertEquals(1, game.stopMonitoringLiveGeoAreas());
    assertEquals(0, game.getActiveLiveGeoAreasNumber());

    game.enableLocation();
    assertTrue(game.isLocationEnabled());
    // The default interval is 15 minutes, 900000 ms; setLocationUpdateTimeInterval takes minutes,
    // so 10 becomes 600000 ms on the alarm.
    assertEquals(15 * 60 * 1000, locationAlarm("com.push.LOCATION_RETRIEVING").interval);
    game.setLocationUpdateTimeInterval(10);
    assertEquals(10, game.getLocationUpdateTimeInterval());
    assertEquals(10 * 60 * 1000, locationAlarm("com.push.LOCATION_RETRIEVING").interval);

    game.useCustomLocationService(true);
    assertTrue(game.isUsingCustomLocationService());
    game.saveUserLocation(45.5f, 16.25f);
    // Android hands the receiver a copy of the alarm's intent; Robolectric's send() would not.
    app().sendBroadcast(new Intent(shadowOf(locationAlarm("com.push.LOCATION_SENDING").operation).getSavedIntent()));
    runStartedServices();
    String deviceId = new PushNotificationManager(app()).getDeviceId();
    JSONObject sent = new JSONObject(server().device(deviceId)).getJSONArray("locations").getJSONObject(0);
    // A delta of 0 works because 45.5 and 16.25 are exact in binary, so the float to double
    // conversion loses nothing.
    assertEquals(45.5, sent.getDouble("latitude"), 0);
    assertEquals(16.25, sent.getDouble("longitude"), 0);

    game.disableLocation();
    assertFalse(game.isLocationEnabled());
    // Disabling location cancels the sending alarm, so no alarm with that action is left.
    assertNull(locationAlarm("com.push.LOCATION_SENDING"));
    game.disableLiveGeo();
    assertFalse(game.isLiveGeoEnabled());
  }

  private void registerThroughPlugin(String registrationId) throws Exception {
    push.register();
    runStartedServices();
    // The registration id reaches the library only after register has run its started services.
    gcm("REGISTRATION", "registration_id", registrationId);
  }

  /** The location alarm with the given action, or null. */
  private static ScheduledAlarm locationAlarm(String action) {
    AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // Alarms without a PendingIntent are skipped; the rest are matched by the action of the
      // intent they were scheduled with.
      if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  /** Waits for the game object's next call of the method, after those already awaited, and returns its message. */
  private String awaitGame(String method) throws InterruptedException {
    String prefix = "BrarotroPushNotifications." + method + "(";
    // Polls until a matching call appears past awaited; if await gives up, the assertion below
    // names the method and lists every logged call.
    await(() -> next(prefix) >= 0);
    int index = next(prefix);
    List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Unity");
    assertTrue("the game received no further " + method + ": " + calls, index >= 0);
    awaited = index + 1;
    String call = calls.get(index).msg;
    // Strips the prefix and the closing parenthesis, so "BrarotroPushNotifications.IBError(4)"
    // yields "4", and a call with an empty message yields "".
    return call.substring(prefix.length(), call.length() - 1);
  }

  private int next(String prefix) {
    List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Unity");
    // Starts at awaited, so calls already consumed by earlier awaits are never matched again.
    for (int i = awaited; i < calls.size(); i++) {
      if (calls.get(i).msg.startsWith(prefix)) {
        return i;
      }
    }
    return -1;
  }
}
