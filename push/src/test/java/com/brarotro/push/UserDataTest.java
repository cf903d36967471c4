/*
 * Tests how PushNotificationManager sends user data (phone number, user id, time zone offset,
 * channels, additional info) and reads it back. Each check compares the result with the device
 * record that the test server returns as JSON. setUp calls reset() before every test, the two
 * private device helpers fetch that record by the manager's device id, and outcomes runs six
 * listener-taking calls to collect what their listeners heard.
 */
package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

  @Before
  public void setUp() throws Exception {
    // reset() runs before every test, so each test starts from what PushTestSupport sets up and
    // not from what an earlier test left behind.
    reset();
  }

  /**
   * Parses the server's record afresh on each call, so every assertion sees what the server holds
   * at that moment, not a cached copy.
   */
  private static JSONObject device(PushNotificationManager manager) throws Exception {
    return new JSONObject(server().device(manager.getDeviceId()));
  }

  /** Phone number, user id and time zone reach the server; the listener hears it. */
  @Test
  public void userDataReachesServer() throws Exception {
    PushNotificationManager manager = registered();
    Heard phone = new Heard();
    Heard user = new Heard();

    manager.setPhoneNumber("123456789", phone);
    manager.saveNewUserId("user-2", user);

    assertEquals("success", phone.outcome());
    assertEquals("success", user.outcome());
    assertEquals("123456789", device(manager).getString("phoneNumber"));
    assertEquals("user-2", device(manager).getString("userId"));
    assertEquals("123456789", manager.getPhoneNumber());

    // A manual offset is sent on the next initialize; turning automatic update back on sends the device's.
    manager.setTimeZoneOffset(150);
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    await(() -> device(manager, "timeZoneOffset") == 150);
    assertEquals(150, device(manager, "timeZoneOffset"));

    // getOffset gives milliseconds for the current instant, daylight saving included, and dividing
    // by 60000 gives minutes; for example, UTC+2 gives 7200000 / 60000 = 120, the unit in which
    // the server record is compared.
    int deviceOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    manager.setTimeZoneAutomaticUpdateEnabled(true);
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    await(() -> device(manager, "timeZoneOffset") == deviceOffset);
    assertEquals(deviceOffset, device(manager, "timeZoneOffset"));
  }

  /**
   * A missing field becomes Integer.MIN_VALUE, which none of the awaited offsets equals, so the
   * comparison stays false instead of throwing. Checked exceptions are wrapped in an
   * AssertionError, so a failed read fails the test.
   */
  private static int device(PushNotificationManager manager, String field) {
    try {
      return device(manager).optInt(field, Integer.MIN_VALUE);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** register(RegistrationData) sends the data; getRegistrationData returns what was stored. */
  @Test
  public void registrationDataIsSentAndKept() throws Exception {
    // Uses a fresh, unregistered manager because register(data) is the call under test here.
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    RegistrationData data = new RegistrationData();
    data.setUserId("user-1");
    data.setPhoneNumber("123456789");
    data.setChannels(Arrays.asList("news", "sport"));
    data.setAdditionalInfo(Collections.<String, Object>singletonMap("level", 3));

    manager.register(data);
    // The record is read only after the started services have run and the GCM registration message
    // has delivered a registration id.
    runStartedServices();
    gcm("REGISTRATION", "registration_id", "gcm-registration-id");

    JSONObject device = device(manager);
    assertEquals("user-1", device.getString("userId"));
    assertEquals("123456789", device.getString("phoneNumber"));
    // Channels must keep the order in which they were given.
    assertEquals("[\"news\",\"sport\"]", device.getJSONArray("channels").toString());
    assertEquals(3, device.getJSONObject("additionalInfo").getInt("level"));
    RegistrationData stored = manager.getRegistrationData();
    assertEquals("user-1", stored.getUserId());
    assertEquals("123456789", stored.getPhoneNumber());
    assertEquals(Arrays.asList("news", "sport"), stored.getChannels());
  }

  /** A phone number has digits only, more than 8 of them, and no 00 prefix. */
  @Test
  public void phoneNumberRules() throws Exception {
    PushNotificationManager manager = registered();
    // Each number breaks one rule: "12345678" has only 8 digits, "12345678a" has a letter,
    // "+123456789" has a plus, and "001234567" starts with 00.
    for (String number : new String[] {"12345678", "12345678a", "+123456789", "001234567"}) {
      try {
        manager.setPhoneNumber(number, null);
        fail("accepted " + number);
      } catch (IllegalArgumentException expected) {
      }
    }
    // Every number was rejected, so nothing was stored, either locally or on the server.
    assertEquals("", manager.getPhoneNumber());
    assertEquals("", device(manager).optString("phoneNumber"));
  }

  /** What every listener hears when nothing can be sent, or the server refuses. */
  @Test
  public void listenersHearWhyRequestsFailed() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    // nCopies requires all six calls to report the same outcome. The expected value changes as the
    // manager moves from uninitialized, to initialized but unregistered, to registered but
    // offline, to a wrong application secret.
    assertEquals(Collections.nCopies(6, "512"), outcomes(manager));
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    assertEquals(Collections.nCopies(6, "4"), outcomes(manager));
    registered();
    online(false);
    assertEquals(Collections.nCopies(6, "1"), outcomes(manager));
    online(true);
    manager.initialize(SENDER_ID, APPLICATION_ID, "wrong-secret");
    assertEquals(Collections.nCopies(6, "12"), outcomes(manager));
  }

  /**
   * Gives each call its own listener in a fixed order, so position i of the returned list belongs
   * to the i-th call.
   */
  private static List<String> outcomes(PushNotificationManager manager) throws Exception {
    List<Heard> heard = new ArrayList<Heard>();
    for (int i = 0; i < 6; i++) {
      heard.add(new Heard());
    }
    manager.setPhoneNumber("123456789", heard.get(0));
    manager.saveNewUserId("user-2", heard.get(1));
    manager.registerToChannels(Arrays.asList("news"), false, heard.get(2));
    manager.getRegisteredChannels(heard.get(3));
    manager.getUnreceivedNotifications(heard.get(4));
    manager.notifyNotificationOpened("m1", heard.get(5));
    List<String> outcomes = new ArrayList<String>();
    for (Heard h : heard) {
      outcomes.add(h.outcome());
    }
    return outcomes;
  }
}
