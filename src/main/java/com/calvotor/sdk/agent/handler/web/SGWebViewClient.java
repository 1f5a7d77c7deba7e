package com.calvotor.sdk.agent.handler.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.agent.listener.SGWebViewEventListener;
import com.calvotor.sdk.util.SGLog;

/**
 * Follows the SDK's pages: a finished page closes the progress dialog and is reported, and the
 * page's actions, navigations to sgsdk://ACTION, go to the listener with a login listener that
 * logs the outcome.
 */
public class SGWebViewClient extends WebViewClient {
	private static final String TAG = "SG_WEBVIEW_CLIENT : ";
	private static final String SCHEME = "sgsdk://";
	/**
	 * Static, so one progress dialog is shared by all clients; createProgressDialog dismisses any
	 * earlier one before showing a new one.
	 */
	private static ProgressDialog progressDialog;

	private final SGWebViewEventListener listener;
	private final SGWebLoginListener loginListener = new SGWebLoginListener() {
		public void onLoginComplete(Bundle values) {
			SGLog.logInfo(TAG, "Login complete");
		}

		public void onLoginError(String error) {
			SGLog.logError(TAG, "Login failed: " + error);
		}
	};

	public SGWebViewClient(SGWebViewEventListener listener) {
		this.listener = listener;
	}

	public static void createProgressDialog(Context context) {
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(context, null, "Loading...", true);
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// The field is cleared even when the dialog is no longer showing, so a second dismiss
			// does nothing.
			progressDialog = null;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		dismissProgressDialog();
		listener.onLoadComplete(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every non-sgsdk URL itself.
		if (!url.startsWith(SCHEME))
			return false;
		String action = url.substring(SCHEME.length());
		if (action.equals("loginAndOptOut"))
			listener.handleLoginAndOptOut(loginListener);
		else if (action.equals("loginAndNoOptOut"))
			listener.handleLoginAndNoOptOut(loginListener);
		else if (action.equals("cancelAndOptOut"))
			listener.handleCancelAndOptOut(loginListener);
		else if (action.equals("cancelAndNoOptOut"))
			listener.handleCancelAndNoOptOut(loginListener);
		else if (action.equals("logout"))
			listener.handleLogout(loginListener);
		else if (action.equals("cancel"))
			listener.handleCancel(loginListener);
		else
			SGLog.logWarn(TAG, "Unknown page action " + url);
		return true;
	}
}
