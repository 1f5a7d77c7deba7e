/* Stand-in for the Burstly banner: no ad is fetched. */
package com.burstly.conveniencelayer;

public class BurstlyBanner {
	public void showAd() {
		System.out.println("Burstly: banner shown");
	}
}
