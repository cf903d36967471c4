package com.brarotro.push.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotro.push.lib.util.Consts;

/**
 * Receives GCM's REGISTRATION and RECEIVE intents and the library's own GCM retry alarm, and hands
 * them to {@link BrarotroPushService}. Declare it in AndroidManifest.xml with the permission
 * com.google.android.c2dm.permission.SEND.
 * <p>
 * The application hears the outcome as broadcasts with its package as category:
 * com.brarotro.push.intent.REGISTERED_FOR_NOTIFICATIONS, REGISTRATION_REFRESHED,
 * UNREGISTERED_FROM_NOTIFICATIONS, NOTIFICATION_RECEIVED, NOTIFICATION_OPENED and ERROR (with the
 * reason in the extra "com.push.reason").
 * </p>
 */
public class BrarotroPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Consts.GCM_REGISTRATION_ACTION.equals(action) || Consts.GCM_NOTIFICATION_RECEIVED.equals(action)
				|| Consts.GCM_RETRY_ACTION.equals(action)) {
			BrarotroPushService.runIntentInService(context, intent);
		}
	}
}
