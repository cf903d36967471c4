package com.brarotro.push.unity;

import com.brarotro.push.PushNotificationManager;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * The game's entry to {@link PushNotificationManager}, built on the Unity activity's application,
 * which outlives the activity. Results of the calls that take a listener reach the game through
 * {@link IBPushListenersImpl}; registration results through {@link IBPushReceiver}.
 */
public class IBPushNotificationManager {

    private static IBPushNotificationManager instance;

    private final PushNotificationManager pushNotificationManager;
    private String userId;
    private String pendingUserId;

    private IBPushNotificationManager() {
        pushNotificationManager = new PushNotificationManager(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static synchronized IBPushNotificationManager getInstance() {
        if (instance == null) {
            instance = new IBPushNotificationManager();
        }
        return instance;
    }

    public void initialize(String senderId, String applicationId, String applicationSecret) {
        pushNotificationManager.initialize(senderId, applicationId, applicationSecret);
    }

    public void register() {
        pushNotificationManager.register();
    }

    public void unregister() {
        pushNotificationManager.unregister();
    }

    /**
     * Saves the user ID on the server; it becomes this manager's user ID once the server saved it.
     */
    public void setUserId(String userId) {
        pendingUserId = userId;
        pushNotificationManager.saveNewUserId(userId, IBPushListenersImpl.getInstance());
    }

    /**
     * Called when the server has saved the user ID.
     */
    void setUserIdVolatile() {
        userId = pendingUserId;
    }

    public String getUserId() {
        return userId;
    }

    public void registerToChannels(String[] channels, boolean removeExistingChannels) {
        pushNotificationManager.registerToChannels(Arrays.asList(channels), removeExistingChannels, IBPushListenersImpl.getInstance());
    }

    public void getRegisteredChannels() {
        pushNotificationManager.getRegisteredChannels(IBPushListenersImpl.getInstance());
    }

    public void getUnreceivedNotifications() {
        pushNotificationManager.getUnreceivedNotifications(IBPushListenersImpl.getInstance());
    }

    public void notifyNotificationOpened(String pushId) {
        pushNotificationManager.notifyNotificationOpened(pushId, IBPushListenersImpl.getInstance());
    }
}
