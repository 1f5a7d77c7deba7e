/*
 * Test helpers around the game's launch. launch resets static game state, adds an accelerometer,
 * starts GL2JNIActivity and then starts recording System.out. told and assertTold read that
 * record, until polls the main looper, and network sets the connectivity state seen by the app.
 * The record is cleared on every launch, so each test sees only output from after its own launch.
 */
package com.calvotor.CrazyTaxi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/** What the stand-in engine is told, the game launched as a fresh process, and waiting for it. */
public final class Engine {
	private static final ByteArrayOutputStream told = new ByteArrayOutputStream();
	/**
	 * The real System.out, captured once; null until the first listen.
	 */
	private static PrintStream console;

	/** Records System.out afresh, still printing it. */
	public static synchronized void listen() {
		// System.out is replaced only once per JVM, so repeated launches do not wrap the stream
		// again. Every call still clears the record.
		if (console == null) {
			console = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					// Single bytes go through the array write, so they reach both the console and
					// the record.
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) {
					console.write(b, off, len);
					// Locked on told because other threads may print while a test reads the
					// record.
					synchronized (told) {
						told.write(b, off, len);
					}
				}
			}, true, StandardCharsets.UTF_8));
		}
		synchronized (told) {
			told.reset();
		}
	}

	public static String told() {
		synchronized (told) {
			return told.toString(StandardCharsets.UTF_8);
		}
	}

	/** Asserts that these lines were printed, in this order. */
	public static void assertTold(String... lines) {
		String all = told();
		int at = 0;
		for (String line : lines) {
			// A line matches only where it is followed by a newline. The next search starts at the
			// match plus the line's length. For example, lines "a" and "b" in "a\nb\n" match at 0,
			// then from 1 at 2.
			int found = all.indexOf(line + "\n", at);
			assertTrue("not told, in order: " + line + "\n--- told:\n" + all, found >= 0);
			at = found + line.length();
		}
	}

	public static ActivityController<GL2JNIActivity> launch() {
		// Static state left by an earlier test in the same JVM is reset before the activity is
		// built.
		GL2JNILib.mObbPath = null;
		GL2JNIView.isExit = false;
		GL2JNIView.enableTouchEvent();
		// An accelerometer is registered with the shadow sensor manager before the activity is
		// created.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<GL2JNIActivity> game = Robolectric.buildActivity(GL2JNIActivity.class).setup();
		// Recording starts after setup, so output printed during setup is not in the record.
		listen();
		return game;
	}

	/** Runs the main looper until check holds, for 30 s at most. */
	public static void until(BooleanSupplier check) throws InterruptedException {
		// 600 rounds with 50 ms sleeps give about 30 s, plus the time spent idling.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out\n--- told:\n" + told());
	}

	public static void network(Context context, boolean connected) {
		ShadowConnectivityManager shadow = shadowOf(context.getSystemService(ConnectivityManager.class));
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, connected, state);
		shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi info is removed, and the active network is either the mobile one or none.
		// Connectivity therefore follows only the connected flag.
		shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadow.setActiveNetworkInfo(connected ? mobile : null);
	}
}
