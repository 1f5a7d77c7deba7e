package com.calvotor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State that the SDK's handlers share: the game's key and id, the application's meta-data, a
 * main-thread handler and the values kept in SharedPreferences.
 */
public class SGSharedVars {
	private static final String TAG = "SG_SHARED_VARS : ";

	private final Context context;
	private final String gameKey;
	private final String gameId;
	private final SharedPreferences prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int frequencyCount = 0;

	public SGSharedVars(Context context, String gameKey, String gameId) {
		this.context = context;
		this.gameKey = gameKey;
		this.gameId = gameId;
		prefs = context.getSharedPreferences("sg_agent", Context.MODE_PRIVATE);
	}

	/** The value of the application's meta-data under key, or null. */
	public Object getBundle(String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getAppName() {
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}

	public String getSegaGameId() {
		return gameId;
	}

	public String getSegaAPIKey() {
		return gameKey;
	}

	public Handler getHandler() {
		return handler;
	}

	public void storeKeyValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void storeKeyValues(Map<String, String> keyValues) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : keyValues.entrySet())
			editor.putString(entry.getKey(), entry.getValue());
		editor.commit();
	}

	/** The stored text under key, or "" when none is stored. */
	public String getKey(String key) {
		return prefs.getString(key, "");
	}

	public boolean isKeyPresent(String key) {
		return prefs.contains(key);
	}

	public void clearKeys(List<String> keys) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys)
			editor.remove(key);
		editor.commit();
	}

	public void removeKeys(List<String> keys) {
		clearKeys(keys);
	}

	public void storeBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBooleanKeyPresent(String key) {
		return prefs.getBoolean(key, false);
	}

	public void storeIntValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	/** Counts its calls; true on every call whose count is a multiple of the stored frequency (1 if none). */
	public synchronized boolean isFrequencyMatched() {
		frequencyCount++;
		return frequencyCount % prefs.getInt("frequency", 1) == 0;
	}

	public void clearMetricsId() {
		prefs.edit().remove("mat_id").commit();
	}

	/** Stores the metrics id of the identity host's answer, {"mid": id}, under mat_id. */
	public void checkAndStoreMetricsId(String response) {
		try {
			String metricsId = new JSONObject(response).optString("mid");
			if (metricsId.length() > 0)
				storeKeyValue("mat_id", metricsId);
			else
				SGLog.logWarn(TAG, "No metrics id in " + response);
		} catch (JSONException e) {
			SGLog.logError(TAG, "Invalid metrics id answer " + response);
		}
	}
}
