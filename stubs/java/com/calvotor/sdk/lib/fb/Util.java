/* Stand-in for the Facebook library's Util: a JSON answer, or its error as a FacebookError. */
package com.calvotor.sdk.lib.fb;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null)
			throw new FacebookError(error.optString("message"));
		return json;
	}
}
