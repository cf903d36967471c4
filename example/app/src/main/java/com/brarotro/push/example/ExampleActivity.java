/*
 * Hands the push manager the sender and application credentials below when the screen is created,
 * then asks it to register.
 */
package com.brarotro.push.example;

import android.app.Activity;
import android.os.Bundle;

import com.brarotro.push.PushNotificationManager;

/**
 * The example app's only screen: it initializes the push library and registers the device.
 */
public class ExampleActivity extends Activity {

  static final String SENDER_ID = "123456789012";
  static final String APPLICATION_ID = "example-app";
  static final String APPLICATION_SECRET = "example-secret";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PushNotificationManager pushManager = new PushNotificationManager(this);
    pushManager.initialize(SENDER_ID, APPLICATION_ID, APPLICATION_SECRET);
    // Registration is requested only while isRegistered reports false, so recreating the activity
    // doesn't request it again.
    if (!pushManager.isRegistered()) {
      pushManager.register();
    }
  }
}
