/* Stand-in for the Burstly ad library: no ad network is reached, the calls only print. */
package com.burstly.conveniencelayer;

import android.app.Activity;

public class Burstly {
	public static void onPauseActivity(Activity activity) {
		System.out.println("Burstly: pause");
	}

	public static void onResumeActivity(Activity activity) {
		System.out.println("Burstly: resume");
	}

	public static void onDestroyActivity(Activity activity) {
		System.out.println("Burstly: destroy");
	}
}
