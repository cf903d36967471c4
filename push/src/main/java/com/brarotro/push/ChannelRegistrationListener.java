package com.brarotro.push;

/**
 * Callback of {@link PushNotificationManager#registerToChannels(java.util.List, boolean, ChannelRegistrationListener)}.
 */
public interface ChannelRegistrationListener {

  void onChannelsRegistered();

  /**
   * @param reason one of the {@link PushNotificationManager} error codes.
   */
  void onChannelRegistrationFailed(int reason);
}
