/*
 * Stand-in for the Noah ad library: no ad network is reached. It keeps whether the app has
 * connected, which the banner-wall flag reports, and prints each call.
 */
package jp.noahapps.sdk;

import android.app.Activity;

public class Noah {
	private static boolean sConnected;

	public static void connect(Activity activity, String appId, String secretKey, int mode, String offerId) {
		sConnected = true;
		System.out.println("Noah: connect " + appId);
	}

	public static void getBannerView(int size) {
		System.out.println("Noah: banner view " + size);
	}

	public static boolean getBannerWallFlag() {
		return sConnected;
	}

	public static void setBannerEffect(int effect) {
	}

	public static void onPause() {
	}
}
