package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for registering a device to channels.
 */
public class ChannelRegistrationModel {
	public String deviceId;
	public List<String> channelNames;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("channelNames", channelNames == null ? null : new JSONArray(channelNames));
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
