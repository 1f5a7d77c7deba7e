/*
 * Stand-in for the Facebook library that the SDK carries. No sign-in service can be reached
 * here: authorize signs in one local player, the user of this machine, and "me" answers that
 * player's profile as JSON.
 */
package com.calvotor.sdk.lib.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in at once, without the login dialog that the SDK's authorize shows before answering.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putLong("expires_in", mAccessExpires);
		listener.onComplete(values);
	}

	/** Sign-in completes inside authorize, so no activity result is waited for. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		// An expiry of 0 counts as expired here, while the SDK treats 0 as a token that never
		// expires.
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	/**
	 * Only "me" is answered, and it is built locally, while the SDK sends any path to the Graph
	 * API.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid())
				return new JSONObject().put("error", new JSONObject().put("message", "not signed in")).toString();
			if (!graphPath.equals("me"))
				return new JSONObject().put("error", new JSONObject().put("message", "unknown path " + graphPath)).toString();
			String user = System.getProperty("user.name", "player");
			return new JSONObject().put("id", String.valueOf(user.hashCode() & 0x7fffffff)).put("username", user)
					.put("email", user + "@localhost").toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
