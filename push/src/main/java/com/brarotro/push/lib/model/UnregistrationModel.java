package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for unregistering a device.
 */
public class UnregistrationModel {
	public String deviceId;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
