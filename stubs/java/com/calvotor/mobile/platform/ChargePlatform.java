/*
 * Stand-in for the billing platform. No store can be reached here, so it answers unpaid: a
 * charge starts and fails, and nothing is charged. Only a test's own call to setPaid switches
 * it to paid, after which a charge succeeds and the point counts as charged.
 */
package com.calvotor.mobile.platform;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class ChargePlatform {
	private static final Set<Integer> sCharged = new HashSet<Integer>();
	private static ChargeListener sListener;
	private static boolean sPaid;

	public static void init(Activity activity) {
	}

	public static void setHoldOnLogicEvent(boolean hold) {
	}

	public static void setChargeDialogEventHide(boolean hide) {
	}

	public static void setListener(ChargeListener listener) {
		sListener = listener;
	}

	public static void setPaid(boolean paid) {
		sPaid = paid;
		if (!paid)
			sCharged.clear();
	}

	public static boolean isChargedByIndex(int index) {
		return sCharged.contains(index);
	}

	public static boolean chargeByIndex(int index) {
		if (sListener == null)
			return false;
		sListener.chargeStart(index);
		if (sPaid) {
			sCharged.add(index);
			sListener.chargeSuccessed(index);
		} else
			sListener.chargeFailed(index);
		return true;
	}
}
