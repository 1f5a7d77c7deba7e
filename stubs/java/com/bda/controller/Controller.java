/*
 * Stand-in for the MOGA controller library. No controller device is here, so none connects by
 * itself; getListener hands the registered listener to whoever plays the device.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	private ControllerListener mListener;

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		mListener = listener;
	}

	public ControllerListener getListener() {
		return mListener;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
		mListener = null;
	}
}
