package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body carrying the device's location.
 */
public class LocationModel {
	public String deviceId;
	public double latitude;
	public double longitude;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
