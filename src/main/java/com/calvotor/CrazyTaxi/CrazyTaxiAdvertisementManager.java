/*
 * Static ad helper that stores the host activity and layout from setActivity, records a mode value
 * from init, and passes display requests and lifecycle events on to the Burstly banner and
 * interstitial objects and to the Noah SDK. Work that touches views, dialogs or ads is posted to
 * the UI thread with runOnUiThread. The recorded value picks which Noah credentials onResume
 * connects with. While the Burstly fields are null, the show calls and the Burstly lifecycle
 * forwarding do nothing.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.burstly.conveniencelayer.Burstly;
import com.burstly.conveniencelayer.BurstlyBanner;
import com.burstly.conveniencelayer.BurstlyInterstitial;
import com.calvotor.sdk.agent.SGAgent;

import java.io.IOException;

import jp.noahapps.sdk.Noah;

public class CrazyTaxiAdvertisementManager {
	private static Activity mActivity = null;
	private static RelativeLayout mLayout = null;
	
	private static int mParam = 0;
	
	private static BurstlyBanner mBurstlyBanner = null;
	private static RelativeLayout mBurstlyBannerView = null;
	private static boolean mVisible = false;
	private static BurstlyInterstitial mBurstlyInterstitialLaunch = null;
	private static BurstlyInterstitial mBurstlyInterstitialReplay = null;
	private static boolean mNoahBannerFlag = false;

	/**
	 * Must run before init and before any method that posts to the UI thread or opens files,
	 * because those calls use mActivity.
	 */
	public static void setActivity(Activity activity, RelativeLayout layout) {
		mActivity = activity;
		mLayout = layout;
	}
	
	/**
	 * mParam is set later, on the UI thread. An onResume call that arrives before the runnable
	 * runs still sees the old value, which is 0 at start.
	 */
	public static void init(final int param) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				initAdvertisement(param);
			}
		});
	}
	
	public static void initAdvertisement(int param) {
		mParam = param;
	}
	
	/**
	 * The more-games screen opens only when checkNetwork reports a connected mobile or Wi-Fi
	 * network. Otherwise checkNetwork shows its own toast.
	 */
	public static void showMoreGames() {
		if (checkNetwork())
			SGAgent.showMoreGames(mActivity);
	}
	
	public static void showBanner() {
	}
	
	public static void showBurstlyBanner() {
	}

	public static void showBurstlyInterstitialLaunch() {
		// The launch interstitial is skipped the first time; a marker file records that it was requested
		try {
			// Opening for read succeeds only if the marker exists. The stream is closed at once
			// because only the file's existence matters.
			mActivity.openFileInput("burstly_requested").close();
		} catch(IOException e) {
			try {
				// On the first call the marker is created and nothing is shown. If creating it
				// fails, the inner catch falls through, the ad is shown now, and the next call
				// tries to create the marker again.
				mActivity.openFileOutput("burstly_requested", Activity.MODE_PRIVATE).close();
				return;
			} catch(IOException e2) {
			}
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				System.out.println("Show BurstlyInterstitial Launch");
				if (mBurstlyInterstitialLaunch != null)
					mBurstlyInterstitialLaunch.showAd();
			}
		});
	}
	
	public static void showBurstlyInterstitialReplay() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				System.out.println("Show BurstlyInterstitial Replay");
				if (mBurstlyInterstitialReplay != null)
					mBurstlyInterstitialReplay.showAd();
			}
		});
	}
	
	/**
	 * A change is posted only when the requested state differs from the view's current VISIBLE or
	 * INVISIBLE state. mVisible is updated right away, even when there is no view, while the view
	 * itself changes later on the UI thread.
	 */
	public static void setBannerVisable(final boolean b) {
		if (mBurstlyBannerView != null) {
			if ((b && mBurstlyBannerView.getVisibility() == View.INVISIBLE) || (!b && mBurstlyBannerView.getVisibility() == View.VISIBLE))
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// The banner is asked to show an ad only when it is becoming visible.
						// Hiding it just changes its visibility.
						if (b)
							mBurstlyBanner.showAd();
						mBurstlyBannerView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
					}
				});
		}
		mVisible = b;
	}

	/**
	 * A Noah banner is requested only if the last setBannerVisable call asked for the banner to be
	 * visible.
	 */
	public static void onNoahConnect(int g_mGameId) {
		if (mVisible)
			Noah.getBannerView(100);
	}

	public static void onNoahBannerView(int g_mGameId, View mView) {
	}
	
	public static boolean getBannerWallFlag() {
		return Noah.getBannerWallFlag();
	}
	
	public static void onPause() {
		if (mBurstlyBanner != null)
			Burstly.onPauseActivity(mActivity);
		Noah.onPause(); // Noah wall pause
	}

	/**
	 * Noah reconnects on every resume when mParam is 2 or 3. For any other value, including 0
	 * before init has run, no connection is made, but the banner effect is still set.
	 */
	public static void onResume() {
		if (mBurstlyBanner != null)
			Burstly.onResumeActivity(mActivity);
		if (mParam == 2) {
			Noah.connect(mActivity, "YOUR_NOAH_APP_ID_2", "YOUR_NOAH_SECRET_KEY_2", 0, "YOUR_NOAH_OFFER_ID_2");
		} else if (mParam == 3) {
			Noah.connect(mActivity, "YOUR_NOAH_APP_ID_3", "YOUR_NOAH_SECRET_KEY_3", 0, "YOUR_NOAH_OFFER_ID_3");
		}
		Noah.setBannerEffect(401);
	}

	public static void onDestroy() {
		if (mBurstlyBanner != null)
			Burstly.onDestroyActivity(mActivity);
	}

	/**
	 * Returns true on the first connected network, checking mobile before Wi-Fi. If the manager is
	 * null or neither network is connected, it posts a toast to the UI thread and returns false,
	 * so callers on any thread can use it.
	 */
	private static boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo mi = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mi != null && mi.getState() == NetworkInfo.State.CONNECTED) return true;
			NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wi != null && wi.getState() == NetworkInfo.State.CONNECTED) return true;
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, "Network Unavailable", Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}
}
