/*
 * Turns library results into the strings the game receives. An error code becomes decimal text
 * sent to IBError, a notification becomes a JSON object keyed by the Consts names, and a list
 * becomes a JSON array of those objects.
 */
package com.brarotro.push.unity;

import com.brarotro.push.PushNotification;
import com.brarotro.push.lib.util.Consts;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that pass errors and notifications to the Unity object "BrarotroPushNotifications".
 */
public class IBPushUtil {

    /**
     * Sends one of the PushNotificationManager error codes to the game.
     */
    public static void passErrorCode(int errorCode) {
        // The code is sent as decimal text, so error 4 reaches the game as the message "4".
        UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBError", String.valueOf(errorCode));
    }

    /**
     * Keeps the list's order, and an empty list gives "[]"; the result is returned as text rather
     * than sent to the game.
     */
    public static String convertNotificationListToJSON(List<PushNotification> notifications) {
        JSONArray notificationsJson = new JSONArray();
        for (PushNotification notification : notifications) {
            notificationsJson.put(convertNotificationToJSON(notification));
        }
        return notificationsJson.toString();
    }

    /**
     * The notification's fields under the keys the push service uses for them.
     */
    public static JSONObject convertNotificationToJSON(PushNotification notification) {
        // The game parses these keys (the test reads "messageID" and "title" back), so renaming a
        // Consts value changes what the game must look up.
        JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so any field a notification lacks
            // is left out of the object rather than written as null.
            json.put(Consts.PUSH_MESSAGE_ID, notification.getId());
            json.put(Consts.PUSH_NOTIFICATION_ID, notification.getNotificationId());
            json.put(Consts.PUSH_TYPE, notification.getType());
            json.put(Consts.PUSH_MIME_TYPE, notification.getMimeType());
            json.put(Consts.PUSH_MESSAGE, notification.getMessage());
            json.put(Consts.PUSH_TITLE, notification.getTitle());
            json.put(Consts.PUSH_URL, notification.getUrl());
            json.put(Consts.PUSH_JSON_DATA, notification.getData());
            json.put(Consts.PUSH_SOUND, notification.getSound());
            json.put(Consts.PUSH_VIBRATE, notification.getVibrate());
            json.put(Consts.PUSH_LIGHT, notification.getLight());
            json.put(Consts.PUSH_ADD_INFO, notification.getAdditionalInfo());
            json.put(Consts.PUSH_LOCATION_VALIDITY, notification.getLocationValidityTimeout());
            json.put(Consts.PUSH_MEDIA, notification.getMediaData());
        } catch (JSONException e) {
            // only thrown for non-finite numbers, which a notification doesn't hold
        }
        // Returned as filled so far, because put is not expected to throw for these values.
        return json;
    }
}
