/*
 * Forwards each library broadcast to the game object through UnityPlayer.UnitySendMessage, one
 * game method per callback. Registration and unregistration events carry an empty message,
 * notification events carry the notification as JSON from IBPushUtil, and errors go through
 * IBPushUtil.passErrorCode.
 */
package com.brarotro.push.unity;

import android.content.Context;

import com.brarotro.push.PushNotification;
import com.unity3d.player.UnityPlayer;

/**
 * Passes the library's broadcasts to the Unity object "BrarotroPushNotifications".
 */
public class IBPushReceiver extends FITPushReceiver {

    /**
     * Must match the object name in the Unity scene; IBPushUtil.passErrorCode repeats this string,
     * so a rename has to change both.
     */
    private static final String GAME_OBJECT = "BrarotroPushNotifications";

    @Override
    public void onRegistered(Context context) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "IBRegistered", "");
    }

    @Override
    protected void onRegistrationRefreshed(Context context) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "IBRegistrationRefreshed", "");
    }

    @Override
    public void onNotificationReceived(PushNotification notification, Context context) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "IBNotificationReceived", IBPushUtil.convertNotificationToJSON(notification).toString());
    }

    @Override
    protected void onNotificationOpened(PushNotification notification, Context context) {
        // Uses the same conversion as onNotificationReceived, so the game gets an identical JSON
        // string for a notification when it arrives and when it is opened.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "IBNotificationOpened", IBPushUtil.convertNotificationToJSON(notification).toString());
    }

    @Override
    public void onUnregistered(Context context) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "IBUnregistered", "");
    }

    @Override
    public void onError(int errorId, Context context) {
        // Sends errors through the shared helper so that broadcast errors and failed manager calls
        // both reach the game as IBError.
        IBPushUtil.passErrorCode(errorId);
    }
}
