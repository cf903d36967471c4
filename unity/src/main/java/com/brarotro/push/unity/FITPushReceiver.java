package com.brarotro.push.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotro.push.PushNotification;
import com.brarotro.push.lib.BrarotroNotificationHandlingUtil;
import com.brarotro.push.lib.util.Consts;

import java.util.Set;

/**
 * Turns push SDK broadcasts into callbacks by action name. Subclasses must implement the abstract
 * ones. onRegistrationRefreshed and onNotificationOpened do nothing unless overridden.
 */
public abstract class FITPushReceiver extends BroadcastReceiver {

    private Intent appIntent;

    @Override
    public final void onReceive(Context activityContext, Intent intent) {
        // Kept so that getIntent and getApplicationPackage can read it from inside a callback. It
        // is replaced on every broadcast.
        this.appIntent = intent;

        final String currentAction = intent.getAction();

        // An action matching none of the branches below is ignored, and no callback runs.
        if (Consts.RECEIVER_REGISTERED_ACTION.equals(currentAction)) {
            onRegistered(activityContext);
        }

        else if (Consts.RECEIVER_REGISTRATION_REFRESHED_ACTION.equals(currentAction)) {
            onRegistrationRefreshed(activityContext);
        }

        else if (Consts.RECEIVER_NOTIFICATION_RECEIVED_ACTION.equals(currentAction)) {
            // Received and opened broadcasts carry the notification as a parcelled extra.
            PushNotification notification = BrarotroNotificationHandlingUtil.fetchParcelledNotificationFromIntent(intent);
            onNotificationReceived(notification, activityContext);
        }

        else if (Consts.RECEIVER_NOTIFICATION_OPENED_ACTION.equals(currentAction)) {
            PushNotification notification = BrarotroNotificationHandlingUtil.fetchParcelledNotificationFromIntent(intent);
            onNotificationOpened(notification, activityContext);
        }

        else if (Consts.RECEIVER_UNREGISTERED_ACTION.equals(currentAction)) {
            onUnregistered(activityContext);
        }

        else if (Consts.RECEIVER_ERROR_ACTION.equals(currentAction)) {
            // When the intent has no "com.push.reason" extra, onError gets -1.
            int reason = intent.getIntExtra(Consts.EXTRA_REASON, -1);
            onError(reason, activityContext);
        }
    }

    protected Intent getIntent() {
        return this.appIntent;
    }

    /**
     * Returns the first category of the received intent, which carries the application package.
     */
    protected String getApplicationPackage()
    {
        Set<String> categories;
        String packageName = null;

        categories = appIntent.getCategories();
        // Takes whichever category the set yields first and stops there.
        for ( String category : categories)
        {
            packageName = category;
            break;
        }

        return packageName;
    }

    /**
     * Invoked when the device has been registered for push notifications.
     *
     * @param context Android context
     */
    public abstract void onRegistered(Context context);

    /**
     * Invoked instead of onRegistered when the registration has been refreshed.
     *
     * @param context Android context
     */
    protected void onRegistrationRefreshed(Context context) {
    }

    /**
     * Invoked when a push notification is delivered to the application.
     *
     * @param notification PushNotification object containing platform independent message and custom parameters.
     * @param context Android context
     */
    public abstract void onNotificationReceived(PushNotification notification, Context context);

    /**
     * Invoked when a push notification is tapped in system notification bar.
     *
     * @param notification PushNotification object containing platform independent message and custom parameters.
     * @param context Android context
     */
    protected void onNotificationOpened(PushNotification notification, Context context) {
    }

    /**
     * Invoked when the device has been unregistered from push notifications.
     *
     * @param context Android context
     */
    public abstract void onUnregistered(Context context);

    /**
     * Invoked when an error intent is received.
     *
     * @param errorId id of the error, or -1 if the intent carries none
     * @param context Android context
     */
    public abstract void onError(int errorId, Context context);
}
