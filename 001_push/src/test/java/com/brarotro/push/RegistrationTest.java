package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  @Test
  public void registerReachesServerAndBroadcastsRegistered() throws Exception {
    PushNotificationManager manager = registered();

    assertTrue(manager.isRegistered());
    assertEquals(1, broadcasts("REGISTERED_FOR_NOTIFICATIONS").size());
    JSONObject device = new JSONObject(server().device(manager.getDeviceId()));
    assertEquals("gcm-registration-id", device.getString("phoneRegistrationId"));
  }
}
