package com.brarotro.push.lib.util;

/**
 * Shared constants for the library. Each endpoint URL is URL_DOMAIN_PATH plus a path, and the ones
 * containing %s are templates to fill with String.format before use.
 */
public class Consts {
	/**
	 * Holds BRAROTRO-PUSH-LIB version
	 */
	public  static final String VERSION = "1.4.3";

	/**
	 * User agent that will be sent with lib requests
	 */
	public  static final String USER_AGENT                               = "BRAROTRO-PUSH-LIB/1.4.3";

	/**
	 * Charset used in encoding and decoding all String objects from lib
	 */
	public  static final String 		CHAR_SET 					     = "UTF-8";

	/**
	 * WakeLock for push intent service
	 */
	public  static final String  WAKE_LOCK_PUSH_INTENT_SERVICE           = "Push_wakelock";
	
	/**
	 * WakeLock for location update intent service
	 */
	public  static final String  WAKE_LOCK_LOCATION_INTENT_SERVICE       = "LocationUpdate";
	
	/**
	 * WakeLock for live geo intent service
	 */
	public  static final String  WAKE_LOCK_LIVE_GEO_INTENT_SERVICE       = "LiveGeoWakelock";

	/**
	 * Permission required to allow communication from GCM
	 */
	public  static final String GCM_PERMISSION_RECEIVE                   = "com.google.android.c2dm.permission.RECEIVE";

	/**
	 * Permission required to allow communication from GCM
	 */
	public  static final String GCM_PERMISSION_C2D_MESSAGE               = ".permission.C2D_MESSAGE";

	/**
	 * Notification that device registration was successful
	 */
	public  static final String RECEIVER_REGISTERED_ACTION               = "com.brarotro.push.intent.REGISTERED_FOR_NOTIFICATIONS";

	/**
	 * Notification that device registration was refreshed
	 */
	public  static final String RECEIVER_REGISTRATION_REFRESHED_ACTION   = "com.brarotro.push.intent.REGISTRATION_REFRESHED";

	/**
	 * Notification that push notification has arrived
	 */
	public  static final String RECEIVER_NOTIFICATION_RECEIVED_ACTION    = "com.brarotro.push.intent.NOTIFICATION_RECEIVED";

	/**
	 * Notification that user has opened push notification
	 */
	public  static final String RECEIVER_NOTIFICATION_OPENED_ACTION      = "com.brarotro.push.intent.NOTIFICATION_OPENED";

	/**
	 * Notification that device was unregistered successfully
	 */
	public  static final String RECEIVER_UNREGISTERED_ACTION             = "com.brarotro.push.intent.UNREGISTERED_FROM_NOTIFICATIONS";

	/**
	 * Notification that an error has happened
	 */
	public  static final String RECEIVER_ERROR_ACTION                    = "com.brarotro.push.intent.ERROR";

	/**
	 * GET request method
	 */
	public  static final int GET = 1;
	/**
	 * POST request method
	 */
	public  static final int POST = 2;
	/**
	 * PUT request method
	 */
	public  static final int PUT = 3;

	/**
	 * Domain path. The system property brarotro.push.url points it at another server, such as
	 * the push server's replacement on 127.0.0.1.
	 */
	public  static final String URL_DOMAIN_PATH = System.getProperty("brarotro.push.url", "https://push-gateway.example");

	/**
	 * URL for registration to the push notification service
	 */
	public  static final String URL_REGISTRATION = URL_DOMAIN_PATH+"/2/mobile/register";

	/**
	 * URL for unregistration from the push notification service
	 */
	public  static final String URL_UNREGISTRATION = URL_DOMAIN_PATH+"/2/mobile/unregister";

	/**
	 * URL for notifying the service that user opened notification
	 */
	public  static String URL_NOTIFICATION_OPENED = URL_DOMAIN_PATH+"/2/mobile/message/opened";

	/**
	 * URL for registering device for channels
	 */
	public  static final String URL_CHANNEL_REGISTRATION = URL_DOMAIN_PATH+"/2/mobile/channels/register?removePrevious=";

	/**
	 * URL for fetching registered channels
	 */
	public  static final String URL_REGISTERED_CHANNELS = URL_DOMAIN_PATH+"/2/mobile/registration/%s/channels";

	/**
	 * URL for sending message from user to service
	 */
	public  static final String URL_MESSAGE = URL_DOMAIN_PATH+"/2/mobile/Android/message/%s/deviceID/%s";

	/**
	 * URL for downloading unread messages
	 */
	public  static final String URL_UNREAD_MESSAGES = URL_DOMAIN_PATH+"/2/mobile/android/registration/%s/messages";

	/**
	 * URL for sending current user location to service
	 */
	public  static final String URL_LOCATION = URL_DOMAIN_PATH+"/2/mobile/location";

	/**
	 * URL for sending modified user data
	 */
	public  static final String URL_SAVE_NEW_USER_DATA = URL_DOMAIN_PATH+"/2/mobile/registration/%s/deviceInformation";

	/**
	 * URL for sending push message for live geo
	 */
	public  static final String URL_LIVE_GEO_MESSAGE = URL_DOMAIN_PATH+"/2/mobile/Android/liveMessage/%s/deviceID/%s";

	/**
	 * URL for retrieving all active live geo areas
	 */
	public  static final String URL_LIVE_GEO_AREAS = URL_DOMAIN_PATH+"/2/mobile/Android/deviceID/%s/liveLocationAreas";

	/**
	 * Standard HTTP status codes, kept as ints so they can be compared directly with a response
	 * code.
	 */
	public  static final int ERROR_BAD_REQUEST = 400;
	public  static final int ERROR_UNAUTHORIZED = 401;
	public  static final int ERROR_FORBIDDEN = 403;
	public  static final int ERROR_NOT_FOUND = 404;
	public  static final int ERROR_METHOD_NOT_ALLOWED = 405;
	public  static final int ERROR_GONE = 410;
	public  static final int ERROR_INTERNAL_SERVER_ERROR = 500;

	/**
	 * Error names as GCM reports them for a failed registration. They must match GCM's spelling
	 * exactly.
	 */
	public  static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public  static final String ERROR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public  static final String ERROR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public  static final String ERROR_INVALID_SENDER = "INVALID_SENDER";
	public  static final String ERROR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public  static final String ERROR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

	/**
	 * The com.google.android.c2dm action names are defined by GCM and must stay exactly as
	 * written. The com.push actions are the library's own.
	 */
	public  static final String GCM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public  static final String GCM_REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	public  static final String GCM_UNREGISTER_ACTION = "com.google.android.c2dm.intent.UNREGISTER";
	public  static final String GCM_RETRY_ACTION = "com.example.gcm.intent.RETRY";
	public  static final String BRAROTRO_REGISTER_ACTION = "com.push.REGISTER";
	public  static final String BRAROTRO_REFRESH_REGISTRATION_ACTION = "com.push.REFRESH_REGISTRATION";
	public  static final String BRAROTRO_UNREGISTER_ACTION = "com.push.UNREGISTER";
	public  static final String GCM_NOTIFICATION_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
	public  static final String NOTIFICATION_OPENED_ACTION = "com.push.NOTIFICATION_OPENED";
	public  static final String LOCATION_SENDING_ACTION = "com.push.LOCATION_SENDING";
	public  static final String LOCATION_RETRIEVING_ACTION = "com.push.LOCATION_RETRIEVING";
	public  static final String LIVE_GEO_TRANSITION_ACTION = "com.push.LIVE_GEO_TRANSITION";
	/**
	 * Intent extra key. It shares the com.push prefix with the library's own actions.
	 */
	public  static final String EXTRA_REASON = "com.push.reason";

	public  static final String TYPE_LIVE_GEO = "liveGeo";
	public  static final String TYPE_LIVE_GEO_CANCEL = "liveGeoCancel";

	/**
	 * Values for the PUSH_MIME_TYPE field, distinguishing plain text from HTML content.
	 */
	public  static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
	public  static final String MIME_TYPE_TEXT_HTML = "text/html";

	// minimum location update interval in minutes
	public  static final int MINIMUM_LOCATION_UPDATE_INTERVAL_MINUTES = 5;
	// default location update interval in minutes
	public  static final int DEFAULT_LOCATION_UPDATE_INTERVAL_MINUTES = 15;

	/**
	 * Timeout for location polling: 70000 ms is 70 seconds, ten seconds more than
	 * VALID_LOCATION_MILLIS.
	 */
	public  static final int DEFAULT_LOCATION_POLLING_TIMEOUT_MILLIS = 70000;
	// Location is valid within 60 seconds
	public  static final int VALID_LOCATION_MILLIS = 60000;

	/**
	 * Sentinel meaning no time zone offset has been stored. Compare against it rather than against
	 * zero, because zero is a real offset (UTC).
	 */
	public  static final int TIME_ZONE_OFFSET_UNSET = -999999;

	/**
	 * Key names for fields of a push message's data. Renaming one changes which field is read or
	 * written.
	 */
	public  static final String PUSH_TYPE = "type";
	public  static final String PUSH_MESSAGE_ID = "messageID";
	public  static final String PUSH_MIME_TYPE = "mimeType";
	public  static final String PUSH_MESSAGE = "message";
	public  static final String PUSH_TITLE = "title";
	public  static final String PUSH_URL = "url";
	public  static final String PUSH_JSON_DATA = "data";
	public  static final String PUSH_SOUND = "sound";
	public  static final String PUSH_VIBRATE = "vibrate";
	public  static final String PUSH_LIGHT = "light";
	public  static final String PUSH_ADD_INFO = "additionalInfo";
	public  static final String PUSH_LOCATION_VALIDITY = "locationValidityTimeout";
	public  static final String PUSH_MEDIA = "mediaData";
	public  static final String PUSH_NOTIFICATION_ID = "notificationID";
}
