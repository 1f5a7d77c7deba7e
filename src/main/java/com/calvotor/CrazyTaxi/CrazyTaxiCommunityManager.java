/*
 * Controls the community agent with the init value: only when it is 1 does init start SGAgent on
 * the UI thread, and only then do the login, login-state, SEGA ID screen and activity-result
 * methods do anything. For other values they return false or do nothing. setActivity must be
 * called first. Its checkNetwork also accepts a connected Ethernet network.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.calvotor.sdk.agent.SGAgent;

import java.io.IOException;

public class CrazyTaxiCommunityManager {
	private static Activity mActivity = null;
	
	private static int mParam = 0;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * mParam is set before the runnable is posted, so the checks in the other methods apply at
	 * once, even before the agent has been initialised.
	 */
	public static void init(final int param) {
		mParam = param;
		if (param == 1) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					initCommunity(param);
				}
			});
		}
	}
	
	public static void initCommunity(int param) {
		SGAgent.init(mActivity, "YOUR_SEGA_APP_KEY", "YOUR_SEGA_GAME_ID");
	}
	
	public static boolean isLoginRequested() {
		// The first call only creates the marker file and reports false
		boolean b = false;
		if (mParam == 1) {
			try {
				mActivity.openFileInput("segaid_requested").close();
				b = true;
			} catch(IOException e) {
				// If the marker cannot be created, the method returns true, the same as when the
				// marker already exists.
				try {
					mActivity.openFileOutput("segaid_requested", Activity.MODE_PRIVATE).close();
				} catch(IOException e2) {
					b = true;
				}
			}
		}
		return b;
	}
	
	public static void showSegaID() {
		if (mParam == 1) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The network check runs inside the UI-thread runnable, and its toast is
					// posted to the UI thread again.
					if (checkNetwork())
						SGAgent.checkAndShowSegaIdScreen(mActivity, true);
				}
			});
		}
	}
	
	public static boolean isSegaIDLoggedIn() {
		if (mParam != 1)
			return false;
		return SGAgent.isPlayerLoggedIn();
	}
	
	/**
	 * Passes activity results to the agent's Facebook instance only when the mode value is 1.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mParam == 1) {
			SGAgent.getFacebookInstance().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Checks mobile, then Wi-Fi, then Ethernet, and returns true on the first one that is
	 * connected.
	 */
	private static boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo mi = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mi != null && mi.getState() == NetworkInfo.State.CONNECTED) return true;
			NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wi != null && wi.getState() == NetworkInfo.State.CONNECTED) return true;
			NetworkInfo ei = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (ei != null && ei.getState() == NetworkInfo.State.CONNECTED) return true;
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, "Network Unavailable", Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}
}
