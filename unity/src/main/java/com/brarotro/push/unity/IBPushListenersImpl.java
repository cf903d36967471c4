/*
 * Adapts SDK callbacks to Unity: each listener method either formats its result as text and sends
 * it with UnitySendMessage to the "BrarotroPushNotifications" object, or hands the failure code
 * on. The only state is one lazily created shared instance, so the same object can be registered
 * as every listener. Channel arrays are turned into JSON-style array text here, while notification
 * lists are converted by IBPushUtil before sending.
 */
package com.brarotro.push.unity;

import android.util.Log;

import com.brarotro.push.ChannelObtainListener;
import com.brarotro.push.ChannelRegistrationListener;
import com.brarotro.push.NotificationOpenedListener;
import com.brarotro.push.PushNotification;
import com.brarotro.push.UnreceivedNotificationsListener;
import com.brarotro.push.UserDataListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * One object serves every SDK listener interface. Each result goes to the Unity object
 * "BrarotroPushNotifications" under a method name ending in _SUCCESS. Every failure code goes
 * through IBPushUtil.passErrorCode.
 */
public class IBPushListenersImpl implements UserDataListener, ChannelObtainListener, ChannelRegistrationListener, NotificationOpenedListener, UnreceivedNotificationsListener {

    private static final String TAG = "Brarotro Push Listeners";
    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static IBPushListenersImpl instance;

    public static IBPushListenersImpl getInstance() {
        if (instance == null) {
            instance = new IBPushListenersImpl();
        }
        return instance;
    }

    // UserDataListener, ChannelObtainListener & ChannelRegistrationListener

    @Override
    public void onChannelsObtained(String[] channels) {
        // Null and zero-length arrays both fall to the else branch, so Unity receives an empty
        // string rather than "[]".
        if (channels != null && channels.length > 0) {
            StringBuilder channelsString = new StringBuilder();
            channelsString.append('[');
            channelsString.append('"');
            // Each channel is followed by a closing quote, and all but the last also by a comma
            // and the next opening quote; for channels a and b the text grows as [", ["a", ["a","
            // then ["a","b" and finally ["a","b"] after the closing bracket.
            for (int i = 0; i < channels.length; i++) {
                channelsString.append(channels[i]);
                channelsString.append('"');
                if (i < channels.length - 1) {
                    channelsString.append(',').append('"');
                }
            }
            channelsString.append(']');
            UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBGetChannels_SUCCESS", channelsString.toString());
        } else {
            UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBGetChannels_SUCCESS", "");
        }
    }

    @Override
    public void onChannelObtainFailed(int errorCode) {
        IBPushUtil.passErrorCode(errorCode);
    }

    @Override
    public void onUserDataSaved() {
        // The manager is updated first, so its setUserIdVolatile call has already run when Unity
        // is sent IBSetUserId_SUCCESS.
        IBPushNotificationManager.getInstance().setUserIdVolatile();
        UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBSetUserId_SUCCESS", "");
    }

    @Override
    public void onUserDataSavingFailed(int errorCode) {
        IBPushUtil.passErrorCode(errorCode);
    }

    @Override
    public void onChannelsRegistered() {
        // Success callbacks that carry no data send an empty string as the message argument.
        UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBSetChannels_SUCCESS", "");
    }

    @Override
    public void onChannelRegistrationFailed(int errorCode) {
        IBPushUtil.passErrorCode(errorCode);
    }

    // UnreceivedNotificationsListener

    @Override
    public void onUnreceivedNotificationsObtained(List<PushNotification> notifications) {
        // The same JSON text is logged between underscore markers and then sent unchanged to
        // Unity.
        String notificationsJSONArray = IBPushUtil.convertNotificationListToJSON(notifications);
        Log.d(TAG, "____" + notificationsJSONArray + "____");
        UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBGetUnreceivedNotifications_SUCCESS", notificationsJSONArray);
    }

    @Override
    public void onUnreceivedNotificationsObtainFailed(int errorCode) {
        IBPushUtil.passErrorCode(errorCode);
    }

    // NotificationOpenedListener

    @Override
    public void onNotifyNotificationOpenedSuccess() {
        UnityPlayer.UnitySendMessage("BrarotroPushNotifications", "IBNotifyNotificationOpened_SUCCESS", "");
    }

    @Override
    public void onNotifyNotificationOpenedFailed(int errorCode) {
        IBPushUtil.passErrorCode(errorCode);
    }


}
