package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body telling the service that a notification was opened.
 */
public class NotificationOpenedModel {
	public String deviceId;
	public String messageId;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("messageId", messageId);
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
