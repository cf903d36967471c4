package com.brarotro.push;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.brarotro.push.lib.BrarotroNotificationHandlingUtil;
import com.brarotro.push.lib.BrarotroPushReceiver;
import com.brarotro.push.lib.BrarotroPushService;
import com.brarotro.push.lib.InternalReceiver;
import com.brarotro.push.lib.SendPostMessage;
import com.brarotro.push.lib.model.ChannelRegistrationModel;
import com.brarotro.push.lib.model.NotificationOpenedModel;
import com.brarotro.push.lib.model.UserDataModel;
import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.LocationManagerUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Brarotro push notification logic.
 *
 */
public class PushNotificationManager {

  //Url for channel registration
  private final static String URL_CHANNEL_REGISTRATION =
      Consts.URL_CHANNEL_REGISTRATION;

  //Url for getting registered channels
  private final static String URL_REGISTERED_CHANNELS =
      Consts.URL_REGISTERED_CHANNELS;

  //url for getting unread messages
  private final static String URL_UNREAD_MESSAGES =
      Consts.URL_UNREAD_MESSAGES;

  // Url for notifying open notification action to the server
  private final static String URL_NOTIFICATION_OPENED =
      Consts.URL_NOTIFICATION_OPENED;

  //Url for saving userData(userID, phone number, time zone) to server
  private final static String URL_SAVE_NEW_USER_DATA =
      Consts.URL_SAVE_NEW_USER_DATA;

  /** Flag for checking the AndroidManifest.xml for permissions and services when debug mode is enabled. */
  public static boolean checkManifest = true;

  /**
   * Operation failed.
   */
  public static final int OPERATION_FAILED = 12;

  /**
   * Returned when internet connection is not available.
   */
  public static final int INTERNET_NOT_AVAILABLE = 1;

  /**
   * Returned when server couldn't be contacted.
   */
  public static final int PUSH_SERVICE_NOT_AVAILABLE = 2;

  /**
   * Returned when operation that requires active registration to the push notification services was requested by the non-registered user.
   */
  public static final int USER_NOT_REGISTERED = 4;

  /**
   * Account is missing on the GCM server.
   */
  public static final int GCM_ACCOUNT_MISSING = 8;

  /**
   * GCM authentication failed.
   */
  public static final int GCM_AUTHENTICATION_FAILED = 16;

  /**
   * Invalid GCM sender ID.
   */
  public static final int GCM_INVALID_SENDER = 32;

  /**
   * Phone could`t register on GCM service.
   */
  public static final int GCM_PHONE_REGISTRATION_ERROR = 64;

  /**
   * The parameters specified in the manifest could not be validated.
   */
  public static final int GCM_INVALID_PARAMETERS = 128;

  /**
   * GCM service is temporary not available.
   */
  public static final int GCM_SERVICE_NOT_AVAILABLE = 256;

  /**
   * Push notification library has not been initialized. You should call {@link #initialize(String, String, String)} method to initialize push notification library.
   **/
  public static final int LIBRARY_NOT_INITIALIZED = 512;

  /**
   * User can`t be registered because registration data already exists
   **/
  public static final int USER_ALREADY_REGISTERED = 1024;

  //Reference to a context object passed to this class
  private WeakReference<Context> context;

  //Instance of Prefs class
  private Prefs prefs;

  /**
   * Constructs PushNotificationManager object that will register for push notifications.
   * Before you construct this instance, make sure you set all necessary configuration in the AndroidManifest.xml.
   *
   * @param context Context that was used for registration. Must not be {@code null}.
   */
  public PushNotificationManager(Context context) {
    // Only a weak reference is kept, so this manager does not keep the Context alive. Once the
    // Context is collected, getContext() and context.get() return null.
    this.context = new WeakReference<Context>(context);
    // Prefs is built from the Context while it is still strongly reachable here.
    prefs = new Prefs(context);
  }

  /**
   * Gets the registration context.
   *
   * @return Registration context.
   */
  public Context getContext() {
    // Can return null after the Context has been garbage collected.
    return context.get();
  }

  /**
   * Initialize push notification library with credentials. Make sure to place your Sender ID obtained from Google's "Google APIs" page under "Overview" tab, your application ID and
   * application secret obtained from your push administration page.
   * Call this method before calling the other methods of {@link PushNotificationManager}.
   *
   * @param senderId
   *          Your project number obtained from Google's "Google APIs" page under "Overview" tab.
   * @param applicationId
   *          Your application ID obtained from your push administration page.
   * @param applicationSecret
   *          Your application secret obtained from your push administration page.
   */
  public void initialize(String senderId, String applicationId, String applicationSecret) {
    // Validation runs before anything is stored, so a rejected call leaves earlier credentials
    // untouched.
    if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(applicationId)
        || TextUtils.isEmpty(applicationSecret))
      throw new IllegalArgumentException(
          "Sender ID, application ID and application secret cannot be an empty string or null.");

    prefs.setSenderId(senderId);

    // Save application ID & application secret
    prefs.setApplicationId(applicationId);
    prefs.setApplicationSecret(applicationSecret);

    // Save device ID if it hasn't been saved yet
    if (TextUtils.isEmpty(prefs.getDeviceId())) {
      // The device ID is generated once and reused by later initialize calls. Every server URL or
      // request body here uses it to identify this device.
      String deviceId = Util.generateDeviceId();
      prefs.setDeviceId(deviceId);
      Util.LogDebug("device ID: " + deviceId);
    }

    // Expiry is checked only for registered users; isRegistrationExpired returns false for
    // everyone else anyway.
    if (isRegistered()) {
      if (isRegistrationExpired()) {
        Util.LogDebug("Refreshing expired GCM registration");
        refreshGcmRegistration();
      }

      //Check if user has enabled geolocation, and if necessary reschedule update alarm
      if (prefs.isLocationEnabled()) {
        // Rescheduled only when registered and location was enabled earlier; nothing in this class
        // turns location on.
        LocationManagerUtil.getInstance(getContext()).rescheduleUpdateAlarmIfNecessary(prefs);
      }
    }

    // Check time zone state
    int savedTimeZoneOffset = prefs.getTimeZoneOffset();
    // When automatic checking is on, this flag is replaced by a fresh comparison, so a pending
    // manual change only counts while automatic checking is off. Example: saved 60, device now
    // reports 120, so changed is true and 120 is the value that gets saved.
    boolean changedTimeZone = prefs.isTimeZoneChanged();

    // Check time zone if user wants to check it automatically
    if (prefs.isCheckingTimeZoneAutomatically()) {
      int currentTimeZoneOffset = Util.getTimeZoneOffset(getContext());
      changedTimeZone = (savedTimeZoneOffset != currentTimeZoneOffset);
      savedTimeZoneOffset = currentTimeZoneOffset;
    }

    // If time zone is changed save it remotely and locally if registered or save only locally if
    // it isn't.
    if (changedTimeZone && isRegistered()) {
      // Locally the offset changes only after the server accepts it, so a failed request leaves
      // the old state in place.
      saveNewTimeZoneOffset(savedTimeZoneOffset);
    } else if (changedTimeZone) {
      // An unregistered user keeps the offset only locally and the flag is cleared. A later
      // initialize therefore does not resend this value unless the offset changes again.
      prefs.setTimeZoneOffset(savedTimeZoneOffset);
      prefs.setTimeZoneChanged(false);
    }

    // Save package name to local SharedPreferences
    if (TextUtils.isEmpty(prefs.getPackageName())) {
      // The package name is written only once; later calls keep the first value.
      prefs.setPackageName(getContext().getPackageName());
    }

    // A single save follows all the setters above.
    prefs.save();
  }

  /**
   * Save new time zone on server
   *
   * @param newTimeZone
   *          Time zone offset in minutes.
   */
  private void saveNewTimeZoneOffset(final int newTimeZone) {
    Util.LogDebug("Saving time zone offset (" + newTimeZone + " minutes) on the Brarotro Push service.");

    // Prepare json object with new time zone.
    UserDataModel requestParams = new UserDataModel();
    requestParams.timeZoneOffset = newTimeZone;

    // Save time zone on server.
    final SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), requestParams.toJsonObject(), SendPostMessage.PUT);

    // Only onSendSuccess updates the stored offset and clears the changed flag. On failure both
    // stay as they were, which is what makes the next initialize send the offset again.
    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {
        Util.LogDebug("Saved time zone offset: " + newTimeZone);

        // Saved time zone on server, save new time zone locally.
        prefs.setTimeZoneOffset(newTimeZone);
        prefs.setTimeZoneChanged(false);
        prefs.save();

      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Saving new time zone on Brarotro Push service failed.");
      }
    });
  }

  /**
   * Overrides time zone value detected automatically. If automatic check for time zone is enabled, automatic check for time zone will be disabled and time zone set through
   * this method will be used. Default behavior is that time zone is checked automatically.
   * This method saves given value locally and marks it as changed if it differs from the saved one.
   *
   * @param timeZoneOffset
   *          Time zone offset to use in minutes. 60 is for +1:00h, -120 is for -2:00 time zone.
   */
  public void setTimeZoneOffset(int timeZoneOffset) {
    // The changed flag is what initialize reads while automatic checking is off. It is cleared
    // once the offset reaches the server, or locally when not registered.
    if (prefs.getTimeZoneOffset() != timeZoneOffset) {
      prefs.setTimeZoneChanged(true);
    } else {
      // Same offset as the saved one.
      prefs.setTimeZoneChanged(false);
    }

    // When setting new time zone explicitly disable automatic time zone check.
    prefs.setCheckTimeZoneAutomatically(false);

    // Save new time zone to local SharedPreferences.
    prefs.setTimeZoneOffset(timeZoneOffset);
    // Automatic checking has just been turned off, so the next initialize uses this offset instead
    // of the device's.
    prefs.save();
  }

  /**
   * Enable or disable automatic time zone update. If no time zone is locally saved, one will be
   * detected with the next method call when time zone is checked. Otherwise the later saved time zone
   * will be used until it is changed manually through {@link #setTimeZoneOffset(int)} or
   * time zone is detected automatically if feature is enabled.
   *
   * @param check
   *          if true method will check device's time zone for time zone changes, otherwise
   *          only manually set time zone will be used.
   */
  public void setTimeZoneAutomaticUpdateEnabled(boolean check) {
    // Enabling makes the next initialize compare the stored offset with the device's and send it
    // if they differ. Disabling keeps the stored offset fixed.
    prefs.setCheckTimeZoneAutomatically(check);
    prefs.save();
  }

  /**
   * Returns currently registered sender ID.
   *
   * @return Sender ID that is obtained from "Google APIs" page under "Overview" tab.
   */
  public String getSenderId() {
    return prefs.getSenderId();
  }

  /**
   * Returns currently registered application ID.
   *
   * @return Application ID obtained from your push administration page.
   */
  public String getApplicationId() {
    return prefs.getApplicationId();
  }

  /**
   * Returns currently registered application secret.
   *
   * @return Application secret obtained from your push administration page.
   */
  public String getApplicationSecret() {
    return prefs.getApplicationSecret();
  }

  /**
   * Returns deviceID assigned to this phone.
   *
   * @return Device ID generated by {@link #initialize(String, String, String)}, or an empty value if it hasn't been generated yet.
   */
  public String getDeviceId() {
    return prefs.getDeviceId();
  }

  /**
   * Refresh registration if GCM registration ID has expired.
   * Obtains new registration ID from GCM
   */
  private void refreshGcmRegistration() {
    // Offline, the refresh is skipped with only a log message. The stored application version is
    // not touched here, so the next initialize detects the expiry again.
    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to refresh registration on GCM.");
      return;
    }

    Intent refreshIntent = new Intent();
    refreshIntent.setAction(Consts.BRAROTRO_REFRESH_REGISTRATION_ACTION);

    BrarotroPushService.runIntentInService(context.get(), refreshIntent);
  }

  /**
   * Registers application to Google Cloud Messaging (GCM) and to Brarotro Push service.
   * Make sure that initialize() method is called first. This is an asynchronous method.
   * Check {@link com.brarotro.push.lib.BrarotroPushReceiver} documentation for more information for registration related callbacks.
   */
  public void register() {
    // checkManifest is static, so setting it to false turns these debug checks off for every
    // instance. checkManifest() dereferences context.get(), so it throws NullPointerException once
    // the Context has been collected.
    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    // The checks run in a fixed order, and only the first failing one is broadcast on
    // com.brarotro.push.intent.ERROR. An uninitialized app that is also offline therefore reports
    // LIBRARY_NOT_INITIALIZED.
    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, LIBRARY_NOT_INITIALIZED);
      return;
    }

    // If user is already registered there is no need to register again.
    if (isRegistered()) {
      Util.LogWarn("Not trying to register again, user is already registered.");
      // Being registered already is reported as an error; call unregister first to register again.
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, USER_ALREADY_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to register.");
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, INTERNET_NOT_AVAILABLE);
      return;
    }

    // Register user
    Intent registerIntent = new Intent();
    registerIntent.setAction(Consts.BRAROTRO_REGISTER_ACTION);

    // This only starts registration in BrarotroPushService; the method returns before registration
    // completes.
    BrarotroPushService.runIntentInService(context.get(), registerIntent);
  }

  /**
   * <p>
   * Registers application to Google Cloud Messaging (GCM) and to Brarotro Push service.
   * This method is used when you have already retrieved {@link RegistrationData} and application
   * needs to be registered on a new or existing phone. Since registration data are saved locally,
   * this method will be called rarely in application's lifetime.
   * </p>
   * <p>
   * Make sure that initialize() method is called first. This is an asynchronous method.
   * Check {@link com.brarotro.push.lib.BrarotroPushReceiver} documentation for more information for registration related callbacks.
   * </p>
   *
   * @param data
   *          Registration data represented as {@link RegistrationData} object. Contains userID, additional information and channels.
   *          All of the saved parameters are required within the RegistrationData, otherwise method will not work.
   */
  public void register(RegistrationData data) {
    // Check if registration data is sent and if all necessary fields are set
    if (data == null || data.getAdditionalInfo() == null || data.getUserId() == null || data.getChannels() == null)
      throw new IllegalArgumentException("Registration data cannot be null.");

    // Save given registration data
    prefs.registrationDataToPrefs(data);

    // Start registration process.
    register();
  }

  /**
   * <p>
   * Retrieves user related data such as userID, additional information and channels which user is registered to.
   * Retrieved {@link RegistrationData} object can be saved to avoid entering these data on every registration.
   * </p>
   *
   * <p>
   * <strong> Note that user is able to perform the authentication attack if another user has copied his registration data and used it to register on his phone. For that reason user should save registration data only if it's managing his account on a server and this fact is taken into account.</strong>
   * </p>
   *
   * @return {@link RegistrationData} object with set data.
   */
  public RegistrationData getRegistrationData() {
    return prefs.prefsToUserRelatedData();
  }

  /**
   * Unregister the user from Google Cloud Messaging (GCM) and Brarotro Push service.
   * If library or user isn't registered, returns error.
   * Make sure that initialize() method is called first. This is an asynchronous method.
   * Check {@link com.brarotro.push.lib.BrarotroPushReceiver} documentation for more information for unregistration related callbacks.
   */
  public void unregister() {
    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, LIBRARY_NOT_INITIALIZED);
      return;
    }

    // Unlike register, here not being registered is the error case.
    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to unregister.");
      Util.sendCustomBroadcast(context.get(), Consts.RECEIVER_ERROR_ACTION, INTERNET_NOT_AVAILABLE);
      return;
    }

    Intent unregisterIntent = new Intent();
    unregisterIntent.setAction(Consts.BRAROTRO_UNREGISTER_ACTION);

    BrarotroPushService.runIntentInService(context.get(), unregisterIntent);
  }

  /**
   * Returns true if sender ID, application ID and application secret are saved, false otherwise.
   *
   * @return initialization state.
   */
  public boolean isLibraryInitialized() {
    // All three values must be non-empty; an empty string counts the same as null.
    if (!TextUtils.isEmpty(prefs.getSenderId()) && !TextUtils.isEmpty(prefs.getApplicationId())
        && !TextUtils.isEmpty(prefs.getApplicationSecret())) {
      return true;
    } else
      return false;
  }

  /**
   * Returns true if user is already registered, and there is no need to register again.
   *
   * @return registration state.
   */
  public boolean isRegistered() {

    // Only the presence of a registration ID counts, so an expired registration still reads as
    // registered.
    String registrationId = prefs.getRegistrationId();

    return !TextUtils.isEmpty(registrationId);
  }

  /**
   * Returns true if registration is expired
   *
   * @return registration expiration state.
   */
  public boolean isRegistrationExpired() {

    // Without a registration there is nothing to expire.
    if (!isRegistered())
      return false;

    // Check application version
    int oldVersion = prefs.getApplicationVersion();
    // Example: a saved version of 3 with a current version of 4 means expired; a saved
    // Integer.MIN_VALUE never does.
    int newVersion = Util.getAppVersion(context.get());

    // Integer.MIN_VALUE as the saved version doesn't count as a version change
    if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion) {
      Util.LogVerbose("Application version changed from " + oldVersion + " to " + newVersion + ".");
      return true;
    }

    return false;
  }

  /**
   * Currently has no effect.
   */
  public void refreshRegistration() {
  }

  /**
   * Gets saved phone number.
   */
  public String getPhoneNumber() {
    return prefs.getPhoneNumber();
  }

  /**
   * Sets and saves user's phone number. Setting user's phone number will enable him to be reached via SMS
   *
   * @param phoneNumber
   *          User's phone number that can contain only numbers and the number of characters should be greater than 8
   * @param userDataListener
   *          Implementation of {@link UserDataListener} in order to track user data saving state , can be null
   */
  public void setPhoneNumber(final String phoneNumber, final UserDataListener userDataListener) {
    // The phone number checks come only after the initialization, registration and network checks.
    // An invalid number while offline is therefore reported as INTERNET_NOT_AVAILABLE instead of
    // throwing, and a null number throws NullPointerException from matches().
    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to proceed.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    // Phone number can contain only numbers
    if (!phoneNumber.matches("[0-9]+")) {
      // Digits only, so a leading '+', spaces or dashes are rejected. Together with the checks
      // below, "123456789" passes, while "12345678" and "0012345678" fail.
      throw new IllegalArgumentException("Phone number can contain only numbers.");
    }
    // Only 9 or more digits pass; an 8-digit number is rejected here.
    if (phoneNumber.length() <= 8) {
      throw new IllegalArgumentException("Phone number should have at least 8 characters.");
    }
    // Phone number can not have the prefix "00"
    else if (phoneNumber.startsWith("00")) {
      throw new IllegalArgumentException("00 prefix isn't allowed. Please, remove it.");
    }

    // Save phone number to local SharedPreferences
    prefs.setPhoneNumber(phoneNumber);
    // The number is stored locally before the server call and is not rolled back if that call
    // fails.
    prefs.save();

    // Prepare request parameters
    UserDataModel requestParams = new UserDataModel();
    requestParams.phoneNumber = phoneNumber;

    // Save phone number on server.
    SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), requestParams.toJsonObject(), SendPostMessage.PUT);

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {
        Util.LogDebug("New phone number is saved on Brarotro Push service.");
          if (userDataListener != null)
              userDataListener.onUserDataSaved();
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Saving new phone number on Brarotro Push service failed.");
          if (userDataListener != null) {
              // Only ERROR_PUSH_SERVICE_NOT_AVAILABLE maps to PUSH_SERVICE_NOT_AVAILABLE; every
              // other cause becomes OPERATION_FAILED. That value (12) is not a single bit like the
              // other codes, so compare codes for equality rather than masking them. The same
              // mapping is used by every request callback in this class.
              switch (failCause) {
                  default:
                      userDataListener.onUserDataSavingFailed(OPERATION_FAILED);
                      break;
                  case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                      userDataListener.onUserDataSavingFailed(PUSH_SERVICE_NOT_AVAILABLE);
                      break;
              }
          }
      }
    });
  }

  /**
   * Saves a new userId to Brarotro Push service.
   *
   * @param newUserId
   *          New userID that will be saved to the Brarotro Push service.
   * @param userDataListener
   *          Implementation of {@link UserDataListener} in order to track user data saving state , can be null
   */
  public void saveNewUserId(final String newUserId, final UserDataListener userDataListener) {
    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to proceed.");
      if (userDataListener != null)
          userDataListener.onUserDataSavingFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    // Only null is rejected and an empty user ID is sent as is. Unlike the phone number, the ID is
    // not stored locally.
    if (newUserId == null) {
      throw new IllegalArgumentException("User ID cannot be null.");
    }

    // Save userID remotely.
    // Prepare json object with new userID.
    UserDataModel requestParams = new UserDataModel();
    requestParams.userId = newUserId;

    SendPostMessage sendPost = new SendPostMessage(String.format(URL_SAVE_NEW_USER_DATA, prefs.getDeviceId()), requestParams.toJsonObject(), SendPostMessage.PUT);

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {
        Util.LogDebug("New userID is saved on Brarotro Push service.");
          if (userDataListener != null)
              userDataListener.onUserDataSaved();
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Saving new userID on Brarotro Push service failed.");
          if (userDataListener != null) {
              switch (failCause) {
                  default:
                      userDataListener.onUserDataSavingFailed(OPERATION_FAILED);
                      break;
                  case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                      userDataListener.onUserDataSavingFailed(PUSH_SERVICE_NOT_AVAILABLE);
                      break;
              }
          }
      }
    });
  }

  /**
   * Registers user to a list of channels.
   *
   * @param channelList
   *          List of channels to register user to. Must not be {@code null}.
   * @param removeExistingChannels
   *          If {@code true} method will register user only to the given list and remove all previously registered channels (if any). If {@code false} method will register user to given list in addition to existing channels. In that case if user has already been registered to some of the given channels, those will
   *          be ignored.
   * @param channelRegistrationListener
   *          Pass method-specific interface to get notified on success and failure.
   */
  public void registerToChannels(List<String> channelList, boolean removeExistingChannels, final ChannelRegistrationListener channelRegistrationListener) {

    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      if (channelRegistrationListener != null)
          channelRegistrationListener.onChannelRegistrationFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
      if (channelRegistrationListener != null)
          channelRegistrationListener.onChannelRegistrationFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to proceed.");
      if (channelRegistrationListener != null)
          channelRegistrationListener.onChannelRegistrationFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    // Checked after the initialization, registration and network checks, so those failures go to
    // the listener before a null list throws.
    if (channelList == null) {
      throw new IllegalArgumentException("List of channels cannot be null.");
    }

    if (removeExistingChannels) {
      Util.LogDebug("Registering user to new channels by removing existing channels...");
    } else {
      Util.LogDebug("Registering user to additional channels...");
    }

    // Prepare json object with channels
    ChannelRegistrationModel channelsRegistrationModel = new ChannelRegistrationModel();
    channelsRegistrationModel.channelNames = channelList;
    channelsRegistrationModel.deviceId = prefs.getDeviceId();

    // The boolean is appended as text, giving "...register?removePrevious=true" or "...=false".
    SendPostMessage sendPost = new SendPostMessage(URL_CHANNEL_REGISTRATION + String.valueOf(removeExistingChannels), channelsRegistrationModel.toJsonObject());

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {
        Util.LogDebug("User is registered to the new list of channels.");
          if (channelRegistrationListener != null)
              channelRegistrationListener.onChannelsRegistered();
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Registration to channels failed.");
          if (channelRegistrationListener != null) {
              switch (failCause) {
                  default:
                      channelRegistrationListener.onChannelRegistrationFailed(OPERATION_FAILED);
                      break;
                  case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                      channelRegistrationListener.onChannelRegistrationFailed(PUSH_SERVICE_NOT_AVAILABLE);
                      break;
              }
          }
      }
    });
  }

  /**
   * Gets names of channels user is registered to.
   *
   * @param channelObtainListener
   *          required callback that will notify you with the obtained channels
   */
  public void getRegisteredChannels(final ChannelObtainListener channelObtainListener) {

    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    // Unlike the methods with an optional listener, this one requires it. It throws before any
    // other check, because every outcome is reported only through the listener.
    if (channelObtainListener == null)
      throw new IllegalArgumentException("ChannelObtainListener cannot be null.");

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
        channelObtainListener.onChannelObtainFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
        channelObtainListener.onChannelObtainFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to proceed.");
        channelObtainListener.onChannelObtainFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    Util.LogDebug("Obtaining channels user is registered to...");

    final SendPostMessage sendPost = new SendPostMessage(String.format(URL_REGISTERED_CHANNELS, prefs.getDeviceId()), SendPostMessage.GET);

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {

        String channelsJsonResponse = sendPost.getResponse();

        // A response that can't be read as a list of channels is reported as OPERATION_FAILED.
        String[] channelList = new String[] {};

        JSONObject channelsJsonObj;
        JSONArray channelsJsonArray;
        try {
          channelsJsonObj = new JSONObject(channelsJsonResponse);
          // optString yields an empty string when "channels" is absent, and parsing that as a
          // JSONArray throws, so a missing key is a failure too.
          String channelsString = channelsJsonObj.optString("channels");

          channelsJsonArray = new JSONArray(channelsString);

          channelList = new String[channelsJsonArray.length()];
          for (int i = 0; i < channelsJsonArray.length(); i++) {
            channelList[i] = channelsJsonArray.getString(i);
          }
        } catch (JSONException e) {
          Util.LogError(e.toString());
          channelObtainListener.onChannelObtainFailed(OPERATION_FAILED);
          return;
        }

        Util.LogVerbose("Found " + channelList.length + " channels.");
          channelObtainListener.onChannelsObtained(channelList);
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Obtaining channels failed.");
          switch (failCause) {
              default:
                  channelObtainListener.onChannelObtainFailed(OPERATION_FAILED);
                  break;
              case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                  channelObtainListener.onChannelObtainFailed(PUSH_SERVICE_NOT_AVAILABLE);
                  break;
          }
      }
    });
  }

  /**
   * Obtain all your unreceived notifications that were sent to your devices and confirm receipt.
   * <p>
   * <strong>Note that if you don't use this method, unreceived notifications may behave as pile-up notifications, meaning they will be saved on the server, however it will be impossible to obtain them in future requests.</strong>
   * </p>
   *
   * @param unreceivedNotificationsListener
   *          Listener to notify you with unreceived notifications.
   */
  public void getUnreceivedNotifications(final UnreceivedNotificationsListener unreceivedNotificationsListener) {

    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    // Required for the same reason as in getRegisteredChannels.
    if (unreceivedNotificationsListener == null)
      throw new IllegalArgumentException("UnreceivedNotificationsListener cannot be null.");

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
        unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
        unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to proceed.");
        unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    Util.LogDebug("Obtaining unreceived notifications and confirming delivery...");

    final SendPostMessage sendPost = new SendPostMessage(String.format(URL_UNREAD_MESSAGES, prefs.getDeviceId()), SendPostMessage.GET);

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {

        // If success response, parse all messages and return them to the user.
        String messagesJsonResponse = sendPost.getResponse();

        try {

          // The body must be a top-level JSON array. Each element is read as a string and parsed
          // again, so it may be an object or a string holding one.
          JSONArray messagesJsonArray = new JSONArray(messagesJsonResponse);

          List<PushNotification> pushList = new ArrayList<PushNotification>();

          for (int i = 0; i < messagesJsonArray.length(); i++) {
            JSONObject messageJsonObj = new JSONObject(messagesJsonArray.getString(i));

            String pushId = messageJsonObj.optString(Consts.PUSH_MESSAGE_ID);
            String mimeType = messageJsonObj.optString(Consts.PUSH_MIME_TYPE);
            String jsonData = messageJsonObj.optString(Consts.PUSH_JSON_DATA);

            // Ignore message if no data parameter
            if (TextUtils.isEmpty(jsonData)) {
              Util.LogWarn("Missing \"data\" parameter. Ignoring received notification...");
              continue;
            } else if (TextUtils.isEmpty(mimeType)) {
              // A message without mimeType is logged but not added. Any type other than text/plain
              // and text/html is dropped the same way, without a log.
              Util.LogWarn("Missing \"mimeType\" parameter. Ignoring received notification...");
            } else if (mimeType.equals(Consts.MIME_TYPE_TEXT_PLAIN) || mimeType.equals(Consts.MIME_TYPE_TEXT_HTML)) {
              PushNotification pushNotification = BrarotroNotificationHandlingUtil.fetchNotificationFromJson(pushId, -1, messageJsonObj);
              pushList.add(pushNotification);
            }
          }

          Util.LogVerbose("Found " + pushList.size() + " notifications.");
            unreceivedNotificationsListener.onUnreceivedNotificationsObtained(pushList);

        } catch (JSONException e) {
          // One malformed element discards every notification already collected in this call, and
          // only OPERATION_FAILED is reported.
          Util.LogError("Failed to parse received JSON message.");
            unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(OPERATION_FAILED);
        }
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Obtaining unreceived notifications failed.");
          switch (failCause) {
              default:
                  unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(OPERATION_FAILED);
                  break;
              case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                  unreceivedNotificationsListener.onUnreceivedNotificationsObtainFailed(PUSH_SERVICE_NOT_AVAILABLE);
                  break;
          }
      }
    });
  }

  /**
   * Notifies push notification server that notification is opened.
   * You should call this method if you don't want to use default push handling.
   * <p>
   * <strong>Note that notification may be opened multiple times if you don't send the open event to the server.</strong>
   * </p>
   *
   * @param pushId
   *          ID of the Push Id . Cannot be empty or null.
   * @param notificationOpenedListener
   *          Implementation of {@link NotificationOpenedListener} to track notification opened state , can be null
   */
  public void notifyNotificationOpened(String pushId, final NotificationOpenedListener notificationOpenedListener) {
    if (checkManifest && isDebugModeEnabled()) {
      checkManifest();
    }

    if (!isLibraryInitialized()) {
      Util.LogError("You haven't initialized the library. Please, call initialize(String senderId, String applicationId, String applicationSecret) method before calling this method.");
      if (notificationOpenedListener != null)
          notificationOpenedListener.onNotifyNotificationOpenedFailed(LIBRARY_NOT_INITIALIZED);
      return;
    }

    if (!isRegistered()) {
      Util.LogWarn("User is not registered.");
      if (notificationOpenedListener != null)
          notificationOpenedListener.onNotifyNotificationOpenedFailed(USER_NOT_REGISTERED);
      return;
    }

    if (!Util.isNetworkConnected(getContext())) {
      Util.LogError("Internet connection is not available, unable to forward notification opened event.");
      if (notificationOpenedListener != null)
          notificationOpenedListener.onNotifyNotificationOpenedFailed(INTERNET_NOT_AVAILABLE);
      return;
    }

    // The push ID is checked only after the other checks, so their failures take precedence over
    // an empty ID.
    if (TextUtils.isEmpty(pushId))
      throw new IllegalArgumentException("Push ID cannot be an empty string or null.");

    Util.LogDebug("Notification opened event forwarded to the server");

    NotificationOpenedModel notificationOpenedModel = new NotificationOpenedModel();
    notificationOpenedModel.deviceId = prefs.getDeviceId();
    notificationOpenedModel.messageId = pushId;
    SendPostMessage sendPost = new SendPostMessage(URL_NOTIFICATION_OPENED, notificationOpenedModel.toJsonObject(), SendPostMessage.PUT);

    sendPost.doInBackground(context.get(), new SendPostMessage.MessageSentListener() {

      @Override
      public void onSendSuccess() {
        Util.LogDebug("User opened notification.");
          if (notificationOpenedListener != null)
              notificationOpenedListener.onNotifyNotificationOpenedSuccess();
      }

      @Override
      public void onSendFailed(int failCause) {
        Util.LogError("Notification opened request failed.");
          if (notificationOpenedListener != null) {
              switch (failCause) {
                  default:
                      notificationOpenedListener.onNotifyNotificationOpenedFailed(OPERATION_FAILED);
                      break;
                  case SendPostMessage.MessageSentListener.ERROR_PUSH_SERVICE_NOT_AVAILABLE:
                      notificationOpenedListener.onNotifyNotificationOpenedFailed(PUSH_SERVICE_NOT_AVAILABLE);
                      break;
              }
          }

      }
    });
  }

  /**
   * Currently has no effect.
   */
  public void setGeoLocationEnabled(boolean geolocationEnabled) {
  }

  /**
   * Geolocation is currently not supported.
   *
   * @return always false.
   */
  public boolean isGeoLocationEnabled() {
    // Always false, whatever was passed to setGeoLocationEnabled.
    return false;
  }

  /**
   * Currently has no effect.
   *
   * @param location
   *          Location of current user.
   */
  public void setUserLocation(Location location) {
  }

  /**
   * Enable or disable debug mode. Make sure debugModeEnabled is set to false in release builds.
   */
  public void setDebugModeEnabled(boolean enable) {
    // The debug flag is kept in Util, so it is shared by all instances.
    Util.setDebugModeEnabled(enable);
  }

  /**
   * Checks if debug mode is enabled or disabled.
   *
   * @return true or false is debug mode enabled or disabled.
   */
  public boolean isDebugModeEnabled() {
    return Util.isDebugModeEnabled();
  }

  /**
   * <p>
   * Overrides default push handling functionalities. Call this method with true if you don't
   * want library to handle received messages and will handle push messages on your own.
   * </p>
   *
   * @param developerHandleMessage
   *          If true push will not be handled by the library and handling will be left to the
   *          developer.
   */
  public void overrideDefaultMessageHandling(boolean developerHandleMessage) {
    prefs.overrideDefaultMessageHandling(developerHandleMessage);
    prefs.save();
  }

  /**
   * Checks if developer handles push messages on its own.
   *
   * @return Boolean representing state if developer implemented push message handling.
   */
  public boolean isDefaultMessageHandlingOverriden() {
    return prefs.isDefaultMessageHandlingOverriden();
  }

  /**
   * Check manifest and AndroidManifest.xml* for permissions and services. If something from the list is missing error message will be printed.
   * Use this method only for test run to find mistakes in manifest.
   */
  public void checkManifest() {

    // Permissions
    Util.checkPushRequiredPermission(context.get().getPackageName() + Consts.GCM_PERMISSION_C2D_MESSAGE, context.get());

    Util.checkPushRequiredPermission(Consts.GCM_PERMISSION_RECEIVE, context.get());

    Util.checkPushRequiredPermission("android.permission.WAKE_LOCK", context.get());

    Util.checkPushRequiredPermission("android.permission.GET_ACCOUNTS", context.get());

    Util.checkPushRequiredPermission("android.permission.ACCESS_NETWORK_STATE", context.get());

    Util.checkPushRequiredPermission("android.permission.INTERNET", context.get());

    // Services
    Util.checkPushRequiredService(BrarotroPushService.class.getCanonicalName(), context.get());

    // Receivers
    Util.checkPushRequiredReceiver(InternalReceiver.class.getCanonicalName(), context.get());

    Util.checkPushRequiredReceiver(BrarotroPushReceiver.class.getCanonicalName(), context.get());
  }
}
