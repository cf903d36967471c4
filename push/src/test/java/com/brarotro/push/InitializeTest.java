package com.brarotro.push;

import static com.brarotro.push.PushTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.brarotro.push.lib.BrarotroPushService;
import com.brarotro.push.lib.InternalReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

  @Before
  public void setUp() throws Exception {
    reset();
  }

  @Test
  public void initializeStoresCredentialsDeviceIdAndPackageName() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    assertFalse(manager.isLibraryInitialized());

    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);

    PushNotificationManager later = new PushNotificationManager(app());
    assertTrue(later.isLibraryInitialized());
    assertEquals(SENDER_ID, later.getSenderId());
    assertEquals(APPLICATION_ID, later.getApplicationId());
    assertEquals(APPLICATION_SECRET, later.getApplicationSecret());
    assertFalse(later.getDeviceId().isEmpty());
    assertEquals(app().getPackageName(),
        app().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).getString("packageName", null));
  }

  /** Empty values throw and keep what was stored; the device id is made only once. */
  @Test
  public void initializeRejectsEmptyValuesAndKeepsDeviceId() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    String deviceId = manager.getDeviceId();
    String[][] rejected = {{null, "a", "s"}, {"1", "", "s"}, {"1", "a", ""}};
    for (String[] values : rejected) {
      try {
        manager.initialize(values[0], values[1], values[2]);
        fail("accepted " + String.join(",", String.valueOf(values[0]), values[1], values[2]));
      } catch (IllegalArgumentException expected) {
      }
    }
    assertEquals(APPLICATION_SECRET, manager.getApplicationSecret());

    manager.initialize("999", "other-app", "other-secret");

    assertEquals("other-secret", manager.getApplicationSecret());
    assertEquals(deviceId, manager.getDeviceId());
  }

  /** checkManifest passes with the module's manifest and names a missing component. */
  @Test
  public void checkManifestNamesWhatIsMissing() throws Exception {
    PushNotificationManager manager = new PushNotificationManager(app());
    manager.checkManifest();

    shadowOf(app().getPackageManager()).removeReceiver(new ComponentName(app(), InternalReceiver.class));
    assertMissing(manager, InternalReceiver.class.getName());
    shadowOf(app().getPackageManager()).removeService(new ComponentName(app(), BrarotroPushService.class));
    assertMissing(manager, BrarotroPushService.class.getName());

    // In debug mode every call checks the manifest first.
    manager.setDebugModeEnabled(true);
    try {
      manager.register();
      fail("register ran without " + BrarotroPushService.class.getName());
    } catch (PushConfigurationException expected) {
    }
  }

  private static void assertMissing(PushNotificationManager manager, String component) {
    try {
      manager.checkManifest();
      fail("checkManifest passed without " + component);
    } catch (PushConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(component));
    }
  }
}
