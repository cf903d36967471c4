package com.brarotro.push;

/**
 * Callback of {@link PushNotificationManager#notifyNotificationOpened(String, NotificationOpenedListener)}.
 */
public interface NotificationOpenedListener {

  void onNotifyNotificationOpenedSuccess();

  /**
   * @param reason one of the {@link PushNotificationManager} error codes.
   */
  void onNotifyNotificationOpenedFailed(int reason);
}
