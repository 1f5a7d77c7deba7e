package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the game on this machine, where Robolectric is the Android host: it launches
 * the manifest's launcher activity over the stand-in engine and servers, and prints what the
 * engine was told and the views on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> game = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		System.out.println("screen:");
		print(game.get().getWindow().getDecorView(), "  ");
		game.pause().stop();
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
