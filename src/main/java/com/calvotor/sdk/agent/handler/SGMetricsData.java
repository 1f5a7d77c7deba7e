/*
 * Buffers analytics event objects in memory under a size cap and builds the upload payload from
 * them with device and app fields. addEventObjectToList appends while the running total of JSON
 * string lengths stays within 40960 characters; formatEventLogsAsJsonObject wraps all buffered
 * events with identifiers and then empties the buffer; clearEventLogs(int, int) drops only the
 * oldest entries after a partial send. Adding, formatting and partial clearing are synchronized on
 * the instance.
 */
package com.calvotor.sdk.agent.handler;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.calvotor.sdk.util.SGLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGMetricsData {
	private static final String TAG = "SGMetricsData : ";
	
	/* Just default values */
	private int publisherKey = -1;
	private String appVersion = "0.0";
	private String deviceName = null;
	/**
	 * Sent as -1 until setNetwork is called.
	 */
	private byte network = -1;
	private String uuid = null;
	/* Logs store in memory */
	private ArrayList<JSONObject> jsonObjectList = null;
	/**
	 * Sum of toString() lengths of buffered objects, counted in characters, not bytes.
	 */
	private int mCurrentMemSize = 0;

	public SGMetricsData(Context context) {
		// The device's ANDROID_ID, sent as "uid".
		uuid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		deviceName = android.os.Build.MODEL;
		mCurrentMemSize = 0;
		jsonObjectList = new ArrayList<JSONObject>();
	}

	public void setNetwork(byte network) {
		this.network = network;
	}

	public String getUuid() {
		return uuid;
	}

	public void setPublisherKey(int publisherId) {
		// Negative ids are rejected; 0 is accepted.
		if (publisherId < 0)
			throw new IllegalArgumentException(
					"invalid publisher id, please refer specs");

		this.publisherKey = publisherId;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public int getmCurrentMemSize() {
		return mCurrentMemSize;
	}

	public void setmCurrentMemSize(int mCurrentMemSize) {
		this.mCurrentMemSize = mCurrentMemSize;
	}

	public boolean areEventLogsAvailable() {
		return (jsonObjectList.size() > 0);
	}

	public void clearEventLogs() {
		if (jsonObjectList != null)
			jsonObjectList.clear();
		mCurrentMemSize = 0;
	}

	/** Clear the no of logs sent to server */
	public synchronized void clearEventLogs(int logsSent, int memSize) {
		// Removing only logs sent to server
		if (logsSent >= jsonObjectList.size()) {
			// Clamped so the sublist stays in range, e.g. 5 buffered and logsSent 8 removes 5.
			logsSent = jsonObjectList.size();
		}
		try {
			// In case of failure, we have to make sure it is cleared
			if (jsonObjectList != null)
				jsonObjectList.subList(0, logsSent).clear();
			mCurrentMemSize = mCurrentMemSize - memSize;
			// Floored at zero, e.g. 100 minus 150 leaves 0.
			if (mCurrentMemSize < 0)
				mCurrentMemSize = 0;
		} catch (Exception ex) {
			SGLog.logDebug(TAG, "Failed to clear metrics logs");
			// On any failure the whole buffer is emptied.
			clearEventLogs();
		}
	}

	public synchronized void addEventObjectToList(JSONObject obj) {
		// convert jsonObject to string and find length;
		if (obj == null) {
			SGLog.logWarn(TAG, "Empty json object");
			return;
		}
		int objLen = obj.toString().length();
		// calculate if it is still possible to add logs in memory;
		// If not just throw the logs
		if ((mCurrentMemSize + objLen) <= 40960) {
			jsonObjectList.add(obj);
			mCurrentMemSize = mCurrentMemSize + objLen;
			Log.i(TAG, "Current mem Size" + mCurrentMemSize);
		} else
			SGLog.logWarn(TAG, "Maximum event Logged. No more memory to Log");
	}

	public synchronized JSONObject formatEventLogsAsJsonObject(String fbId, String metricsid) {
		JSONArray customEventsArray = null;
		JSONObject externalIdMap = null;
		JSONObject ret = null;
		try {
			customEventsArray = new JSONArray();
			Iterator<JSONObject> itr = jsonObjectList.iterator();
			while (itr.hasNext()) {
				customEventsArray.put(itr.next());
			}

			externalIdMap = new JSONObject();
			externalIdMap.put("fb", fbId);
			LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();

			jsonMap.put("t", System.currentTimeMillis());

			jsonMap.put("uid", uuid);
			jsonMap.put("l", customEventsArray);
			jsonMap.put("mid", metricsid);
			jsonMap.put("av", appVersion);
			// ISO 639-2 three-letter language code of the default locale.
			jsonMap.put("lang", Locale.getDefault().getISO3Language());
			jsonMap.put("dv", deviceName);
			jsonMap.put("network", network);
			jsonMap.put("publisher", (publisherKey == -1) ? 1 : publisherKey);
			jsonMap.put("osv", Build.VERSION.RELEASE);
			jsonMap.put("sdkv", "2.1.3");
			jsonMap.put("ex", externalIdMap);
			/*
			 * Here, LinkedHashMap type is mentioned explicitly, to make sure
			 * that order is preserved
			 */
			JSONObject customJsonObj = prepareuserInfo();
			if (customJsonObj != null)
				jsonMap.put("usrInfo", customJsonObj);
			/* We need to wipeout the data before handing overthe to user */
			clearEventLogs();
			return ret = new JSONObject(jsonMap);
		} catch (Exception e) {
			SGLog.logError(TAG, e.getMessage());
			ret = new JSONObject();
		}
		return ret;
	}

	private static JSONObject prepareuserInfo() {
		JSONObject ret = null;
		try {
			// Currently ignoring custom data option
			JSONObject customJsonObj = new JSONObject();
			if (customJsonObj.length() > 0)
				ret = customJsonObj;
		} catch (Exception e) {
			SGLog.logError(TAG, e.getMessage());
		}
		return ret;
	}

	public int getNumEventLogs() {
		return jsonObjectList.size();
	}

}
