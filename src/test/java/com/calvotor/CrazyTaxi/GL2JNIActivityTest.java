/*
 * Robolectric tests for the game activity and its native bridge. Each test launches the activity
 * through Engine.launch and drives it with view, key and motion events, sensor readings, and
 * input-device and controller callbacks. It then checks the lines recorded through Engine.told or
 * Engine.assertTold, together with Android shadow state. GL2JNILib's static fields are read only
 * after a launch, since the tests expect the launch to fill them. Two helpers reach past the
 * public API: one fetches the registered input-device listener by reflection, the other runs exit
 * paths under a security manager that turns System.exit into an exception.
 */
package com.calvotor.CrazyTaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.input.InputManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIActivityTest {
	/**
	 * Package name used to build the expected expansion-file paths under external storage.
	 */
	private static final String PACKAGE = "com.calvotor.CrazyTaxi";

	@Test
	public void startShowsTheViewAndHandsTheActivityOn() {
		GL2JNIActivity game = Engine.launch().get();
		// The content frame's first child is the RelativeLayout set as the activity's content, and
		// the GL view must be that layout's first child.
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(game.mView, layout.getChildAt(0));
		// Masking the window flags with FLAG_FULLSCREEN gives nonzero only when that bit is set.
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(game.mView, GL2JNILib.mLibView);
		assertSame(game, GL2JNILib.mActivity);
		assertNotNull(GL2JNILib.mManager);
		assertNotNull(GL2JNILib.mVibrator);
		String obb = Environment.getExternalStorageDirectory() + "/Android/obb/" + PACKAGE + "/";
		// getPackagePath must list the patch file before the main file, both version 1, in the obb
		// directory named after the package.
		assertArrayEquals(new String[] { obb + "patch.1." + PACKAGE + ".obb", obb + "main.1." + PACKAGE + ".obb" },
				GL2JNILib.getPackagePath());
		// Each listed manager must hold this very activity in its static mActivity field once the
		// launch returns.
		for (Class<?> manager : new Class<?>[] { CrazyTaxiAdvertisementManager.class, CrazyTaxiCommunityManager.class,
				CrazyTaxiGameCenterManager.class, CrazyTaxiDownloadManager.class, CrazyTaxiChargeManager.class,
				CrazyTaxiGatherManager.class })
			assertSame(manager.getName(), game, ReflectionHelpers.getStaticField(manager, "mActivity"));
		// The controller listener, the accelerometer registration and an input-device listener
		// must all exist right after start; pauseResumeAndQuit checks the sensor registration
		// again after pause and resume.
		assertNotNull(game.mController.getListener());
		assertTrue(shadowOf(game.mSensorManager).hasListener(game.mSensorEventListener, game.mSensor));
		assertNotNull(inputDeviceListener());
	}

	@Test
	public void rendererAndLifecycleDriveTheEngine() {
		ActivityController<GL2JNIActivity> game = Engine.launch();
		// The renderer is read reflectively from the view's private mRenderer field so its
		// callbacks can be called directly.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(game.get().mView, "mRenderer");
		// The GL arguments are null; the test expects only the size to reach the engine, recorded
		// as init(800, 480).
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		// Once isExit is set, a further frame must not step the engine, and the count at the end
		// of this test relies on that.
		GL2JNIView.isExit = true;
		renderer.onDrawFrame(null);
		game.get().mView.dispatchWindowFocusChanged(true);
		game.pause().resume();
		Engine.assertTold("engine: init(800, 480)", "engine: step()", "engine: onFocusChanged(true)",
				"engine: pause()", "engine: resume()");
		// Splitting on the step() text and subtracting one counts its occurrences, e.g. one call
		// cuts the record into two pieces. This holds because later lines follow the last step(),
		// so split drops no trailing empty piece.
		assertEquals(1, Engine.told().split("step\\(\\)").length - 1);
	}

	@Test
	public void touchesReachTheEngineUnlessDisabled() {
		GL2JNIView view = Engine.launch().get().mView;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// A down touch is forwarded and getViewTouchNum reports true.
		assertTrue(GL2JNILib.getViewTouchNum());
		GL2JNILib.disableTouchEvent();
		// After disableTouchEvent, this up event must not reach the engine, and getViewTouchNum
		// then reads false.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		assertFalse(GL2JNILib.getViewTouchNum());
		GL2JNILib.enableTouchEvent();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		// Only the two down events appear, with coordinates passed as floats; the up sent while
		// touches were disabled is absent.
		assertEquals("engine: onTouchEvent(0, 1) [0 10.0 20.0]\nengine: onTouchEvent(0, 1) [0 30.0 40.0]\n",
				Engine.told());
	}

	@Test
	public void keysGoToTheEngineAndBackMenuSearchAreConsumed() {
		GL2JNIActivity game = Engine.launch().get();
		// BACK on key down and MENU on key up return true, while BUTTON_A on key up returns false.
		// All three still reach onJoyButton with the Android key codes 4, 82 and 96, and with the
		// press flag set only on key down.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertFalse(game.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		Engine.assertTold("engine: onJoyButton(4, true, false)", "engine: onJoyButton(82, false, false)",
				"engine: onJoyButton(96, false, false)");
	}

	@Test
	public void joystickCodesFollowScanCodeModelAndTouch() {
		GL2JNIActivity game = Engine.launch().get();
		assertEquals(KeyEvent.KEYCODE_BUTTON_L1, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_L1, 0x13a));
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, game.getJoystickCode(KeyEvent.KEYCODE_ENTER, 0x130));
		// This is the same key and scan code as two calls earlier, yet now it gives BACK.
		// getJoystickCode therefore depends on earlier calls, and these assertions must stay in
		// this order.
		assertEquals(KeyEvent.KEYCODE_BACK, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_L1, 0x13a));
		assertEquals(-1, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_START, 0x13b));
		assertEquals(KeyEvent.KEYCODE_BUTTON_Y, game.getJoystickCode(KeyEvent.KEYCODE_ENTER, 0x134));
		// Changing the device model changes the mapping; this test does not restore the model.
		ShadowBuild.setModel("Cardhu");
		assertEquals(-1, game.getJoystickCode(KeyEvent.KEYCODE_BACK, 0x130));
		assertEquals(KeyEvent.KEYCODE_BUTTON_START, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_L2, 0));
		assertEquals(KeyEvent.KEYCODE_BACK, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_R2, 0));
		ShadowBuild.setModel("SO-01D");
		assertEquals(KeyEvent.KEYCODE_BACK, game.getJoystickCode(KeyEvent.KEYCODE_BACK, 0x9e));
		assertEquals(KeyEvent.KEYCODE_BUTTON_B, game.getJoystickCode(KeyEvent.KEYCODE_BACK, 0x130));
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, game.getJoystickCode(KeyEvent.KEYCODE_DPAD_CENTER, 0));
		// After a touch on the view, the next lookup is expected to give -1.
		game.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(-1, game.getJoystickCode(KeyEvent.KEYCODE_BUTTON_A, 0x130));
	}

	@Test
	public void stickAndTriggersPressOnCrossingTheirThresholds() {
		GL2JNIActivity game = Engine.launch().get();
		// The X value of 0.6 presses DPAD_RIGHT (22).
		game.onGenericMotionEvent(stick(0.6f, 0, 0));
		// In this event the brake of 0.8 presses L1 (102), the X value of 0.1 releases right, and
		// the Y value of -0.5 presses DPAD_UP (19). The record shows the trigger reported before X
		// and X before Y.
		game.onGenericMotionEvent(stick(0.1f, -0.5f, 0.8f));
		// Dropping the brake to 0.2 releases L1. The stick is unchanged, so nothing else is sent,
		// and only changes across a threshold produce calls.
		game.onGenericMotionEvent(stick(0.1f, -0.5f, 0.2f));
		assertEquals("engine: onJoyButton(22, true, false)\nengine: onJoyButton(102, true, false)\n"
				+ "engine: onJoyButton(22, false, false)\nengine: onJoyButton(19, true, false)\n"
				+ "engine: onJoyButton(102, false, false)\n", Engine.told());
	}

	@Test
	public void tiltIsSwappedPerRotationAndDividedBy15() {
		GL2JNIActivity game = Engine.launch().get();
		// The sensor values are (3, 6, 9.8) and each is divided by 15, giving 0.2, 0.4 and 0.653.
		// Rotation 0 sends (y, -x), rotation 1 sends (x, y), rotation 2 sends (-y, x) and rotation
		// 3 sends (-x, -y).
		String[] expected = { "0.400, -0.200", "0.200, 0.400", "-0.400, 0.200", "-0.200, -0.400" };
		for (int rotation = 0; rotation < 4; rotation++) {
			shadowOf(game.mDisplay).setRotation(rotation);
			shadowOf(game.mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(game.mSensor).setValues(new float[] { 3, 6, 9.8f }).build());
			// The third value, 9.8 / 15 = 0.653, is the same for every rotation.
			Engine.assertTold("engine: onSensorEvent(" + expected[rotation] + ", 0.653)");
		}
	}

	@Test
	public void attachedControllerToastsAndHoldsTheWakeLockUntil15sAfterDetach() throws Exception {
		GL2JNIActivity game = Engine.launch().get();
		InputManager.InputDeviceListener devices = inputDeviceListener();
		devices.onInputDeviceAdded(7);
		devices.onInputDeviceAdded(8);
		// With two devices added, the latest toast is "notification 2" and the wake lock is held.
		assertEquals("notification 2", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		devices.onInputDeviceRemoved(7);
		// Removing one device shows "notification 3", and the record holds one active-true and one
		// active-false call.
		assertEquals("notification 3", ShadowToast.getTextOfLatestToast());
		Engine.assertTold("engine: onJoystickActive(true)", "engine: onJoystickActive(false)");
		// After 13 s the wake lock is still held. The poll on the next line then expects its
		// release, in line with a 15 s hold after detach.
		Thread.sleep(13000);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Engine.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void slidingTheGamepadOutOrInTogglesTheJoystick() {
		// The model is set before launch so that the activity sees it from creation onward.
		ShadowBuild.setModel("R800i");
		GL2JNIActivity game = Engine.launch().get();
		// A copy of the current configuration is changed, so only navigationHidden differs between
		// the two calls.
		Configuration config = new Configuration(game.getResources().getConfiguration());
		config.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
		game.onConfigurationChanged(config);
		assertEquals("notification 1", ShadowToast.getTextOfLatestToast());
		config.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
		game.onConfigurationChanged(config);
		// Hiding navigation again shows "notification 0" and turns the joystick off, reversing the
		// "notification 1" and true seen when it was shown.
		assertEquals("notification 0", ShadowToast.getTextOfLatestToast());
		Engine.assertTold("engine: onJoystickActive(true)", "engine: onJoystickActive(false)");
	}

	@Test
	public void mogaControllerKeysStickAndConnection() {
		GL2JNIActivity game = Engine.launch().get();
		ControllerListener moga = game.mController.getListener();
		// On the controller listener, a C key down maps to 99 pressed and an X key up to 100
		// released. An X axis of 0.6 presses 22, like the stick, and a connection state shows
		// "notification 2" and turns the joystick on.
		moga.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_BUTTON_C, com.bda.controller.KeyEvent.ACTION_DOWN));
		moga.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_BUTTON_X, com.bda.controller.KeyEvent.ACTION_UP));
		moga.onMotionEvent(new com.bda.controller.MotionEvent(0.6f, 0));
		moga.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		assertEquals("notification 2", ShadowToast.getTextOfLatestToast());
		Engine.assertTold("engine: onJoyButton(99, true, false)", "engine: onJoyButton(100, false, false)",
				"engine: onJoyButton(22, true, false)", "engine: onJoystickActive(true)");
	}

	@Test
	public void pauseResumeAndQuit() {
		ActivityController<GL2JNIActivity> controller = Engine.launch();
		GL2JNIActivity game = controller.get();
		// Ad setting 2 makes resume record a connect line whose id ends in 2; setting 0 at the end
		// puts it back.
		CrazyTaxiAdvertisementManager.init(2);
		// A connected joystick holds the wake lock, so pause must release it and resume take it
		// again.
		game.joystickConnected();
		controller.pause();
		assertFalse(shadowOf(game.mSensorManager).hasListener(game.mSensorEventListener));
		assertFalse(game.mWakeLock.isHeld());
		controller.resume();
		assertTrue(shadowOf(game.mSensorManager).hasListener(game.mSensorEventListener));
		assertTrue(game.mWakeLock.isHeld());
		assertTrue(CrazyTaxiAdvertisementManager.getBannerWallFlag());
		// The record must show pause, then the ad connect, then resume, in that order.
		Engine.assertTold("engine: pause()", "Noah: connect YOUR_NOAH_APP_ID_2", "engine: resume()");
		CrazyTaxiAdvertisementManager.init(0);

		NotificationManager notifications = game.getSystemService(NotificationManager.class);
		// A posted notification lets the test check that the exit path clears all notifications.
		notifications.notify(1, new android.app.Notification());
		// callExit must end in System.exit. Before that it is expected to set isExit, clear
		// notifications and drop the controller listener.
		exitBlocked(GL2JNILib::callExit);
		assertTrue(GL2JNIView.isExit);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(game.mController.getListener());
		// Destroying the activity also reaches System.exit and records exit().
		exitBlocked(controller::destroy);
		Engine.assertTold("engine: exit()");
	}

	@Test
	public void deviceFacts() {
		GL2JNIActivity game = Engine.launch().get();
		// The model is set after launch, so getModel must read it when called.
		ShadowBuild.setModel("GT-I9100");
		assertEquals("GT-I9100", GL2JNILib.getModel());
		assertEquals(35, GL2JNILib.getVersion());
		assertEquals("1.0", GL2JNILib.getVersionName());
		assertArrayEquals(new int[] { 300000, 1008000, 300000, 1008000 }, GL2JNILib.getCpuInfo());
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
		memory.availMem = 1073741824L;
		shadowOf(GL2JNILib.mManager).setMemoryInfo(memory);
		// Available memory is reported in KiB: 1073741824 bytes / 1024 = 1048576.
		assertEquals(1048576, GL2JNILib.getAvailableMemory());
		assertEquals(game.getFilesDir().toString(), GL2JNILib.getFilesDir());
		Locale.setDefault(Locale.JAPAN);
		// getLocale returns the language and the country of the default locale as two strings.
		assertArrayEquals(new String[] { "ja", "JP" }, GL2JNILib.getLocale());
		Locale.setDefault(Locale.US);
		shadowOf(GL2JNILib.mVibrator).setHasVibrator(true);
		assertTrue(GL2JNILib.hasVibrator());
		GL2JNILib.vibrate();
		// vibrate runs for 500 ms on a device that reports a vibrator.
		assertEquals(500, shadowOf(GL2JNILib.mVibrator).getMilliseconds());
	}

	@Test
	public void pagesOpenTheirAddressesAndAboutShowsADialog() {
		GL2JNIActivity game = Engine.launch().get();
		// The privacy page address depends on the default locale: a Japan locale opens a different
		// page than a US locale.
		Locale.setDefault(Locale.JAPAN);
		GL2JNILib.showPrivacyPlicy();
		assertEquals("http://publisher.example/privacypolicy/", nextPage(game));
		Locale.setDefault(Locale.US);
		GL2JNILib.showPrivacyPlicy();
		assertEquals("http://www.publisher.example/mprivacy", nextPage(game));
		GL2JNILib.showTermOfUse();
		assertEquals("http://www.publisher.example/terms/", nextPage(game));
		GL2JNILib.showLearnMore();
		// Learn more opens the store page for this package.
		assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, nextPage(game));
		GL2JNILib.showFaceBookLike();
		assertEquals("http://www.facebook.com/examplegame", nextPage(game));
		GL2JNILib.showAbout();
		assertEquals("关于", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void alarmStartsTheDownloadServiceOnlyWhileTheExpansionFileIsMissing() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		new CrazyTaxiAlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CrazyTaxiDownloaderService.class.getName(), started.getComponent().getClassName());
		CrazyTaxiDownloaderService service = Robolectric.buildService(CrazyTaxiDownloaderService.class, started)
				.create().startCommand(0, 1).get();
		// With the main expansion file absent, the alarm starts the downloader service, and that
		// service stops itself after one start command.
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Creating the main file at the same path that getPackagePath lists makes the next alarm
		// start no service.
		File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
		main.getParentFile().mkdirs();
		main.createNewFile();
		new CrazyTaxiAlarmReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Takes the next activity intent the game started, requires it to be ACTION_VIEW and returns
	 * its data as text.
	 */
	private static String nextPage(GL2JNIActivity game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData().toString();
	}

	/**
	 * Builds a one-pointer ACTION_MOVE from a joystick source carrying X, Y and left-trigger axis
	 * values, so the activity treats it as a generic motion event.
	 */
	private static MotionEvent stick(float x, float y, float brake) {
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, brake);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** The listener that the activity registered last with the input manager. */
	private static InputManager.InputDeviceListener inputDeviceListener() {
		// InputManagerGlobal is loaded by name, and its singleton keeps the registered listeners
		// in mInputDeviceListeners.
		Object global = ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(GL2JNIActivityTest.class.getClassLoader(), "android.hardware.input.InputManagerGlobal"),
				"getInstance");
		List<?> delegates = ReflectionHelpers.getField(global, "mInputDeviceListeners");
		// Each list entry wraps the listener in mListener. Taking the last entry assumes new
		// registrations are appended, and an empty list would make get(-1) throw.
		return ReflectionHelpers.getField(delegates.get(delegates.size() - 1), "mListener");
	}

	/** Runs what ends the process, with System.exit refused, and checks that it was called. */
	private static void exitBlocked(Runnable quit) {
		// checkPermission allows everything else, so installing and removing this manager and
		// ordinary test code keep working.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				// Refusing the exit throws SecurityException, which unwinds out of quit.run to the
				// catch below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			quit.run();
			// Reached only if quit returned normally. The AssertionError from fail is not a
			// SecurityException, so it escapes the catch and fails the test.
			fail("System.exit was not called");
		} catch (SecurityException expected) {
		} finally {
			// The manager is removed in finally so later tests can exit and run without it.
			System.setSecurityManager(null);
		}
	}
}
