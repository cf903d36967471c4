package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for registering a device on the Brarotro Push service. Null fields and an unset
 * time zone offset are left out.
 */
public class RegistrationModel {
	public String deviceId;
	public String phoneRegistrationId;
	public String userId;
	public List<String> channelNames;
	public JSONObject additionalInfo;
	public int timeZoneOffset = Consts.TIME_ZONE_OFFSET_UNSET;
	public String phoneNumber;
	public String mcc;
	public String mnc;
	public String operatorName;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("phoneRegistrationId", phoneRegistrationId);
			json.put("userId", userId);
			json.put("channelNames", channelNames == null ? null : new JSONArray(channelNames));
			json.put("additionalInfo", additionalInfo);
			if (timeZoneOffset != Consts.TIME_ZONE_OFFSET_UNSET) {
				json.put("timeZoneOffset", timeZoneOffset);
			}
			json.put("phoneNumber", phoneNumber);
			json.put("mcc", mcc);
			json.put("mnc", mnc);
			json.put("operatorName", operatorName);
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
