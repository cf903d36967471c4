/*
 * Calls the Unity plug-in under Robolectric against a local PushServer. It initializes and
 * registers, answers GCM's registration, then makes each asynchronous plug-in call and waits for
 * its SUCCESS entry in the "Unity" log before the next call. A message is queued on the server so
 * the unreceived fetch has something to return and the opened call has an ID. Location settings
 * and every "Unity" log line are printed at the end.
 */
package com.brarotro.push.example.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.brarotro.push.server.PushServer;
import com.brarotro.push.unity.IBPushLocationManager;
import com.brarotro.push.unity.IBPushNotificationManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part for the plug-in: launches the game's activity under Robolectric with the
 * Unity stand-in, calls the plug-in as a game's C# would, and prints what reaches the game object
 * "BrarotroPushNotifications". GCM's registration reply and Android running the started services
 * are played too, against the push server's replacement on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UnityExampleRun {

  /**
   * Runs the test through JUnitCore, prints each failure's trace, and exits with 0 on success or 1
   * otherwise.
   */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(UnityExampleRun.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    PushServer server = PushServer.start(0, "unity-game", "unity-secret");
    System.setProperty("brarotro.push.url", server.url());
    Application app = RuntimeEnvironment.getApplication();

    // setup() runs the activity through its lifecycle. The instance is kept for the location calls
    // later.
    IBPushLocationManager game = Robolectric.buildActivity(IBPushLocationManager.class).setup().get();
    IBPushNotificationManager push = IBPushNotificationManager.getInstance();
    push.initialize("123456789012", "unity-game", "unity-secret");
    push.register();
    runStartedServices();
    // Plays GCM's reply with a registration ID, addressed by category to the app's package.
    Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName());
    app.sendBroadcast(registration.putExtra("registration_id", "unity-gcm-registration-id"));
    runStartedServices();

    push.setUserId("player-42");
    // Each await returns once the matching success name is logged, so the calls reach the server
    // one after another.
    await("IBSetUserId_SUCCESS");
    push.registerToChannels(new String[] {"news", "sports"}, true);
    await("IBSetChannels_SUCCESS");
    push.getRegisteredChannels();
    await("IBGetChannels_SUCCESS");
    String deviceId = app.getSharedPreferences("PREFS_PRIVATE", 0).getString("deviceId", "");
    // Queued on the server itself, so the message is there for getUnreceivedNotifications and its
    // ID can be marked opened.
    String messageId = server.queueMessage(deviceId, "{\"title\":\"Level up\",\"message\":\"A new level is out\"}");
    push.getUnreceivedNotifications();
    await("IBGetUnreceivedNotifications_SUCCESS");
    push.notifyNotificationOpened(messageId);
    await("IBNotifyNotificationOpened_SUCCESS");

    game.enableLocation();
    game.setLocationUpdateTimeInterval(10);
    game.enableLiveGeo();
    System.out.println("Location enabled: " + game.isLocationEnabled() + ", every " + game.getLocationUpdateTimeInterval()
        + " minutes; live geo enabled: " + game.isLiveGeoEnabled() + ", active areas: " + game.getActiveLiveGeoAreasNumber());

    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("The game received: " + item.msg);
    }
    server.stop();
  }

  /** Lets the plug-in's request finish and its answer reach the game. */
  private static void await(String method) throws InterruptedException {
    // Polls up to 500 times, 20 ms apart: about 10 seconds. After that it returns without failing,
    // and the run goes on.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
        // The match is by substring over every logged item, including entries from earlier calls.
        if (item.msg.contains(method)) {
          return;
        }
      }
      Thread.sleep(20);
    }
  }

  /** Delivers pending broadcasts and runs each service the plug-in started, as Android would. */
  private static void runStartedServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // onHandleIntent is protected, so reflection is used to run each service's work on this
    // thread.
    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    shadowOf(Looper.getMainLooper()).idle();
    // Idles after each service so its broadcasts are delivered, and the services they start are
    // handled in the same loop until none remain.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      // Intents without an explicit component are skipped, since no class can be loaded for them.
      if (intent.getComponent() != null) {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        onHandleIntent.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
      }
    }
  }
}
