package com.brarotro.push.lib.model;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for changing the device's user data. Only the fields that were set are sent: null
 * strings and an offset of {@link Consts#TIME_ZONE_OFFSET_UNSET} are left out.
 */
public class UserDataModel {
	public String userId;
	public String phoneNumber;
	public String phoneRegistrationId;
	public int timeZoneOffset = Consts.TIME_ZONE_OFFSET_UNSET;

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			// put with a null value leaves the key out
			json.put("userId", userId);
			json.put("phoneNumber", phoneNumber);
			json.put("phoneRegistrationId", phoneRegistrationId);
			if (timeZoneOffset != Consts.TIME_ZONE_OFFSET_UNSET) {
				json.put("timeZoneOffset", timeZoneOffset);
			}
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
		return json;
	}
}
