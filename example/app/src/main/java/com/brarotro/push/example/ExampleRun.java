package com.brarotro.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.brarotro.push.server.PushServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.json.JSONObject;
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
 * Runs the example app under Robolectric against the push server's replacement on 127.0.0.1, and
 * plays the parts no host plays here: GCM (its REGISTRATION reply and a RECEIVE) and Android
 * running the services that were started. Prints what the app's receiver got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

  private static PushServer server;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(ExampleRun.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // The push server's replacement, and the setting that points the library at it
    server = PushServer.start(0, ExampleActivity.APPLICATION_ID, ExampleActivity.APPLICATION_SECRET);
    System.setProperty("brarotro.push.url", server.url());
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(ExampleActivity.class).setup();
    runStartedServices();

    // GCM answers the registration with a registration ID
    Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName());
    app.sendBroadcast(registration.putExtra("registration_id", "example-gcm-registration-id"));
    runStartedServices();

    // A sender queues a message on the push server, and GCM delivers its ID
    String deviceId = app.getSharedPreferences("PREFS_PRIVATE", 0).getString("deviceId", "");
    String messageId = sendMessage(new JSONObject().put("deviceId", deviceId)
        .put("title", "Example").put("message", "Hello from the push server"));
    Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
    app.sendBroadcast(receive.putExtra("messageID", messageId));
    runStartedServices();

    System.out.println("Device " + deviceId + " on the push server: " + server.device(deviceId));
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleReceiver.TAG)) {
      System.out.println("The app received: " + item.msg);
    }
    server.stop();
  }

  /** Delivers pending broadcasts and runs each service the app started, as Android would. */
  private static void runStartedServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      if (intent.getComponent() != null) {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        onHandleIntent.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
      }
    }
  }

  /** The sender's side: queues a message for a device on the push server. */
  private static String sendMessage(JSONObject message) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/2/sender/message").openConnection();
    String credentials = ExampleActivity.APPLICATION_ID + ":" + ExampleActivity.APPLICATION_SECRET;
    connection.setRequestProperty("Push-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(message.toString().getBytes(StandardCharsets.UTF_8));
    }
    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
      return new JSONObject(in.useDelimiter("\\A").next()).getString("messageID");
    }
  }
}
