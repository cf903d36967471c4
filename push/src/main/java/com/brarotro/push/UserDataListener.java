package com.brarotro.push;

/**
 * Callback of the {@link PushNotificationManager} methods that save user data (phone number, user ID) on the server.
 */
public interface UserDataListener {

  void onUserDataSaved();

  /**
   * @param reason one of the {@link PushNotificationManager} error codes.
   */
  void onUserDataSavingFailed(int reason);
}
