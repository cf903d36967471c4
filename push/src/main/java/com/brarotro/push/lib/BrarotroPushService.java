/*
 * Runs the library's push work on one background worker: GCM registration and unregistration,
 * registering the device with the Brarotro Push server, handling incoming push and live geo
 * messages, and reporting opened notifications. Callers enqueue intents through
 * runIntentInService, which takes a shared wake lock; onHandleIntent dispatches on the intent
 * action and releases that lock when it finishes. Registration is two-step and asynchronous: a GCM
 * request is sent, and GCM's answer comes back later as a separate REGISTRATION intent, which then
 * triggers the server call. The static registrationOperation and retryCount carry state between
 * those separate intents, so the order in which intents arrive decides which branch runs. Outcomes
 * reach the host app as custom broadcasts, and server calls go through SendPostMessage, where
 * OPERATION_COMPLETED means success.
 */
package com.brarotro.push.lib;

import static com.brarotro.push.lib.util.Util.LogDebug;
import static com.brarotro.push.lib.util.Util.LogError;
import static com.brarotro.push.lib.util.Util.LogVerbose;
import static com.brarotro.push.lib.util.Util.LogWarn;
import static com.brarotro.push.lib.util.Util.sendCustomBroadcast;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brarotro.push.PushNotificationManager;
import com.brarotro.push.lib.livegeo.LiveGeoIntentService;
import com.brarotro.push.lib.model.NotificationOpenedModel;
import com.brarotro.push.lib.model.RegistrationModel;
import com.brarotro.push.lib.model.UnregistrationModel;
import com.brarotro.push.lib.model.UserDataModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LiveGeoUtil;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so the
 * static state below is read and written from that thread in queue order.
 */
public class BrarotroPushService extends IntentService {

	/**
	 * Actions for the GCM side: REGISTRATION is GCM's asynchronous reply, REGISTER and UNREGISTER
	 * are requests sent to GCM, and RETRY comes back from this class's own alarm.
	 */
	private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String GCM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String GCM_RETRY = "com.example.gcm.intent.RETRY";

	/**
	 * Actions that the library sends to start or refresh a registration, or to unregister.
	 */
	private static final String BRAROTRO_REGISTER = "com.push.REGISTER";
	private static final String BRAROTRO_REFRESH_REGISTRATION = "com.push.REFRESH_REGISTRATION";
	private static final String BRAROTRO_UNREGISTER = "com.push.UNREGISTER";

	private static final String GCM_NOTIFICATION_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	private static final String NOTIFICATION_OPENED = "com.push.NOTIFICATION_OPENED";

	/**
	 * Holds the last register, refresh or unregister action. Later GCM_RETRY and GCM_REGISTRATION
	 * intents read it to decide what to do. It starts as the empty string, so a retry that arrives
	 * before any operation matches neither branch.
	 */
	private static String registrationOperation = "";
	
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Counts the GCM requests sent since the last reset. registerToGcm and unregisterFromGcm
	 * increment it after sending, and onGcmError compares it with MAX_RETRY_COUNT.
	 */
	private static int retryCount = 0;
	/**
	 * A random value fixed when the class loads. It is attached to every retry alarm intent as the
	 * "token" extra.
	 */
	private static final String TOKEN = Long.toBinaryString(new Random().nextLong());
	
	/**
	 * Monitor that guards sWakeLock for both acquire and release.
	 */
	private static final Object LOCK = BrarotroPushService.class;
	private static WakeLock sWakeLock;
	
	/**
	 * Recreated for every handled intent, so each intent reads the current stored preferences.
	 */
	private Prefs prefs;

	public BrarotroPushService() {
		super("BrarotroPushService");
	}
	
	/**
	 * The lock is acquired before startService, so the device stays awake until onHandleIntent
	 * runs and releases it. The intent is retargeted to this class whatever component it named
	 * before.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		acquireLock(context);
		intent.setClassName(context, BrarotroPushService.class.getName());
		context.startService(intent);
	}
	
	/**
	 * One shared, reference-counted wake lock: each intent acquires it once and its onHandleIntent
	 * releases it once, so it stays held while more intents are queued.
	 */
	private static void acquireLock(Context context) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager)
                        context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        Consts.WAKE_LOCK_PUSH_INTENT_SERVICE);
            } 
            sWakeLock.acquire();
            LogVerbose("Aquiring wakelock");
        }
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();

			// Every handler below reads prefs, so it must be set before dispatching.
			prefs = new Prefs(getApplicationContext());
			
			// Both actions reset the retry budget and store which one started the operation.
			// onGcmRegistered uses that later to choose between a full registration and a refresh.
			if (BRAROTRO_REGISTER.equals(action) || BRAROTRO_REFRESH_REGISTRATION.equals(action)) {
				resetRetryCount();
				
				registrationOperation = action;
				registerToGcm(prefs.getSenderId());
				
			} else if (BRAROTRO_UNREGISTER.equals(action)) {
				resetRetryCount();
				
				registrationOperation = BRAROTRO_UNREGISTER;
				// Unregistering calls the server first, and only a server success leads on to the
				// GCM unregister.
				unregisterFromBrarotroPush(getApplicationContext());

			} else if (GCM_RETRY.equals(action)) {
				if (registrationOperation.equals(BRAROTRO_REGISTER) || registrationOperation.equals(BRAROTRO_REFRESH_REGISTRATION)) {
					registerToGcm(prefs.getSenderId());
					
				} else if (registrationOperation.equals(BRAROTRO_UNREGISTER)) {
					unregisterFromGcm();
				}
				
			} else if (GCM_REGISTRATION.equals(action)) {
				handleGcmRegistration(intent);
				
			} else if (GCM_NOTIFICATION_RECEIVED.equals(action)) {
				handleGcmMessage(intent);
				
			} else if (NOTIFICATION_OPENED.equals(action)) {
				String pushId = intent.getStringExtra(Consts.PUSH_MESSAGE_ID);
				notifyNotificationOpened(pushId);
				
			}
		} finally {
            synchronized (LOCK) {
                // Releases once for the one acquire made in runIntentInService, which keeps the
                // reference count balanced for every intent that came through that path.
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    LogVerbose("Releasing wakelock");
                    sWakeLock.release();
                } else {
                    LogError("Wakelock reference is null");
                }
            }
        }
	}

	private void resetRetryCount() {
		retryCount = 0;
	}

	/**
	 * Sends the GCM register request and returns at once. The registration id or error arrives
	 * later as a GCM_REGISTRATION intent handled by handleGcmRegistration.
	 */
	private void registerToGcm(String senderId) {
		LogDebug("GCM register try #" + String.valueOf(retryCount+1));

		Intent localIntent = new Intent(GCM_REGISTER);
		
		// From API level 19 the intent is made explicit for the Google Play services package.
		if (Build.VERSION.SDK_INT >= 19) {
			localIntent.setPackage("com.google.android.gms");
		}
		
		// The "app" extra is a broadcast PendingIntent owned by this application, with request
		// code 0 and flags 0. "sender" carries the sender id that is registered.
		localIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
		localIntent.putExtra("sender", senderId);
	
		getApplicationContext().startService(localIntent);

		// Counted after sending. With MAX_RETRY_COUNT 3, a REGISTER that keeps getting
		// SERVICE_NOT_AVAILABLE goes: attempt 1 makes count 1 and retries, attempt 2 makes count 2
		// and retries, attempt 3 makes count 3, and since 3 < 3 fails it gives up. That is three
		// attempts in all.
		retryCount++;
	}

	/**
	 * Same request shape as registerToGcm, without the sender extra. Its reply also arrives as a
	 * GCM_REGISTRATION intent, this time carrying "unregistered" or "error".
	 */
	private void unregisterFromGcm() {
		LogDebug("GCM unregister try #" + String.valueOf(retryCount+1));

		Intent localIntent = new Intent(GCM_UNREGISTER);
		
		if (Build.VERSION.SDK_INT >= 19) {
			localIntent.setPackage("com.google.android.gms");
		}
		
		localIntent.putExtra("app", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(), 0));
	
		getApplicationContext().startService(localIntent);

		retryCount++;
	}

	private void handleGcmRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		LogDebug(String.format("registrationID: %s, error: %s, unregistered: %s", registrationId, error, unregistered));

		// The three extras are checked separately rather than as alternatives, so one reply
		// carrying several of them runs each matching handler in this order.
		if (registrationId != null) {
			onGcmRegistered(registrationId);
		}
		if (unregistered != null) {
			onGcmUnregistered();
		}
		if (error != null) {
			onGcmError(error);
		}
	}

	private void onGcmRegistered(String newRegId) {
		String currentRegId = prefs.getRegistrationId();
		
		// The refresh path is taken only when a refresh was requested and an id is already stored.
		// A refresh with no stored id falls through to a full registration.
		if (BRAROTRO_REFRESH_REGISTRATION.equals(registrationOperation) && !TextUtils.isEmpty(currentRegId)) {
			onRefreshingRegistration(getApplicationContext(), currentRegId, newRegId);
			
		} else {
			try {
				int timeZoneOffset = prefs.getTimeZoneOffset();
				if (timeZoneOffset != Consts.TIME_ZONE_OFFSET_UNSET) {
					prefs.setTimeZoneOffset(timeZoneOffset);
				}
				
				// The new id is saved before the server call. If that call fails,
				// onBrarotroRegistrationFailure removes it again.
				prefs.setRegistrationId(newRegId);
				prefs.setApplicationVersion(Util.getAppVersion(getApplicationContext()));
				prefs.save();

				registerForBrarotroPush(getApplicationContext());

			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error takes the same path as a server failure, OPERATION_FAILED, so GCM
				// registration is undone too.
				onBrarotroRegistrationFailure(SendPostMessage.OPERATION_FAILED);
			}
		}
	}

	private void registerForBrarotroPush(Context context) throws JSONException {
		LogDebug("Library proccesses registration request");

		// The stored registration data is completed with the current mobile country code, network
		// code and operator name before it is sent.
		RegistrationModel registrationModel = prefs.prefsToRegistrationModel();
		registrationModel.mcc = Util.getMcc(context);
		registrationModel.mnc = Util.getMnc(context);
		registrationModel.operatorName = Util.getNetworkOperatorName(context);
		
		SendPostMessage sendPost = new SendPostMessage(Consts.URL_REGISTRATION, registrationModel.toJsonObject());
		
		int operationResponse = sendPost.run(context);
		
		// OPERATION_COMPLETED is the only success result. Any other value is passed on as the ERROR
		// broadcast code.
		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			onBrarotroRegistrationSuccess(sendPost.getResponse());
			break;
		default:
			onBrarotroRegistrationFailure(operationResponse);
			break;
		}
	}

	private void onBrarotroRegistrationSuccess(String response) {
		LogDebug("User is registered.");
		// -1 is passed as the code for a success broadcast, which carries no error.
		sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_REGISTERED_ACTION, -1);
		
		// The server response is passed on because, with live geo enabled, a non-empty response is
		// treated as the area list.
		restartLocationAlarms(response);
	}

	private void onBrarotroRegistrationFailure(int operationResponse) {
		LogError("Registration failed.");
		// The retry count is reset before unregisterFromGcm, so that call logs try #1 and leaves
		// the count at 1.
		resetRetryCount();
		prefs.removeRegistrationId();
		unregisterFromGcm();
		sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, operationResponse);
	}
	
	private void onRefreshingRegistration(Context context, String currentRegId, String newRegId) {
		try {
			refreshBrarotroPushRegistration(context, newRegId, currentRegId);
		} catch (JSONException e) { 
			LogError(e.toString() + " Refreshing registration failed.");
		}
	}
	
	/**
	 * Sends only the new GCM id, with a PUT to the device's user data URL built from the stored
	 * device id. The stored id is replaced only after the server accepts it, so on failure the old
	 * id stays stored and nothing is broadcast.
	 */
	private void refreshBrarotroPushRegistration(Context context, String newRegId, String currentRegId) throws JSONException {
		LogDebug("Library proccesses registration request");
		
		UserDataModel userDataModel = new UserDataModel();
		userDataModel.phoneRegistrationId = newRegId;
		SendPostMessage sendPost = new SendPostMessage(String.format(Consts.URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), userDataModel.toJsonObject(), SendPostMessage.PUT);
		int operationResponse = sendPost.run(context);
		
		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			onRefreshRegistrationSuccess(sendPost.getResponse(), newRegId);
			
			break;
		default:
			LogError("Refreshing registration failed.");
			break;
		}
	}
	
	private void onRefreshRegistrationSuccess(String response, String newRegId) {
		restartLocationAlarms(response);
		
		LogDebug("Registration is refreshed.");
		// Saved after restartLocationAlarms, once the server has confirmed the new id.
		prefs.setRegistrationId(newRegId);
		prefs.setApplicationVersion(Util.getAppVersion(getApplicationContext()));
		prefs.save();
		sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_REGISTRATION_REFRESHED_ACTION, -1);
	}
	
	private void restartLocationAlarms(String response) {
		if (prefs.isLocationEnabled()) {
			LogDebug("Rescheduling location updates");
			// The scheduling decision itself belongs to LocationManagerUtil, which is given prefs.
			LocationManagerUtil.getInstance(getApplicationContext()).rescheduleUpdateAlarmIfNecessary(prefs);
		}
		
		if (prefs.isLiveGeoEnabled()) {
			LocationManagerUtil.getInstance(getApplicationContext()).startRequestingLiveGeosAlarm();

			JSONObject emptyResponse = new JSONObject();
			
			// new JSONObject().toString() is "{}", so only a response whose trimmed text differs
			// from "{}" is forwarded. For example, " {} " is skipped, while any area payload is
			// handed to LiveGeoIntentService with ADD_AREAS_ACTION, and only while Play services
			// is connected.
			if (!response.trim().equals(emptyResponse.toString())) {
				if (LiveGeoUtil.gPlayServicesConnected(getApplicationContext())) {
					Intent geoIntent = new Intent(LiveGeoUtil.ADD_AREAS_ACTION);
					geoIntent.putExtra(LiveGeoUtil.KEY_LIVE_GEOS_EXTRA, response);
					LiveGeoIntentService.runIntentInService(getApplicationContext(), geoIntent);
				}
			}
		}
	}

	private void onGcmUnregistered() {
		LogDebug("Unregistered from GCM.");
	}

	/**
	 * SERVICE_NOT_AVAILABLE is the only retried error. The others broadcast only for
	 * BRAROTRO_REGISTER, so refresh and unregister errors are only logged.
	 */
	private void onGcmError(String error) {
		if (Consts.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (retryCount < MAX_RETRY_COUNT) {
				retryGcmRegistration();
			} else {
				onGcmServiceNotAvailable();
			}

		} else if (Consts.ERROR_ACCOUNT_MISSING.equals(error)) {
			LogError(String.format("Error: %s. Please use Android emulator with Google APIs.", error));
			// Each non-retried error broadcasts its matching PushNotificationManager code only
			// while the operation is BRAROTRO_REGISTER.
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_ACCOUNT_MISSING);
			}

		} else if (Consts.ERROR_AUTHENTICATION_FAILED.equals(error)) {
			LogError(String.format("Error: %s. Your Google account password is invalid. Please fix Google account settings.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_AUTHENTICATION_FAILED);
			}

		} else if (Consts.ERROR_INVALID_SENDER.equals(error)) {
			LogError(String.format("Error: %s. Your GCM sender ID is invalid. Please check http://developer.android.com/guide/google/gcm/gs.html for instructions how to obtain sender ID.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_INVALID_SENDER);
			}

		} else if (Consts.ERROR_PHONE_REGISTRATION_ERROR.equals(error)) {
			LogError(String.format("Error: %s. Sorry, your phone doesn't support GCM.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_PHONE_REGISTRATION_ERROR);
			}
			
		} else if (Consts.ERROR_INVALID_PARAMETERS.equals(error)) {
			LogError(String.format("Error: %s. Sorry, your phone doesn't support GCM.", error));
			if (BRAROTRO_REGISTER.equals(registrationOperation)) {
				sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_INVALID_PARAMETERS);
			}
		}
	}

	/**
	 * Schedules one GCM_RETRY broadcast to BrarotroPushReceiver, 3000 ms later on the
	 * elapsed-realtime clock. ELAPSED_REALTIME does not wake the device, so while asleep it fires
	 * at the next wake. Request code 0 and flags 0 make repeated retries reuse the same
	 * PendingIntent.
	 */
	private void retryGcmRegistration() {
	    
	    long backoffTimeMs = 3000L;
	    
	    // The alarm time is elapsedRealtime plus 3000 ms. For example, at an elapsed time of 50000
	    // ms the retry is set for 53000 ms.
	    long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;

	    Intent retryIntent = new Intent(GCM_RETRY);
	    retryIntent.putExtra("token", TOKEN);
	    // The alarm is delivered to BrarotroPushReceiver rather than to this service directly.
	    retryIntent.setClass(getApplicationContext(), BrarotroPushReceiver.class);
	    
	    PendingIntent retryPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, retryIntent, 0);
	    
	    AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    
	    am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);
	    
	    backoffTimeMs *= 2;
	}

	private void onGcmServiceNotAvailable() {
		// Resets the count so the next operation starts with a full retry budget.
		resetRetryCount();
		LogError(String.format("Error: %s. GCM service is not available.", Consts.ERROR_SERVICE_NOT_AVAILABLE));
		if (BRAROTRO_REGISTER.equals(registrationOperation)) {
			sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, PushNotificationManager.GCM_SERVICE_NOT_AVAILABLE);
		}
	}

	/**
	 * Sends the stored unregistration data to the server. The server call comes first, so a
	 * failure leaves the GCM registration and local data in place.
	 */
	private void unregisterFromBrarotroPush(Context context) {
		LogDebug("Library proccesses unregistration request");
		
		UnregistrationModel unregistrationModel = prefs.prefsToUnregistrationModel();
		SendPostMessage sendPost = new SendPostMessage(Consts.URL_UNREGISTRATION, unregistrationModel.toJsonObject());
		
		int operationResponse = sendPost.run(context);
		
		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			onBrarotroUnregistrationSuccess();
			break;
		default:
			onBrarotroUnregistrationFailure(operationResponse);
			break;
		}
	}

	private void onBrarotroUnregistrationSuccess() {
		LogDebug("User is unregistered.");
		// Local state is cleared and alarms are cancelled before the GCM unregister is requested,
		// so they are gone even if that request later fails.
		prefs.removeRegistrationId();
		prefs.removeUserRelatedData();
		sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_UNREGISTERED_ACTION, -1);
		cancelLocationAlarms();
		unregisterFromGcm();
	}
	
	private void cancelLocationAlarms() {
		if (prefs.isLocationEnabled()) {
			LocationManagerUtil.getInstance(getApplicationContext()).cancelUpdateAlarm(prefs);
			LogDebug("Location updates are canceled");
		}
		
		if (prefs.isLiveGeoEnabled()) {
			LocationManagerUtil.getInstance(getApplicationContext()).cancelRequestingLiveGeosAlarm();
			// Areas are removed from Play services only while it is connected. The areas stored in
			// prefs are cleared either way.
			if (LiveGeoUtil.gPlayServicesConnected(getApplicationContext())) {
				LiveGeoUtil.removeLiveGeosFromPlayServices(getApplicationContext(), prefs.getActiveAreaIds());
			}
			LiveGeoUtil.removeAllLiveGeosFromPrefs(getApplicationContext(), prefs);
		}
	}

	private void onBrarotroUnregistrationFailure(int operationResponse) {
		LogError("Unregistrating user failed.");
		resetRetryCount();
		sendCustomBroadcast(getApplicationContext(), Consts.RECEIVER_ERROR_ACTION, operationResponse);
	}

	private void handleGcmMessage(Intent intent) {
		// messageID is required. type and the location validity time are optional.
		String messageId = intent.getStringExtra(Consts.PUSH_MESSAGE_ID);
		String type = intent.getStringExtra(Consts.PUSH_TYPE);
		String locationValidityTime = intent.getStringExtra(Consts.PUSH_LOCATION_VALIDITY);

		if (TextUtils.isEmpty(messageId)) {
			LogWarn("Missing \"messageID\" parameter. Ignoring received notification...");
			return;
		}
		
		// A missing type means an ordinary push. The live geo types need both the preference flag
		// and a connected Play services, and otherwise they are dropped without a log line.
		if (TextUtils.isEmpty(type)) {
			onPushMessageReceived(messageId, locationValidityTime);
			
		} else if (Consts.TYPE_LIVE_GEO.equals(type)) {
			if (prefs.isLiveGeoEnabled() && LiveGeoUtil.gPlayServicesConnected(getApplicationContext())) {
				onLiveGeoMessageReceived(intent);
			}
			
		} else if (Consts.TYPE_LIVE_GEO_CANCEL.equals(type)) {
			if (prefs.isLiveGeoEnabled() && LiveGeoUtil.gPlayServicesConnected(getApplicationContext())) {
				onLiveGeoMessageCanceled(intent);
			}
			
		} else {
			LogWarn("Unknown type: " + type + ". Ignoring received notification...");
		}
	}

	private void onPushMessageReceived(String messageId, String locationValidityTimeString) {
		LogDebug("Application received push notification");
		
		if (isMessageSentOnLocation(locationValidityTimeString)){
			// The validity value is read as epoch milliseconds. Long.valueOf throws
			// NumberFormatException on non-numeric text, which ends onHandleIntent early, though
			// its finally block still runs.
			long locationValidityTime = Long.valueOf(locationValidityTimeString);
			
			if (!isLocationStillValid(locationValidityTime)) {
				
				// The formatted date is used only in the log message.
				String locationValidityDate = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss", Locale.getDefault()).format(new Date(locationValidityTime));
				
				LogWarn("Invalid location validity time. Location was valid until " + locationValidityDate + ". Ignoring received notification...");
				return;
			}
		}
		
		// Reached only for messages with no validity time or one that has not expired yet. A null
		// or empty body returned here drops the message.
		String message = getAndConfirmPushMessage(messageId);
		
		if (!TextUtils.isEmpty(message)) {
			BrarotroNotificationHandlingUtil.handleBrarotroMessage(getApplicationContext(), messageId, message);
		} else {
			LogWarn("Received an empty message. Check JSON parameters sent via REST API. Ignoring received notification...");
		}
	}
	
	private boolean isMessageSentOnLocation(String locationValidityTime) {
		return !TextUtils.isEmpty(locationValidityTime);
	}

	private boolean isLocationStillValid(long locationValidityTime) {
		// The comparison is inclusive. A validity time equal to the current millisecond still
		// counts as valid, and one 1 ms earlier does not.
		if (locationValidityTime >= System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	/**
	 * One request both confirms arrival and fetches the message body. It returns null on any
	 * result other than OPERATION_COMPLETED, and the caller drops the message as empty.
	 */
	private String getAndConfirmPushMessage(String pushId) {
		LogDebug("Confirming push notification arrival and getting message from Brarotro Push service");
		String deviceId = prefs.getDeviceId();
		
		// URL_MESSAGE takes the push id first and the device id second, in that order.
		String urlMessage = String.format(Consts.URL_MESSAGE, pushId, deviceId);
		
		SendPostMessage sendPost = new SendPostMessage(urlMessage, SendPostMessage.GET);
		
		int operationResponse = sendPost.run(getApplicationContext());
		
		String messageJsonString = null;
		
		switch (operationResponse) {
		case SendPostMessage.OPERATION_COMPLETED:
			LogDebug("Confirmation sent");
			messageJsonString = sendPost.getResponse();
			break;
		default:
			LogError("Sending confirmation and getting message failed.");
			break;
		}
		
		return messageJsonString;
	}
	
	private void onLiveGeoMessageReceived(Intent intent) {
		LogDebug("Application received live geo message");

		String event = intent.getStringExtra("event");
		String expiry = intent.getStringExtra("expiry");
		String area = intent.getStringExtra("area");

		// All three of event, expiry and area must be non-empty before the message is forwarded.
		if (TextUtils.isEmpty(event) || TextUtils.isEmpty(expiry) || TextUtils.isEmpty(area)) {
			LogWarn("Received live geo notification is missing one of the fields: event, expiry, area. Ignoring received notification...");
			return;
		}

		Intent geoIntent = new Intent(LiveGeoUtil.ADD_AREA_ACTION);
		// Every extra from the GCM intent is copied, so LiveGeoIntentService receives the full
		// message payload.
		geoIntent.putExtras(intent);
		LiveGeoIntentService.runIntentInService(getApplicationContext(), geoIntent);
	}
	
	private void onLiveGeoMessageCanceled(Intent intent) {
		LogDebug("Application canceling live geo message");

		// Unlike adding an area, a cancel is forwarded without checking its fields.
		Intent geoIntent = new Intent(LiveGeoUtil.REMOVE_AREA_ACTION);
		geoIntent.putExtras(intent);
		LiveGeoIntentService.runIntentInService(getApplicationContext(), geoIntent);
	}
	
	private void notifyNotificationOpened(String messageId) {
		LogDebug("Notification opened event forwarded to the server");

		NotificationOpenedModel notificationOpenedModel = new NotificationOpenedModel();
		notificationOpenedModel.deviceId = prefs.getDeviceId();
		notificationOpenedModel.messageId = messageId;
		// The opened event is sent as a PUT with the stored device id and the message id. The
		// result is only logged and is not retried.
		SendPostMessage sendPost = new SendPostMessage(Consts.URL_NOTIFICATION_OPENED, notificationOpenedModel.toJsonObject(), SendPostMessage.PUT);
		
		int response = sendPost.run(getApplicationContext());
		
		switch (response) {
		case SendPostMessage.OPERATION_COMPLETED:
			LogDebug("User opened notification.");
			break;
		default:
			LogError("Sending notification opened request failed.");
			break;
		}
	}
}
