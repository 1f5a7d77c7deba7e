/* Stand-in for the Burstly interstitial: no ad is fetched. */
package com.burstly.conveniencelayer;

public class BurstlyInterstitial {
	public void showAd() {
		System.out.println("Burstly: interstitial shown");
	}
}
