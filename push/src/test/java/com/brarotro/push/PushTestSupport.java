package com.brarotro.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brarotro.push.lib.BrarotroPushService;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Util;
import com.brarotro.push.server.PushServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the push server's replacement, Android running started services, GCM's
 * replies, and waiting for the library's background requests.
 */
public final class PushTestSupport {

  public static final String SENDER_ID = "123456789012";
  public static final String APPLICATION_ID = "test-app";
  public static final String APPLICATION_SECRET = "test-secret";

  private static PushServer server;

  /** The intents the library sent to GCM (REGISTER, UNREGISTER), as runStartedServices saw them. */
  public static final List<Intent> sentToGcm = new ArrayList<Intent>();

  private PushTestSupport() {
  }

  /**
   * The push server's replacement, started once per Robolectric sandbox, before the library reads
   * its URL setting.
   */
  public static synchronized PushServer server() {
    if (server == null) {
      server = PushServer.start(0, APPLICATION_ID, APPLICATION_SECRET);
      System.setProperty("brarotro.push.url", server.url());
    }
    return server;
  }

  /**
   * Starts the server before the library reads its URL, and resets the library's static state that
   * outlives a test in the sandbox: the GCM operation and retry count, LocationManagerUtil's
   * singleton (it keeps the first test's context), debug mode, checkManifest.
   */
  public static void reset() throws Exception {
    server();
    setStatic(BrarotroPushService.class, "registrationOperation", "");
    setStatic(BrarotroPushService.class, "retryCount", 0);
    setStatic(LocationManagerUtil.class, "locUtil", null);
    Util.setDebugModeEnabled(false);
    PushNotificationManager.checkManifest = true;
    sentToGcm.clear();
  }

  public static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Delivers pending broadcasts and runs each IntentService the code started, as Android would. */
  public static void runStartedServices() throws Exception {
    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    idle();
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
      if (intent.getComponent() != null) {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(service)) {
          onHandleIntent.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
        }
      } else {
        sentToGcm.add(intent);
      }
    }
  }

  /** Plays GCM: sends the app a GCM broadcast with the given extras, then runs what it started. */
  public static void gcm(String action, String... extras) throws Exception {
    Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app().getPackageName());
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    app().sendBroadcast(intent);
    runStartedServices();
  }

  /** Initializes the library and registers the device on GCM and on the push server. */
  public static PushNotificationManager registered() throws Exception {
    server();
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    manager.register();
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-registration-id");
    return manager;
  }

  /** Runs the main looper until the condition holds, for requests the library sends in the background. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /** The broadcasts the library sent with the action com.brarotro.push.intent.{action}. */
  public static List<Intent> broadcasts(String action) {
    idle();
    List<Intent> sent = new ArrayList<Intent>();
    for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
      if (("com.brarotro.push.intent." + action).equals(intent.getAction())) {
        sent.add(intent);
      }
    }
    return sent;
  }

  /** The reasons of the ERROR broadcasts the library sent, in order. */
  public static List<Integer> errors() {
    List<Integer> reasons = new ArrayList<Integer>();
    for (Intent intent : broadcasts("ERROR")) {
      reasons.add(intent.getIntExtra("com.push.reason", -1));
    }
    return reasons;
  }

  /** Takes the device off the network, or puts it back on. */
  public static void online(boolean online) {
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        : null);
  }

  /** Hears what any of the library's listeners reports. */
  public static class Heard implements UserDataListener, ChannelRegistrationListener, ChannelObtainListener,
      UnreceivedNotificationsListener, NotificationOpenedListener {
    public boolean success;
    public Integer failure;
    public String[] channels;
    public List<PushNotification> notifications;

    public boolean done() {
      return success || failure != null;
    }

    /** Waits for the outcome: "success" or the failure code. */
    public String outcome() throws InterruptedException {
      await(this::done);
      return success ? "success" : String.valueOf(failure);
    }

    @Override public void onUserDataSaved() { success = true; }
    @Override public void onUserDataSavingFailed(int reason) { failure = reason; }
    @Override public void onChannelsRegistered() { success = true; }
    @Override public void onChannelRegistrationFailed(int reason) { failure = reason; }
    @Override public void onChannelsObtained(String[] obtained) { channels = obtained; success = true; }
    @Override public void onChannelObtainFailed(int reason) { failure = reason; }
    @Override public void onUnreceivedNotificationsObtained(List<PushNotification> obtained) { notifications = obtained; success = true; }
    @Override public void onUnreceivedNotificationsObtainFailed(int reason) { failure = reason; }
    @Override public void onNotifyNotificationOpenedSuccess() { success = true; }
    @Override public void onNotifyNotificationOpenedFailed(int reason) { failure = reason; }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
