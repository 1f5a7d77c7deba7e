package com.calvotor.sdk.agent.handler.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvotor.sdk.agent.listener.SGWebViewEventListener;
import com.calvotor.sdk.util.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog whose WebView shows one of the SDK's pages. Page actions come through
 * SGWebViewClient; the More Games page's game ids come back through the JavaScript interface
 * SGSDK.onGameIds(json), and are answered with setGameStatus({"package": installed, ...}).
 */
public class SGDialog extends Dialog {
	private static final String TAG = "SG_DIALOG : ";
	private static final String JS_INTERFACE = "SGSDK";

	private final Activity activity;
	private final SGWebViewEventListener listener;
	private final WebView webView;

	public SGDialog(Activity activity, SGWebViewEventListener listener, String url) {
		super(activity, android.R.style.Theme_NoTitleBar);
		this.activity = activity;
		this.listener = listener;
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SGWebViewClient(listener));
		webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
		webView.loadUrl(url);
		setContentView(webView);
	}

	/** Asks the page for its game ids, a JSON array of package names. */
	public void getGameIds() {
		webView.loadUrl("javascript:" + JS_INTERFACE + ".onGameIds(JSON.stringify(getGameIds()))");
	}

	/** Answers the page with whether each package that it named is installed. */
	public void getGameStatus(String gameIdsJsonStr) {
		final JSONObject status = new JSONObject();
		try {
			JSONArray ids = new JSONArray(gameIdsJsonStr);
			for (int i = 0; i < ids.length(); i++)
				status.put(ids.getString(i), isInstalled(ids.getString(i)));
		} catch (JSONException e) {
			SGLog.logError(TAG, "Invalid game ids " + gameIdsJsonStr);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:setGameStatus(" + status + ")");
			}
		});
	}

	private boolean isInstalled(String packageName) {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class PageInterface {
		@JavascriptInterface
		public void onGameIds(String gameIdsJsonStr) {
			listener.onFetchGameIds(gameIdsJsonStr);
		}
	}
}
