package com.brarotro.push;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User related registration data: user ID, phone number, channels and additional information.
 * Passed to {@link PushNotificationManager#register(RegistrationData)} and returned by
 * {@link PushNotificationManager#getRegistrationData()}. Channels and additional information start
 * empty, so a returned object can be given back to register as it is.
 */
public class RegistrationData {

  private String userId;
  private String phoneNumber;
  private List<String> channels = new ArrayList<String>();
  private Map<String, Object> additionalInfo = new HashMap<String, Object>();

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public List<String> getChannels() {
    return channels;
  }

  public void setChannels(List<String> channels) {
    this.channels = channels;
  }

  public Map<String, Object> getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(Map<String, Object> additionalInfo) {
    this.additionalInfo = additionalInfo;
  }
}
