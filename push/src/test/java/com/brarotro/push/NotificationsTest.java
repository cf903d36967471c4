/*
 * Tests receiving pushes against the test push server. A GCM RECEIVE carrying a messageID makes
 * the library fetch the message, show it through NotificationManager, broadcast
 * NOTIFICATION_RECEIVED and record delivery on the server. It also covers fetching held messages,
 * dropping expired ones, overridden handling and opened notifications. setUp resets static state
 * and registers, so each test has a device id to queue messages for.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  private PushNotificationManager manager;

  @Before
  public void setUp() throws Exception {
    reset();
    manager = registered();
  }

  /**
   * Queues a message for this device and returns the id the server gave it.
   */
  private String queue(String messageJson) {
    return server().queueMessage(manager.getDeviceId(), messageJson);
  }

  private static List<Notification> shown() {
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  private static PushNotification notificationIn(Intent broadcast) {
    return broadcast.getParcelableExtra("com.push.notification");
  }

  private String serverRecord(String field) throws Exception {
    // The field's JSON array as text, so tests compare exact ids and their order.
    return new JSONObject(server().device(manager.getDeviceId())).getJSONArray(field).toString();
  }

  /** The messages the server holds, text/plain and text/html only. */
  @Test
  public void getUnreceivedNotificationsReturnsHeldMessages() throws Exception {
    String plain = queue("{\"message\":\"one\"}");
    String html = queue("{\"message\":\"<b>two</b>\",\"mimeType\":\"text/html\"}");
    // Neither text/plain nor text/html, so it is left out of the result.
    queue("{\"message\":\"three\",\"mimeType\":\"image/png\"}");
    Heard heard = new Heard();

    manager.getUnreceivedNotifications(heard);

    assertEquals("success", heard.outcome());
    List<String> received = new ArrayList<String>();
    for (PushNotification notification : heard.notifications) {
      received.add(notification.getId() + ":" + notification.getMessage());
    }
    // Held messages come back in queue order, each with its server id.
    assertEquals(Arrays.asList(plain + ":one", html + ":<b>two</b>"), received);
  }

  /** The message is fetched, shown as a system notification and broadcast. */
  @Test
  public void pushIsShownAndBroadcast() throws Exception {
    String messageId = queue("{\"title\":\"Title\",\"message\":\"Hello\"}");

    // Only the id arrives with the push; title and message come from the server.
    gcm("RECEIVE", "messageID", messageId);

    assertEquals(1, shown().size());
    Notification notification = shown().get(0);
    assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    List<Intent> received = broadcasts("NOTIFICATION_RECEIVED");
    assertEquals(1, received.size());
    assertEquals(messageId, notificationIn(received.get(0)).getId());
    assertEquals("Hello", notificationIn(received.get(0)).getMessage());
    assertEquals("[\"" + messageId + "\"]", serverRecord("delivered"));
  }

  /** A message past its locationValidityTimeout is dropped; with overridden handling only the broadcast. */
  @Test
  public void expiredPushIsDroppedAndOverriddenPushIsOnlyBroadcast() throws Exception {
    long now = System.currentTimeMillis();
    String expired = queue("{\"message\":\"late\"}");
    // Timeout 60 s in the past: nothing shown, nothing broadcast.
    gcm("RECEIVE", "messageID", expired, "locationValidityTimeout", String.valueOf(now - 60000));
    assertTrue(shown().isEmpty());
    assertTrue(broadcasts("NOTIFICATION_RECEIVED").isEmpty());

    String valid = queue("{\"message\":\"in time\"}");
    gcm("RECEIVE", "messageID", valid, "locationValidityTimeout", String.valueOf(now + 60000));
    assertEquals(1, shown().size());

    // From here the library still broadcasts but posts no system notification, so the shown count
    // stays 1.
    manager.overrideDefaultMessageHandling(true);
    String own = queue("{\"message\":\"mine\"}");
    gcm("RECEIVE", "messageID", own);

    assertEquals(1, shown().size());
    List<Intent> received = broadcasts("NOTIFICATION_RECEIVED");
    assertEquals(2, received.size());
    assertEquals(own, notificationIn(received.get(1)).getId());
    // No system notification was posted for it, so its notification id is -1.
    assertEquals(-1, notificationIn(received.get(1)).getNotificationId());
    // The expired message is not in delivered; the valid and overridden ones are, in order.
    assertEquals("[\"" + valid + "\",\"" + own + "\"]", serverRecord("delivered"));
  }

  /** Opening the notification is broadcast and recorded; apps handling messages tell the server themselves. */
  @Test
  public void openedNotificationIsBroadcastAndRecorded() throws Exception {
    String messageId = queue("{\"message\":\"Hello\"}");
    gcm("RECEIVE", "messageID", messageId);

    // Plays a tap on the notification; runStartedServices runs what its intent starts.
    shown().get(0).contentIntent.send();
    runStartedServices();

    List<Intent> opened = broadcasts("NOTIFICATION_OPENED");
    assertEquals(1, opened.size());
    assertEquals(messageId, notificationIn(opened.get(0)).getId());
    assertEquals("[\"" + messageId + "\"]", serverRecord("opened"));

    String own = queue("{\"message\":\"mine\"}");
    Heard heard = new Heard();
    // When the app handles messages itself it reports the opening, and the server appends that id
    // after the first.
    manager.notifyNotificationOpened(own, heard);
    assertEquals("success", heard.outcome());
    assertEquals("[\"" + messageId + "\",\"" + own + "\"]", serverRecord("opened"));
  }
}
