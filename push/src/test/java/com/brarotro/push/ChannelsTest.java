package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** Channels are added to, or replace, the device's channels on the server. */
  @Test
  public void registerToChannelsAndGetThemBack() throws Exception {
    PushNotificationManager manager = registered();

    register(manager, false, "news", "sport");
    register(manager, false, "weather", "news");
    assertEquals("[\"news\",\"sport\",\"weather\"]", channelsOnServer(manager));
    Heard obtained = new Heard();
    manager.getRegisteredChannels(obtained);
    assertEquals("success", obtained.outcome());
    assertEquals(Arrays.asList("news", "sport", "weather"), Arrays.asList(obtained.channels));

    register(manager, true, "music");
    assertEquals("[\"music\"]", channelsOnServer(manager));
  }

  private static void register(PushNotificationManager manager, boolean removeExisting, String... channels) throws Exception {
    Heard heard = new Heard();
    manager.registerToChannels(Arrays.asList(channels), removeExisting, heard);
    assertEquals("success", heard.outcome());
  }

  private static String channelsOnServer(PushNotificationManager manager) throws Exception {
    return new JSONObject(server().device(manager.getDeviceId())).getJSONArray("channels").toString();
  }
}
