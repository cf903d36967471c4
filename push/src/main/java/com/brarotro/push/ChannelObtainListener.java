package com.brarotro.push;

/**
 * Callback of {@link PushNotificationManager#getRegisteredChannels(ChannelObtainListener)}.
 */
public interface ChannelObtainListener {

  /**
   * @param channels names of the channels the user is registered to.
   */
  void onChannelsObtained(String[] channels);

  /**
   * @param reason one of the {@link PushNotificationManager} error codes.
   */
  void onChannelObtainFailed(int reason);
}
