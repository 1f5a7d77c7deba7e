/* Stand-in for the billing platform's listener. */
package com.calvotor.mobile.platform;

public interface ChargeListener {
	void chargeStart(int index);

	void chargeSuccessed(int index);

	void chargeExit(int exitCode);

	void chargeFailed(int index);

	void chargeStateChange(String state, int index);
}
