/*
 * Turns each broadcast from the push library into one log line: the action without its common
 * prefix, then the carried notification's ID, title and message, and a reason code when present.
 */
package com.brarotro.push.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarotro.push.PushNotification;
import com.brarotro.push.lib.BrarotroNotificationHandlingUtil;

/**
 * The example app's receiver of the push library's broadcasts: it logs what arrives.
 */
public class ExampleReceiver extends BroadcastReceiver {

  static final String TAG = "ExampleReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    // getAction must not be null here, or replace throws.
    String line = intent.getAction().replace("com.brarotro.push.intent.", "");
    // Null when the intent has no notification extra; such broadcasts log only the action and any
    // reason.
    PushNotification notification = BrarotroNotificationHandlingUtil.fetchParcelledNotificationFromIntent(intent);
    if (notification != null) {
      line += " " + notification.getId() + ": " + notification.getTitle() + " - " + notification.getMessage();
    }
    if (intent.hasExtra("com.push.reason")) {
      line += " reason " + intent.getIntExtra("com.push.reason", -1);
    }
    Log.i(TAG, line);
  }
}
