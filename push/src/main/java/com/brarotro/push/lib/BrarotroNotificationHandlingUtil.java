package com.brarotro.push.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brarotro.push.PushNotification;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns messages from the Brarotro Push service into {@link PushNotification}s, shows them and
 * tells the application about them.
 */
public class BrarotroNotificationHandlingUtil {

	private static final String EXTRA_NOTIFICATION = "com.push.notification";

	public static PushNotification fetchNotificationFromJson(String pushId, int id, JSONObject json) {
		return new PushNotification(pushId, id, json);
	}

	public static PushNotification fetchParcelledNotificationFromIntent(Intent intent) {
		return intent.getParcelableExtra(EXTRA_NOTIFICATION);
	}

	/**
	 * Handles a message fetched from the service: shows it as a system notification, unless the
	 * developer handles messages, and broadcasts NOTIFICATION_RECEIVED with it.
	 */
	public static void handleBrarotroMessage(Context context, String messageId, String message) {
		JSONObject messageJson;
		try {
			messageJson = new JSONObject(message);
		} catch (JSONException e) {
			Util.LogError("Failed to parse received JSON message. Ignoring received notification...");
			return;
		}

		boolean shown = !new Prefs(context).isDefaultMessageHandlingOverriden();
		PushNotification notification = fetchNotificationFromJson(messageId, shown ? messageId.hashCode() : -1, messageJson);

		if (shown) {
			showNotification(context, notification);
		}
		sendNotificationBroadcast(context, Consts.RECEIVER_NOTIFICATION_RECEIVED_ACTION, notification);
	}

	/**
	 * Tells the application that the user opened the notification the intent carries.
	 */
	public static void sendNotificationOpenedBroadcast(Context context, Intent intent) {
		sendNotificationBroadcast(context, Consts.RECEIVER_NOTIFICATION_OPENED_ACTION, fetchParcelledNotificationFromIntent(intent));
	}

	private static void sendNotificationBroadcast(Context context, String action, Parcelable notification) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.putExtra(EXTRA_NOTIFICATION, notification);
		broadcastIntent.addCategory(context.getPackageName());
		context.sendBroadcast(broadcastIntent, context.getPackageName() + Consts.GCM_PERMISSION_C2D_MESSAGE);
	}

	/**
	 * Opening the notification sends InternalReceiver an action that starts with
	 * NOTIFICATION_OPENED and ends with the notification ID, so each notification keeps its own
	 * PendingIntent.
	 */
	private static void showNotification(Context context, PushNotification notification) {
		Intent openedIntent = new Intent(Consts.NOTIFICATION_OPENED_ACTION + notification.getNotificationId());
		openedIntent.setClass(context, InternalReceiver.class);
		openedIntent.putExtra(EXTRA_NOTIFICATION, notification);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, notification.getNotificationId(), openedIntent, 0);

		int icon = context.getApplicationInfo().icon;
		String title = TextUtils.isEmpty(notification.getTitle()) ? Util.getAppName(context) : notification.getTitle();

		int defaults = 0;
		if (notification.getSound()) defaults |= Notification.DEFAULT_SOUND;
		if (notification.getVibrate()) defaults |= Notification.DEFAULT_VIBRATE;
		if (notification.getLight()) defaults |= Notification.DEFAULT_LIGHTS;

		Notification systemNotification = new Notification.Builder(context)
				.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
				.setContentTitle(title)
				.setContentText(notification.getMessage())
				.setTicker(notification.getMessage())
				.setDefaults(defaults)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notification.getNotificationId(), systemNotification);
	}
}
