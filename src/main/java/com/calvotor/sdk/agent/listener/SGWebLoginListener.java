package com.calvotor.sdk.agent.listener;

import android.os.Bundle;

/**
 * Told the outcome of a SEGA ID login.
 */
public interface SGWebLoginListener {
	void onLoginComplete(Bundle values);

	void onLoginError(String error);
}
