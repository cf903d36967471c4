package com.brarotro.push;

import java.util.List;

/**
 * Callback of {@link PushNotificationManager#getUnreceivedNotifications(UnreceivedNotificationsListener)}.
 */
public interface UnreceivedNotificationsListener {

  /**
   * @param notifications the messages the server held for this device.
   */
  void onUnreceivedNotificationsObtained(List<PushNotification> notifications);

  /**
   * @param reason one of the {@link PushNotificationManager} error codes.
   */
  void onUnreceivedNotificationsObtainFailed(int reason);
}
