/*
 * Wraps one private SharedPreferences file, "PREFS_PRIVATE", which holds the push library's
 * registration identity, user data, notification appearance, quiet-time, location, geo-area and
 * time-zone settings. Every setter only stages a value on a single editor created in the
 * constructor. Nothing reaches storage until save() commits it. Several clearing methods and
 * registrationDataToPrefs call save() themselves, so they also commit whatever other setters had
 * staged. Every getter reads the committed file, so a value that was set but not yet saved is not
 * seen by a getter. Lists, objects and vibration patterns are stored as JSON text and parsed again
 * on each read.
 */
package com.brarotro.push.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarotro.push.RegistrationData;
import com.brarotro.push.lib.model.RegistrationModel;
import com.brarotro.push.lib.model.UnregistrationModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains getters and setters for storing some privately used values in application.
 */
public class Prefs {

    /**
     * Both are assigned once in the constructor. The one editor collects every setter's change,
     * and a single save() commits them all together.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Mirror fields: each getter overwrites its field with the value it just read, and the
     * JSON-backed setters store the text they stage. No getter returns a field instead of reading
     * prefs, so these never serve as a cache.
     */
    private int applicationVersion = Integer.MIN_VALUE;
    private String applicationName = "";
    private String senderId = "";
    private String applicationId = "";
    private String applicationSecret = "";
    private String deviceId = "";
    private String phoneRegistrationId = "";
    private String userId = "";
    private String channels = "";
    private String additionalInfo = "";
    private String phoneNumber = "";

    private String packageName = "";
    private boolean quietTime;
    private int startQuietHour = -1;
    private int startQuietMinute = -1;
    private int endQuietHour = -1;
    private int endQuietMinute = -1;
    private boolean checkTimeZoneAutomatically;
    private int timeZoneOffset;
    private boolean timeZoneChanged;
    private boolean developerHandleMessage;
    private boolean locationEnabled;
    private boolean usingCustomLocationService;
    private int locationSendingInterval;
    private String locationLatitude;
    private String locationLongitude;
    private long locationTimeSaved;
    private long locationTimeSent;
    private boolean liveGeoEnabled;
    private String visitedAreaIds = "";
    private String activeAreaIds = "";
    private String liveGeoRequestType = "";
    private String messageId = "";

    private int icon;
    private String tickerText;
    private int sound = -1;
    private int vibration = -1;
    private int lights = -1;
    private int lightsColor = -1;
    private int lightsOnMS = -1;
    private int lightsOffMS = -1;
    private int soundResourceId = -1;
    private String vibrationPattern = "";
    private int layoutId;
    private int titleId;
    private int textId;
    private int dateId;
    private int imageId;
    private int imageDrawableId;

    /**
     * Uses the application context so this object does not keep a shorter-lived context alive.
     * Each instance gets its own editor, so changes staged on one instance are committed only by
     * that instance's save().
     */
    public Prefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns "" both when prefs is null and when the key is absent, so a stored empty string
     * looks the same as a missing one.
     */
    private String getStringValue(String key) {
        if (prefs == null) {
            return "";
        }
        return prefs.getString(key, "");
    }

    /**
     * Stages only; the value is written when save() commits.
     */
    private void setStringValue(String key, String value) {
        if (editor == null) {
            return;
        }
        editor.putString(key, value);
    }

    /**
     * Uses the same "applicationName" key as getApplicationName and setApplicationName, so both
     * pairs read and write one stored value.
     */
    public String getAppName() {
        return getStringValue("applicationName");
    }

    public void setAppName(String value) {
        setStringValue("applicationName", value);
    }

    /**
     * Integer.MIN_VALUE is returned both when prefs is null and when no version has been stored.
     */
    public int getApplicationVersion() {
        if (prefs == null) {
            return Integer.MIN_VALUE;
        }
        applicationVersion = prefs.getInt("applicationVersion", Integer.MIN_VALUE);
        return applicationVersion;
    }

    public void setApplicationVersion(int appVersion) {
        if (editor == null) {
            return;
        }
        // A stored Integer.MIN_VALUE cannot be told apart from no version when it is read back.
        editor.putInt("applicationVersion", appVersion);
    }

    public String getApplicationName() {
        if (prefs == null) {
            return "";
        }
        applicationName = prefs.getString("applicationName", "");
        return applicationName;
    }

    public void setApplicationName(String appName) {
        if (editor == null) {
            return;
        }
        editor.putString("applicationName", appName);
    }

    public String getSenderId() {
        if (prefs == null) {
            return "";
        }
        senderId = prefs.getString("senderId", "");
        return senderId;
    }

    public void setSenderId(String senderId) {
        if (editor == null) {
            return;
        }
        editor.putString("senderId", senderId);
    }

    public String getApplicationId() {
        if (prefs == null) {
            return "";
        }
        applicationId = prefs.getString("applicationId", "");
        return applicationId;
    }

    public void setApplicationId(String appId) {
        if (editor == null) {
            return;
        }
        editor.putString("applicationId", appId);
    }

    public String getApplicationSecret() {
        if (prefs == null) {
            return "";
        }
        applicationSecret = prefs.getString("applicationSecret", "");
        return applicationSecret;
    }

    public void setApplicationSecret(String appsecret) {
        if (editor == null) {
            return;
        }
        editor.putString("applicationSecret", appsecret);
    }

    public String getDeviceId() {
        if (prefs == null) {
            return "";
        }
        deviceId = prefs.getString("deviceId", "");
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        if (editor == null) {
            return;
        }
        editor.putString("deviceId", deviceId);
    }

    /**
     * Stored under the key "registrationId" while the mirror field is phoneRegistrationId.
     * removeRegistrationId deletes this key and commits.
     */
    public String getRegistrationId() {
        if (prefs == null) {
            return "";
        }
        phoneRegistrationId = prefs.getString("registrationId", "");
        return phoneRegistrationId;
    }

    public void setRegistrationId(String registrationId) {
        if (editor == null) {
            return;
        }
        editor.putString("registrationId", registrationId);
    }

    public String getUserId() {
        if (prefs == null) {
            return "";
        }
        userId = prefs.getString("userId", "");
        return userId;
    }

    public void setUserId(String userId) {
        if (editor == null) {
            return;
        }
        editor.putString("userId", userId);
    }

    /**
     * Parses the stored JSON array text, with a default of "[]" so an absent key gives an empty
     * list. Each element goes through toString, so a stored [1,"news"] comes back as ["1","news"].
     * Returns null, not an empty list, when prefs is null.
     */
    public List<String> getChannels() {
        if (prefs == null) {
            return null;
        }
        channels = prefs.getString("channels", "[]");
        List<String> channelList = new ArrayList<String>();
        // If the stored text is not a valid JSON array, the constructor throws before any element
        // is added, so the error is logged and an empty list is returned.
        try {
            JSONArray channelsJson = new JSONArray(channels);
            for (int i = 0; i < channelsJson.length(); i++) {
                channelList.add(channelsJson.opt(i).toString());
            }
            return channelList;
        } catch (JSONException e) {
            Util.LogError("Failed to create JSON array of channels. Error: " + e.toString());
        }
        return channelList;
    }

    /**
     * Serializes the list to JSON array text, e.g. a list of a and b is staged as ["a","b"].
     * getChannels reverses this once save() has run.
     */
    public void setChannels(List<String> channels) {
        if (editor == null) {
            return;
        }
        JSONArray channelsJsonArr = new JSONArray(channels);
        this.channels = channelsJsonArr.toString();
        editor.putString("channels", this.channels);
    }

    /**
     * Unlike the list getters, this does not catch parse errors: malformed stored text makes the
     * JSONObject constructor throw JSONException to the caller, which is why
     * prefsToRegistrationModel declares it too. An absent key gives an empty object through the
     * "{}" default.
     */
    public JSONObject getAdditionalInfo() throws JSONException {
        if (prefs == null) {
            return null;
        }
        additionalInfo = prefs.getString("additionalInfo", "{}");
        return new JSONObject(additionalInfo);
    }

    /**
     * additionalInfo must be non-null, because toString is called on it before anything is staged.
     */
    public void setAdditionalInfo(JSONObject additionalInfo) {
        if (editor == null) {
            return;
        }
        this.additionalInfo = additionalInfo.toString();
        editor.putString("additionalInfo", this.additionalInfo);
    }

    public String getPhoneNumber() {
        if (prefs == null) {
            return "";
        }
        phoneNumber = prefs.getString("phoneNumber", "");
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (editor == null) {
            return;
        }
        editor.putString("phoneNumber", phoneNumber);
    }

    public String getPackageName() {
        if (prefs == null) {
            return "";
        }
        packageName = prefs.getString("packageName", "");
        return packageName;
    }

    public void setPackageName(String packageName) {
        if (editor == null) {
            return;
        }
        editor.putString("packageName", packageName);
    }

    public String getMessageId() {
        if (prefs == null) {
            return "";
        }
        messageId = prefs.getString("messageId", "");
        return messageId;
    }

    public void setMessageId(String messageId) {
        if (editor == null) {
            return;
        }
        editor.putString("messageId", messageId);
    }

    /**
     * Stored under "developerHandleMessage". False both when prefs is null and when nothing has
     * been stored.
     */
    public boolean isDefaultMessageHandlingOverriden() {
        if (prefs == null) {
            return false;
        }
        developerHandleMessage = prefs.getBoolean("developerHandleMessage", false);
        return developerHandleMessage;
    }

    public void overrideDefaultMessageHandling(boolean value) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("developerHandleMessage", value);
    }

    /**
     * -1 marks an hour that was never stored. The start and end hours and minutes are four
     * independent keys, and nothing here range-checks them or keeps them consistent, so a value
     * such as 25 is stored as given.
     */
    public int getStartQuietHour() {
        if (prefs == null) {
            return -1;
        }
        startQuietHour = prefs.getInt("startQuietHour", -1);
        return startQuietHour;
    }

    public void setStartQuietHour(int startQuietHour) {
        if (editor == null) {
            return;
        }
        editor.putInt("startQuietHour", startQuietHour);
    }

    public int getEndQuietHour() {
        if (prefs == null) {
            return -1;
        }
        endQuietHour = prefs.getInt("endQuietHour", -1);
        return endQuietHour;
    }

    public void setEndQuietHour(int endQuietHour) {
        if (editor == null) {
            return;
        }
        editor.putInt("endQuietHour", endQuietHour);
    }

    /**
     * The flag is stored apart from the hour and minute keys, and reading it does not check that a
     * window has been set.
     */
    public boolean isQuietTime() {
        if (prefs == null) {
            return false;
        }
        quietTime = prefs.getBoolean("quietTime", false);
        return quietTime;
    }

    public void setQuietTime(boolean quietTime) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("quietTime", quietTime);
    }

    public int getStartQuietMinute() {
        if (prefs == null) {
            return -1;
        }
        startQuietMinute = prefs.getInt("startQuietMinute", -1);
        return startQuietMinute;
    }

    public void setStartQuietMinute(int startQuietMinute) {
        if (editor == null) {
            return;
        }
        editor.putInt("startQuietMinute", startQuietMinute);
    }

    public int getEndQuietMinute() {
        if (prefs == null) {
            return -1;
        }
        endQuietMinute = prefs.getInt("endQuietMinute", -1);
        return endQuietMinute;
    }

    public void setEndQuietMinute(int endQuietMinute) {
        if (editor == null) {
            return;
        }
        editor.putInt("endQuietMinute", endQuietMinute);
    }

    /**
     * -1 when nothing is stored. removeNotificationBuilderData deletes this key, so after that
     * call this getter returns -1 again.
     */
    public int getSound() {
        if (prefs == null) {
            return -1;
        }
        sound = prefs.getInt("sound", -1);
        return sound;
    }

    public void setSound(int value) {
        if (editor == null) {
            return;
        }
        editor.putInt("sound", value);
    }

    public int getVibration() {
        if (prefs == null) {
            return -1;
        }
        vibration = prefs.getInt("vibration", -1);
        return vibration;
    }

    public void setVibration(int value) {
        if (editor == null) {
            return;
        }
        editor.putInt("vibration", value);
    }

    /**
     * Stored under "light", singular, while the field is named lights.
     */
    public int getLight() {
        if (prefs == null) {
            return -1;
        }
        lights = prefs.getInt("light", -1);
        return lights;
    }

    public void setLight(int value) {
        if (editor == null) {
            return;
        }
        editor.putInt("light", value);
    }

    /**
     * lightsColor, lightsOnMS and lightsOffMS are not among the keys removeNotificationBuilderData
     * deletes, so they keep their values after that call.
     */
    public int getLightsColor() {
        if (prefs == null) {
            return -1;
        }
        lightsColor = prefs.getInt("lightsColor", -1);
        return lightsColor;
    }

    public void setLightsColor(int lightsColor) {
        if (editor == null) {
            return;
        }
        editor.putInt("lightsColor", lightsColor);
    }

    public int getLightsOnMS() {
        if (prefs == null) {
            return -1;
        }
        lightsOnMS = prefs.getInt("lightsOnMS", -1);
        return lightsOnMS;
    }

    public void setLightsOnMS(int lightsOnMS) {
        if (editor == null) {
            return;
        }
        editor.putInt("lightsOnMS", lightsOnMS);
    }

    public int getLightsOffMS() {
        if (prefs == null) {
            return -1;
        }
        lightsOffMS = prefs.getInt("lightsOffMS", -1);
        return lightsOffMS;
    }

    public void setLightsOffMS(int lightsOffMS) {
        if (editor == null) {
            return;
        }
        editor.putInt("lightsOffMS", lightsOffMS);
    }

    public int getSoundResourceId() {
        if (prefs == null) {
            return -1;
        }
        soundResourceId = prefs.getInt("soundResourceId", -1);
        return soundResourceId;
    }

    public void setSoundResourceId(int soundResourceID) {
        if (editor == null) {
            return;
        }
        editor.putInt("soundResourceId", soundResourceID);
    }

    /**
     * Parses the stored JSON array. optLong gives 0 for an element that is not a number, so a
     * stored [0,"x",300] reads as {0,0,300}. An absent key gives an empty array, and a null prefs
     * gives null rather than an empty array.
     */
    public long[] getVibrationPattern() {
        if (prefs == null) {
            return null;
        }
        vibrationPattern = prefs.getString("vibrationPattern", "[]");
        List<Long> patternList = new ArrayList<Long>();
        // When parsing fails, the list stays empty, the error is logged and a zero-length array is
        // still returned.
        try {
            JSONArray pattern = new JSONArray(vibrationPattern);
            for (int i = 0; i < pattern.length(); i++) {
                patternList.add(pattern.optLong(i));
            }
        } catch (JSONException e) {
            Util.LogError("Failed to create JSON array for vibration pattern. Error: " + e.toString());
        }
        // Copies into a primitive array whose length equals the number of parsed elements, e.g.
        // three for [0,200,300], unboxing each Long.
        long[] patternArray = new long[patternList.size()];
        for (int i = 0; i < patternList.size(); i++) {
            patternArray[i] = patternList.get(i);
        }
        return patternArray;
    }

    /**
     * Each element is appended as a JSON number, so {0,200,300} is staged as the text [0,200,300].
     * A null array throws NullPointerException in the loop before anything is staged.
     */
    public void setVibrationPattern(long[] vibrationPatternLong) {
        if (editor == null) {
            return;
        }
        JSONArray vibrationPatternJson = new JSONArray();
        for (long pattern : vibrationPatternLong) {
            vibrationPatternJson.put(pattern);
        }
        this.vibrationPattern = vibrationPatternJson.toString();
        editor.putString("vibrationPattern", this.vibrationPattern);
    }

    public String getTickerText() {
        if (prefs == null) {
            return "";
        }
        tickerText = prefs.getString("tickerText", "");
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        if (editor == null) {
            return;
        }
        editor.putString("tickerText", tickerText);
    }

    /**
     * Reads the "icon" key that setIcon writes; -1 when nothing is stored.
     */
    public int getIconDrawableId() {
        if (prefs == null) {
            return -1;
        }
        icon = prefs.getInt("icon", -1);
        return icon;
    }

    public void setIcon(int icon) {
        if (editor == null) {
            return;
        }
        editor.putInt("icon", icon);
    }

    /**
     * -1 when nothing is stored, while the field itself starts at 0 until the first read.
     */
    public int getLayoutId() {
        if (prefs == null) {
            return -1;
        }
        layoutId = prefs.getInt("layoutId", -1);
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        if (editor == null) {
            return;
        }
        editor.putInt("layoutId", layoutId);
    }

    public int getTitleId() {
        if (prefs == null) {
            return -1;
        }
        titleId = prefs.getInt("titleId", -1);
        return titleId;
    }

    public void setTitleId(int titleId) {
        if (editor == null) {
            return;
        }
        editor.putInt("titleId", titleId);
    }

    /**
     * The text view id is kept under the key "remoteMessageId", not "textId". setTextId and
     * removeNotificationBuilderData use the same key.
     */
    public int getTextId() {
        if (prefs == null) {
            return -1;
        }
        textId = prefs.getInt("remoteMessageId", -1);
        return textId;
    }

    public void setTextId(int remoteMessageId) {
        if (editor == null) {
            return;
        }
        editor.putInt("remoteMessageId", remoteMessageId);
    }

    public int getDateId() {
        if (prefs == null) {
            return -1;
        }
        dateId = prefs.getInt("dateId", -1);
        return dateId;
    }

    public void setDateId(int dateId) {
        if (editor == null) {
            return;
        }
        editor.putInt("dateId", dateId);
    }

    public int getImageId() {
        if (prefs == null) {
            return -1;
        }
        imageId = prefs.getInt("imageId", -1);
        return imageId;
    }

    public void setImageId(int imageId) {
        if (editor == null) {
            return;
        }
        editor.putInt("imageId", imageId);
    }

    /**
     * Stored under "image", a key separate from the "imageId" used by getImageId.
     */
    public int getImageDrawableId() {
        if (prefs == null) {
            return -1;
        }
        imageDrawableId = prefs.getInt("image", -1);
        return imageDrawableId;
    }

    public void setImageDrawableId(int notificationDrawableIcon) {
        if (editor == null) {
            return;
        }
        editor.putInt("image", notificationDrawableIcon);
    }

    /**
     * Stages phone number, user id, channels and additional info from registrationData, then
     * commits them in one save(), together with anything else already staged on the editor. Device
     * and registration ids are not touched. The JSONObject is built before any setter runs.
     */
    public void registrationDataToPrefs(RegistrationData registrationData) {
        JSONObject additionalInfoJson = new JSONObject(registrationData.getAdditionalInfo());
        setPhoneNumber(registrationData.getPhoneNumber());
        setUserId(registrationData.getUserId());
        setChannels(registrationData.getChannels());
        setAdditionalInfo(additionalInfoJson);
        save();
    }

    /**
     * Fills the model from committed values only, so setters called since the last save() are not
     * reflected. timeZoneOffset is Consts.TIME_ZONE_OFFSET_UNSET when none was stored. Throws
     * JSONException when the stored additional info is not valid JSON.
     */
    public RegistrationModel prefsToRegistrationModel() throws JSONException {
        RegistrationModel model = new RegistrationModel();
        model.deviceId = getDeviceId();
        model.phoneRegistrationId = getRegistrationId();
        model.userId = getUserId();
        model.channelNames = getChannels();
        model.additionalInfo = getAdditionalInfo();
        model.timeZoneOffset = getTimeZoneOffset();
        model.phoneNumber = getPhoneNumber();
        return model;
    }

    /**
     * Copies only the stored device id into the model.
     */
    public UnregistrationModel prefsToUnregistrationModel() {
        UnregistrationModel model = new UnregistrationModel();
        model.deviceId = getDeviceId();
        return model;
    }

    /**
     * Rebuilds phone number, channels and user id. Additional info is not copied back, although
     * registrationDataToPrefs stores it.
     */
    public RegistrationData prefsToUserRelatedData() {
        RegistrationData data = new RegistrationData();
        data.setPhoneNumber(getPhoneNumber());
        data.setChannels(getChannels());
        data.setUserId(getUserId());
        return data;
    }

    /**
     * Deletes the four keys that registrationDataToPrefs writes and commits at once. Device and
     * registration ids stay.
     */
    public void removeUserRelatedData() {
        if (editor == null) {
            return;
        }
        editor.remove("phoneNumber");
        editor.remove("userId");
        editor.remove("channels");
        editor.remove("additionalInfo");
        save();
    }

    public void removeRegistrationId() {
        if (editor == null) {
            return;
        }
        editor.remove("registrationId");
        save();
    }

    /**
     * Deletes the notification appearance keys under their stored names, e.g. "remoteMessageId"
     * for the text id and "image" for the drawable, and commits. Afterwards the matching getters
     * return -1, "" or an empty vibration array.
     */
    public void removeNotificationBuilderData() {
        if (editor == null) {
            return;
        }
        editor.remove("icon");
        editor.remove("tickerText");
        editor.remove("sound");
        editor.remove("vibration");
        editor.remove("light");
        editor.remove("layoutId");
        editor.remove("titleId");
        editor.remove("remoteMessageId");
        editor.remove("dateId");
        editor.remove("imageId");
        editor.remove("image");
        editor.remove("soundResourceId");
        editor.remove("vibrationPattern");
        save();
    }

    /**
     * commit() writes synchronously on the calling thread and flushes every change staged on this
     * instance's editor since the last save, whichever setter made it.
     */
    public void save() {
        if (editor == null) {
            return;
        }
        editor.commit();
    }

    public boolean isLocationEnabled() {
        locationEnabled = prefs.getBoolean("locationEnabled", false);
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("locationEnabled", locationEnabled);
    }

    /**
     * Returns DEFAULT_LOCATION_UPDATE_INTERVAL_MINUTES both when prefs is null and when no interval
     * has been stored.
     */
    public int getLocationUpdateTimeInterval() {
        if (prefs == null) {
            return Consts.DEFAULT_LOCATION_UPDATE_INTERVAL_MINUTES;
        }
        locationSendingInterval = prefs.getInt("locationSendingInterval", Consts.DEFAULT_LOCATION_UPDATE_INTERVAL_MINUTES);
        return locationSendingInterval;
    }

    /**
     * No range check: zero or a negative interval is stored as given.
     */
    public void setLocationUpdateTimeInterval(int locationSendingInterval) {
        if (editor == null) {
            return;
        }
        editor.putInt("locationSendingInterval", locationSendingInterval);
    }

    public boolean isUsingCustomLocationService() {
        if (prefs == null) {
            return false;
        }
        usingCustomLocationService = prefs.getBoolean("usingCustomLocationService", false);
        return usingCustomLocationService;
    }

    public void setUsingCustomLocationService(boolean usingCustomLocationService) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("usingCustomLocationService", usingCustomLocationService);
    }

    /**
     * Latitude and longitude are kept as strings and default to "0" rather than "" when absent or
     * when prefs is null, so a stored zero looks the same as no location.
     */
    public String getLocationLatitude() {
        if (prefs == null) {
            return "0";
        }
        locationLatitude = prefs.getString("locationLatitude", "0");
        return locationLatitude;
    }

    /**
     * No format check: the string is stored as given and read back unchanged.
     */
    public void setLocationLatitude(String locationLatitude) {
        if (editor == null) {
            return;
        }
        editor.putString("locationLatitude", locationLatitude);
    }

    public String getLocationLongitude() {
        if (prefs == null) {
            return "0";
        }
        locationLongitude = prefs.getString("locationLongitude", "0");
        return locationLongitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        if (editor == null) {
            return;
        }
        editor.putString("locationLongitude", locationLongitude);
    }

    public boolean isLiveGeoEnabled() {
        liveGeoEnabled = prefs.getBoolean("liveGeoEnabled", false);
        return liveGeoEnabled;
    }

    public void setLiveGeoEnabled(boolean liveGeoEnabled) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("liveGeoEnabled", liveGeoEnabled);
    }

    /**
     * Uses the same JSON-array parsing as getChannels: the "[]" default gives an empty list, a
     * parse failure is logged and also gives an empty list, and a null prefs gives null.
     */
    public List<String> getVisitedAreaIds() {
        if (prefs == null) {
            return null;
        }
        visitedAreaIds = prefs.getString("visitedAreaIds", "[]");
        List<String> visitedAreaIdsList = new ArrayList<String>();
        try {
            JSONArray visitedAreasJson = new JSONArray(visitedAreaIds);
            for (int i = 0; i < visitedAreasJson.length(); i++) {
                visitedAreaIdsList.add(visitedAreasJson.opt(i).toString());
            }
            return visitedAreaIdsList;
        } catch (JSONException e) {
            Util.LogError("Failed to create JSON array of visitedAreaIds. Error: " + e.toString());
        }
        return visitedAreaIdsList;
    }

    public void setVisitedAreaIds(List<String> visitedAreaIds) {
        if (editor == null) {
            return;
        }
        JSONArray visitedAreasJsonArr = new JSONArray(visitedAreaIds);
        this.visitedAreaIds = visitedAreasJsonArr.toString();
        editor.putString("visitedAreaIds", this.visitedAreaIds);
    }

    /**
     * Reads the committed list, drops every element equal to one in areaIdsForRemove (removeAll
     * removes repeated copies too), and stages the result without committing, e.g. stored
     * ["a","b","a"] minus ["a"] stages ["b"]. Call save() before another read-modify-write on this
     * key, because a second call starts again from the committed list and replaces this staged
     * result.
     */
    public void removeFromVisitedAreaIds(List<String> areaIdsForRemove) {
        if (editor == null) {
            return;
        }
        List<String> visitedAreaIds = getVisitedAreaIds();
        visitedAreaIds.removeAll(areaIdsForRemove);
        setVisitedAreaIds(visitedAreaIds);
    }

    /**
     * Adds the committed ids to the caller's own set, so the passed set is changed and duplicates
     * collapse. For example, stored ["a","b"] plus {"b","c"} stages a, b and c once each, in the
     * set's iteration order rather than insertion order. Stages without committing.
     */
    public void appendVisitedAreaIds(HashSet<String> visitedAreaIdsSet) {
        if (editor == null) {
            return;
        }
        visitedAreaIdsSet.addAll(getVisitedAreaIds());
        JSONArray visitedAreasJsonArr = new JSONArray(visitedAreaIdsSet);
        this.visitedAreaIds = visitedAreasJsonArr.toString();
        editor.putString("visitedAreaIds", this.visitedAreaIds);
    }

    /**
     * Commits at once, unlike removeFromVisitedAreaIds. Afterwards getVisitedAreaIds returns an
     * empty list through its "[]" default.
     */
    public void removeAllVisitedAreaIds() {
        if (editor == null) {
            return;
        }
        editor.remove("visitedAreaIds");
        save();
    }

    /**
     * Parsed the same way as getVisitedAreaIds, from the "activeAreaIds" key.
     */
    public List<String> getActiveAreaIds() {
        if (prefs == null) {
            return null;
        }
        activeAreaIds = prefs.getString("activeAreaIds", "[]");
        List<String> activeAreaIdsList = new ArrayList<String>();
        try {
            JSONArray activeAreaIdsJson = new JSONArray(activeAreaIds);
            for (int i = 0; i < activeAreaIdsJson.length(); i++) {
                activeAreaIdsList.add(activeAreaIdsJson.opt(i).toString());
            }
            return activeAreaIdsList;
        } catch (JSONException e) {
            Util.LogError("Failed to create JSON array of activeAreaIds. Error: " + e.toString());
        }
        return activeAreaIdsList;
    }

    public void setActiveAreaIds(List<String> activeAreaIds) {
        if (editor == null) {
            return;
        }
        JSONArray activeAreasJsonArr = new JSONArray(activeAreaIds);
        this.activeAreaIds = activeAreasJsonArr.toString();
        editor.putString("activeAreaIds", this.activeAreaIds);
    }

    /**
     * Same read-modify-stage steps as removeFromVisitedAreaIds, applied to the active area ids.
     * Not committed.
     */
    public void removeFromActiveAreaIds(List<String> areaIdsForRemove) {
        if (editor == null) {
            return;
        }
        List<String> activeAreaIds = getActiveAreaIds();
        activeAreaIds.removeAll(areaIdsForRemove);
        setActiveAreaIds(activeAreaIds);
    }

    /**
     * Like appendVisitedAreaIds: the passed set is changed, duplicates collapse and the order
     * follows the set's iteration. Not committed.
     */
    public void appendActiveAreaIds(HashSet<String> activeAreaIdsSet) {
        if (editor == null) {
            return;
        }
        activeAreaIdsSet.addAll(getActiveAreaIds());
        JSONArray activeAreasJsonArr = new JSONArray(activeAreaIdsSet);
        this.activeAreaIds = activeAreasJsonArr.toString();
        editor.putString("activeAreaIds", this.activeAreaIds);
    }

    /**
     * Adds one id to the committed list with no duplicate check, so appending "a" to ["a"] stages
     * ["a","a"]. Each call starts from the committed list, so two appends with no save() in
     * between leave only the second one staged.
     */
    public void appendActiveAreaIds(String activeAreaId) {
        if (editor == null) {
            return;
        }
        List<String> activeAreaIdsSet = getActiveAreaIds();
        activeAreaIdsSet.add(activeAreaId);
        JSONArray activeAreasJsonArr = new JSONArray(activeAreaIdsSet);
        this.activeAreaIds = activeAreasJsonArr.toString();
        editor.putString("activeAreaIds", this.activeAreaIds);
    }

    /**
     * Commits at once; getActiveAreaIds then returns an empty list.
     */
    public void removeAllActiveAreaIds() {
        if (editor == null) {
            return;
        }
        editor.remove("activeAreaIds");
        save();
    }

    /**
     * Returns null when prefs is null but "" when nothing is stored, so callers see two different
     * empty results.
     */
    public String getLiveGeoRequestType() {
        if (prefs == null) {
            return null;
        }
        liveGeoRequestType = prefs.getString("liveGeoRequestType", "");
        return liveGeoRequestType;
    }

    public void setLiveGeoRequestType(String liveGeoRequestType) {
        if (editor == null) {
            return;
        }
        editor.putString("liveGeoRequestType", liveGeoRequestType);
    }

    /**
     * 0 both when nothing is stored and when prefs is null. The long is kept exactly as
     * setLocationTimeSaved received it, with no unit enforced here.
     */
    public long getLocationTimeSaved() {
        if (prefs == null) {
            return 0;
        }
        locationTimeSaved = prefs.getLong("locationTimeSaved", 0);
        return locationTimeSaved;
    }

    public void setLocationTimeSaved(long locationSaved) {
        if (editor == null) {
            return;
        }
        editor.putLong("locationTimeSaved", locationSaved);
    }

    public long getLocationTimeSent() {
        if (prefs == null) {
            return 0;
        }
        locationTimeSent = prefs.getLong("locationTimeSent", 0);
        return locationTimeSent;
    }

    public void setLocationTimeSent(long locationSent) {
        if (editor == null) {
            return;
        }
        editor.putLong("locationTimeSent", locationSent);
    }

    /**
     * TIME_ZONE_OFFSET_UNSET is returned both when prefs is null and when no offset has been stored.
     * Callers can compare against it to detect that case.
     */
    public int getTimeZoneOffset() {
        if (prefs == null) {
            return Consts.TIME_ZONE_OFFSET_UNSET;
        }
        timeZoneOffset = prefs.getInt("timeZoneOffset", Consts.TIME_ZONE_OFFSET_UNSET);
        return timeZoneOffset;
    }

    /**
     * Nothing stops storing the value equal to Consts.TIME_ZONE_OFFSET_UNSET, which
     * getTimeZoneOffset would then return as if no offset were stored.
     */
    public void setTimeZoneOffset(int timeZoneOffset) {
        if (editor == null) {
            return;
        }
        editor.putInt("timeZoneOffset", timeZoneOffset);
    }

    /**
     * Defaults to true when nothing is stored, unlike every other boolean flag here, which
     * defaults to false.
     */
    public boolean isCheckingTimeZoneAutomatically() {
        checkTimeZoneAutomatically = prefs.getBoolean("checkTimeZoneAutomatically", true);
        return checkTimeZoneAutomatically;
    }

    public void setCheckTimeZoneAutomatically(boolean check) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("checkTimeZoneAutomatically", check);
    }

    /**
     * False until a setTimeZoneChanged(true) has been committed by save().
     */
    public boolean isTimeZoneChanged() {
        timeZoneChanged = prefs.getBoolean("timeZoneChanged", false);
        return timeZoneChanged;
    }

    public void setTimeZoneChanged(boolean zoneChanged) {
        if (editor == null) {
            return;
        }
        editor.putBoolean("timeZoneChanged", zoneChanged);
    }
}
