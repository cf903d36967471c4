package com.brarotro.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarotro.push.lib.util.Consts;

import org.json.JSONObject;

/**
 * A push notification as the Brarotro Push service sends it. Its fields are read from the
 * message's JSON under the {@link Consts} PUSH_* keys. It is Parcelable, so the library hands it
 * to the application in the NOTIFICATION_RECEIVED and NOTIFICATION_OPENED broadcasts.
 */
public class PushNotification implements Parcelable {

  private String id;
  private int notificationId;
  private String type;
  private String mimeType;
  private String message;
  private String title;
  private String url;
  private String data;
  private boolean sound;
  private boolean vibrate;
  private boolean light;
  private String additionalInfo;
  private String locationValidityTimeout;
  private String mediaData;

  /**
   * @param id message ID on the Brarotro Push service.
   * @param notificationId ID of the system notification that shows it, -1 if none is shown.
   * @param json the message as the service sent it.
   */
  public PushNotification(String id, int notificationId, JSONObject json) {
    this.id = id;
    this.notificationId = notificationId;
    type = json.optString(Consts.PUSH_TYPE);
    mimeType = json.optString(Consts.PUSH_MIME_TYPE);
    message = json.optString(Consts.PUSH_MESSAGE);
    title = json.optString(Consts.PUSH_TITLE);
    url = json.optString(Consts.PUSH_URL);
    data = json.optString(Consts.PUSH_JSON_DATA);
    sound = json.optBoolean(Consts.PUSH_SOUND);
    vibrate = json.optBoolean(Consts.PUSH_VIBRATE);
    light = json.optBoolean(Consts.PUSH_LIGHT);
    additionalInfo = json.optString(Consts.PUSH_ADD_INFO);
    locationValidityTimeout = json.optString(Consts.PUSH_LOCATION_VALIDITY);
    mediaData = json.optString(Consts.PUSH_MEDIA);
  }

  private PushNotification(Parcel in) {
    id = in.readString();
    notificationId = in.readInt();
    type = in.readString();
    mimeType = in.readString();
    message = in.readString();
    title = in.readString();
    url = in.readString();
    data = in.readString();
    sound = in.readInt() == 1;
    vibrate = in.readInt() == 1;
    light = in.readInt() == 1;
    additionalInfo = in.readString();
    locationValidityTimeout = in.readString();
    mediaData = in.readString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(id);
    out.writeInt(notificationId);
    out.writeString(type);
    out.writeString(mimeType);
    out.writeString(message);
    out.writeString(title);
    out.writeString(url);
    out.writeString(data);
    out.writeInt(sound ? 1 : 0);
    out.writeInt(vibrate ? 1 : 0);
    out.writeInt(light ? 1 : 0);
    out.writeString(additionalInfo);
    out.writeString(locationValidityTimeout);
    out.writeString(mediaData);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<PushNotification> CREATOR = new Parcelable.Creator<PushNotification>() {
    @Override
    public PushNotification createFromParcel(Parcel in) {
      return new PushNotification(in);
    }

    @Override
    public PushNotification[] newArray(int size) {
      return new PushNotification[size];
    }
  };

  /** @return message ID on the Brarotro Push service. */
  public String getId() {
    return id;
  }

  /** @return ID of the system notification, -1 if none was shown. */
  public int getNotificationId() {
    return notificationId;
  }

  public String getType() {
    return type;
  }

  /** @return "text/plain" or "text/html". */
  public String getMimeType() {
    return mimeType;
  }

  public String getMessage() {
    return message;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  /** @return the custom JSON data sent with the message. */
  public String getData() {
    return data;
  }

  public boolean getSound() {
    return sound;
  }

  public boolean getVibrate() {
    return vibrate;
  }

  public boolean getLight() {
    return light;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  /** @return epoch milliseconds until which a location based message is valid, empty if it isn't one. */
  public String getLocationValidityTimeout() {
    return locationValidityTimeout;
  }

  /** @return HTML media content to show in {@link com.brarotro.push.media.MediaActivity}. */
  public String getMediaData() {
    return mediaData;
  }
}
