/*
 * Builds each session and logged event as a JSON object and appends it to SGMetricsData;
 * endSession then posts the buffered events on a new thread. startSession and endSession share
 * sessionStart and sessionEnd: endSession stamps the end, and a startSession within
 * mSessionContinueTime of that end clears sessionEnd and resumes the old session without a new
 * session_start. sendLogs holds the metricsData lock only while it reads the events and builds the
 * request, and runs the network call outside it.
 */
package com.calvotor.sdk.agent.handler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calvotor.sdk.agent.handler.helper.SGMetricsHelper;
import com.calvotor.sdk.agent.listener.SGEventListener;
import com.calvotor.sdk.util.SGHttpUtil;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedVars;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns sessions and events into JSON objects in SGMetricsData, and sends the buffered ones to
 * the metrics host when a session ends. A session started again within mSessionContinueTime of
 * its end goes on instead of starting anew.
 */
public class SGMetricsHandler implements SGEventListener {
	private static final String TAG = "SG_METRICS_HANDLER : ";

	private final Context context;
	private final SGMetricsData metricsData;
	private final SGSharedVars sharedVars;
	/**
	 * Window in ms, 10 s by default, in which a restarted session continues rather than starting
	 * anew.
	 */
	private long mSessionContinueTime = 10000;
	/**
	 * Both stay 0 until the first session. sessionEnd is set back to 0 while a session runs, so a
	 * positive sessionEnd means the last session has ended.
	 */
	private long sessionStart = 0;
	private long sessionEnd = 0;

	public SGMetricsHandler(Context context, SGMetricsData metricsData, SGSharedVars sharedVars) {
		// sendLogs reads the network type from this context on a background thread.
		this.context = context.getApplicationContext();
		this.metricsData = metricsData;
		this.sharedVars = sharedVars;
		try {
			// If the package is not found, only an error is logged, and the app version in
			// SGMetricsData is not set here.
			metricsData.setAppVersion(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			SGLog.logError(TAG, e.getMessage());
		}
	}

	public void setmSessionContinueTime(long time) {
		mSessionContinueTime = time;
	}

	public void startSession(Context context) {
		long now = System.currentTimeMillis();
		// Example: a session ends at 100000 ms. A restart at 108000 ms gives 8000 <= 10000, so the
		// session continues. A restart at 111000 ms gives 11000 > 10000 and starts anew. Both
		// fields are 0 on the very first call, so that call always starts a session.
		if (sessionStart > 0 && sessionEnd > 0 && now - sessionEnd <= mSessionContinueTime) {
			sessionEnd = 0;
			return;
		}
		sessionStart = now;
		sessionEnd = 0;
		addEvent("session_start", null);
	}

	public void endSession(Context context) {
		sessionEnd = System.currentTimeMillis();
		JSONObject params = new JSONObject();
		// The duration is measured from the current sessionStart. A continued session keeps its
		// first start, so its duration includes the gap between end and restart.
		put(params, "duration", String.valueOf(sessionEnd - sessionStart));
		addEvent("session_end", params);
		// The send runs off the caller's thread because SGHttpUtil.execute blocks until the host
		// answers or a 30 s timeout hits.
		new Thread(new Runnable() {
			public void run() {
				sendLogs();
			}
		}).start();
	}

	public void logEvent(String event) {
		addEvent(event, null);
	}

	public void logEvent(String event, String value) {
		JSONObject params = new JSONObject();
		put(params, "value", value);
		addEvent(event, params);
	}

	public void logEvent(String event, String key, String[] values) {
		JSONObject params = new JSONObject();
		try {
			params.put(key, new JSONArray(values));
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}
		addEvent(event, params);
	}

	public void logEvent(String event, String[] keys, String[] values) {
		JSONObject params = new JSONObject();
		// Keys and values are paired by index, and pairing stops at the shorter array. A repeated
		// key keeps the value paired with it last.
		for (int i = 0; i < keys.length && i < values.length; i++)
			put(params, keys[i], values[i]);
		addEvent(event, params);
	}

	public void logEvent(String event, Map<String, String> eventMap) {
		addEvent(event, new JSONObject(eventMap));
	}

	public void logCaught(String tag, Throwable exception) {
		logCaught(tag, Log.getStackTraceString(exception), exception.getClass().getName());
	}

	public void logCaught(String tag, String stackTrace, String type) {
		JSONObject params = new JSONObject();
		put(params, "stack", stackTrace);
		put(params, "type", type);
		addEvent(tag, params);
	}

	private static void put(JSONObject params, String key, String value) {
		try {
			params.put(key, value);
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}
	}

	/** An event is {"n": name, "t": time in ms, "p": {params}}, "p" only when there are params. */
	private void addEvent(String name, JSONObject params) {
		JSONObject event = new JSONObject();
		try {
			event.put("n", name);
			event.put("t", System.currentTimeMillis());
			if (params != null)
				event.put("p", params);
		} catch (JSONException e) {
			SGLog.logError(TAG, e.getMessage());
		}
		metricsData.addEventObjectToList(event);
	}

	private void sendLogs() {
		HttpPost post;
		synchronized (metricsData) {
			// With nothing buffered, no request is built or sent.
			if (!metricsData.areEventLogsAvailable())
				return;
			metricsData.setNetwork(SGMetricsHelper.getUserNetworkType(context));
			post = SGMetricsHelper.constructHttpPost(metricsData.formatEventLogsAsJsonObject(
					sharedVars.getKey("fb_id"), sharedVars.getKey("mat_id")), sharedVars);
		}
		try {
			HttpResponse response = SGHttpUtil.execute(post);
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			SGLog.logInfo(TAG, "Metrics sent: " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			SGLog.logError(TAG, "Failed to send metrics " + e.getMessage());
		}
	}
}
