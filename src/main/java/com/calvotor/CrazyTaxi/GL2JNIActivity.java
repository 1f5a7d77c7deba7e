/*
 * Hosts a full-screen GL view and connects platform input and lifecycle events to the static
 * GL2JNILib interface. onCreate stores the view, the asset manager or expansion-file paths, system
 * services and the helper managers in GL2JNILib. It then sets up an accelerometer listener, a
 * gamepad Controller listener and, from API 16, an input-device listener. Keys, stick axes and
 * triggers go through getJoystickCode, onMotion or onTrigger and reach GL2JNILib.onJoyButton as
 * press and release calls; while the view reports a touch they are suppressed. Connect and
 * disconnect callbacks share mAttachedJoystickOn, mJoystickConnected and one wake lock, which
 * onPause, onResume and a delayed timer task release or take again.
 */
package com.calvotor.CrazyTaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GL2JNIActivity extends Activity {
	/**
	 * Full wake lock. It is acquired on a gamepad connect, or on resume while one is attached. It
	 * is released on pause, or 15 seconds after a disconnect if nothing has reattached.
	 */
	PowerManager.WakeLock mWakeLock;
	/**
	 * Its rotation, 0 to 3, selects the AXIS_SWAP row used to remap accelerometer axes.
	 */
	Display mDisplay;
	SensorManager mSensorManager;
	Sensor mSensor;
	String mVersionName;
	Controller mController;
	GL2JNIView mView;
	/**
	 * Previous stick values. onMotion compares each new value with these to find threshold
	 * crossings. Both start at 0, so the first event is compared with the centre.
	 */
	float last_x;
	float last_y;
	/**
	 * Previous trigger values, which onTrigger compares with its 0.5 threshold.
	 */
	float last_brake;
	float last_gas;
	/**
	 * Passed with every onJoyButton call. It is set from the device model and navigation state,
	 * and getJoystickCode turns it on when it sees one of four scan codes.
	 */
	boolean mNativeJoystickOn;
	/**
	 * True from a connect callback until the next disconnect. It controls wake-lock handling on
	 * pause and resume, and whether a configuration change may report the joystick as inactive.
	 */
	boolean mAttachedJoystickOn;
	/**
	 * Set on the first connect and never cleared, so the disconnect toast appears only after some
	 * device has connected.
	 */
	boolean mJoystickConnected;
	SensorEventListener mSensorEventListener;

	@Override
	protected void onCreate(Bundle icicle) {
		// On the two Gingerbread API levels, when both driver files exist, the app's own copies of
		// two GL libraries are loaded from its lib directory. This happens before super.onCreate
		// and before the GL view is created. Throwables are caught, so startup continues.
		if (Build.VERSION.SDK_INT==Build.VERSION_CODES.GINGERBREAD|| Build.VERSION.SDK_INT==Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (new File("/proc/pvr/version").exists() &&
				new File("/system/vendor/lib/egl/libGLESv2_POWERVR_SGX540_120.so.1.1.17.4403").exists()) {
				try {
					String mylibPath = "/data/data/"+getPackageName() +"/lib/";
					System.load(mylibPath+"libIMGegl.so");
					System.load(mylibPath+"libGLESv2_POWERVR_SGX540_120.so");
				} catch (Throwable e) {
					Log.e("CT", "Fail load PVR driver");
				}
				Log.e("CT", "Success load PVR driver");
			}
		}
		super.onCreate(icicle);
		// requestWindowFeature must run before setContentView, so the window setup is done here,
		// before the layout is attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The flags are OR-ed with the current ones, so flags already set are kept. onStart,
		// onRestart and onResume apply the same flags again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility() |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		// The same layout is later passed to CrazyTaxiAdvertisementManager.setActivity.
		RelativeLayout layout = new RelativeLayout(this);
		mView = new GL2JNIView(getApplication());
		layout.addView(mView);
		setContentView(layout);
		// Probes for one known asset. If it opens, data is read through the asset manager. If it
		// is missing, the IOException leaves useAssets false and the expansion-file paths are
		// built instead.
		boolean useAssets = false;
		try {
			InputStream asset = getAssets().open("data/crazytaxi_dc");
			if (asset != null) {
				asset.close();
				useAssets = true;	
				GL2JNILib.assetmanager(getAssets());				
			}
		} catch (IOException e) {
			System.out.println("No assets");
		}
		// mObbPath is static, so the paths are built only if no earlier instance set them. Entries
		// are stored in reverse: with two files, xAPKS[0] goes to index 1 and xAPKS[1] to index 0.
		if (useAssets==false && GL2JNILib.mObbPath == null) {
			GL2JNILib.mObbPath = new String[CrazyTaxiDownloaderActivity.xAPKS.length];
			for (int i = 0; i < CrazyTaxiDownloaderActivity.xAPKS.length; i++) {
				CrazyTaxiDownloaderActivity.XAPKFile xf = CrazyTaxiDownloaderActivity.xAPKS[i];
				String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);				
				GL2JNILib.mObbPath[CrazyTaxiDownloaderActivity.xAPKS.length - i - 1] = Helpers.generateSaveFileName(this, fileName);
			}
		}
		// These static fields hold the current view, activity and services, and each new activity
		// instance overwrites them.
		GL2JNILib.mLibView = mView;
		GL2JNILib.mActivity = this;
		GL2JNILib.mManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		GL2JNILib.mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		GL2JNILib.mFilesDir = getFilesDir().toString();
		mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		CrazyTaxiAdvertisementManager.setActivity(this, layout);
		CrazyTaxiCommunityManager.setActivity(this);
		CrazyTaxiGameCenterManager.setActivity(this);
		CrazyTaxiDownloadManager.setActivity(this);
		CrazyTaxiChargeManager.setActivity(this);
		CrazyTaxiGatherManager.setActivity(this);
		// With bundled assets and no expansion paths, packages are loaded through the download
		// manager.
		if (useAssets && GL2JNILib.mObbPath == null) {
			CrazyTaxiDownloadManager.loadPackages();
		}
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CrazyTaxi");
		// Devices and the MOGA listener each acquire on connect; one release must let the lock go.
		mWakeLock.setReferenceCounted(false);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Remaps device axes to screen axes with the row for the current rotation, then divides by
		// 15 and negates. Example for rotation 1, row {-1,-1,1,0}: values[0] = -event[1] and
		// values[1] = -event[0], so the call receives event[0]/15 and event[1]/15, with z passed
		// unchanged.
		mSensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				float[] values = new float[3];
				final int[] as = AXIS_SWAP[mDisplay.getRotation()];
				values[0] = as[0] * event.values[as[2]];
				values[1] = as[1] * event.values[as[3]];
				values[2] = event.values[2];
				GL2JNILib.onSensorEvent(-values[1] / 15.0f, -values[0] / 15.0f, values[2] / 15.0f);
			}
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// On these two models the built-in controls count as active only while navigation is not
		// hidden. onConfigurationChanged tracks later changes.
		if (GL2JNILib.getModel().equals("SO-01D") || GL2JNILib.getModel().equals("R800i")) {
			if (getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_YES) {		
				mNativeJoystickOn = false;			
				GL2JNILib.onJoystickActive(false);
			} else {
				mNativeJoystickOn = true;
				GL2JNILib.onJoystickActive(true);
			}			
		}
		// The model prefix check ignores case.
		if (GL2JNILib.getModel().toLowerCase().startsWith("shield")) {
			mNativeJoystickOn = true;
			GL2JNILib.onJoystickActive(true);
		}
		// Connection changes go to joystickConnected or joystickDisconnected, and stick axes go to
		// onMotion. Buttons use scan code -1, so only the key-code rules in getJoystickCode can
		// apply to them.
		mController = Controller.getInstance(this);
		mController.init();
		mController.setListener(new ControllerListener() {
			public void onStateEvent(StateEvent event) {
				switch (event.getState()) {
				case StateEvent.STATE_CONNECTION :
					if (event.getAction() == StateEvent.ACTION_CONNECTED) {
						joystickConnected();
					} else {
						joystickDisconnected();					
					}
					break;
				default:
					break;
				}
			}
			public void onMotionEvent(MotionEvent event) {
				onMotion(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
			}
			public void onKeyEvent(KeyEvent event) {
				boolean down;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					down = true;
				} else {
					down = false;
				}
				int keyCode = event.getKeyCode();
				// Shift controller face buttons C -> X and X -> Y
				if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_C) {
					keyCode = android.view.KeyEvent.KEYCODE_BUTTON_X;
				} else if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_X) {
					keyCode = android.view.KeyEvent.KEYCODE_BUTTON_Y;					
				}
				GL2JNILib.onJoyButton(getJoystickCode(keyCode, -1), down, mNativeJoystickOn);
			}
		}, null);
		// InputManager device listeners require API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			initInputManager();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility() | 
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility() | 
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
		
    /**
     * Any input device being added or removed counts as a joystick connect or disconnect; device
     * changes are ignored.
     */
    @SuppressLint("NewApi") public void initInputManager() {    	 
    	InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
    	inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
    	    public void onInputDeviceAdded(int deviceId) {
    	    	joystickConnected();    	    	
    	    }
    	    public void onInputDeviceChanged(int deviceId) { 
    	    }
    	    public void onInputDeviceRemoved(int deviceId) {
    	    	joystickDisconnected();
    	    }
    	}, null);
    }
	
	// Per display rotation: sign of x, sign of y, source index for x, source index for y
	static final int[][] AXIS_SWAP = { 
			{ 1, -1, 0, 1 },
			{ -1, -1, 1, 0 }, 
			{ -1, 1, 0, 1 }, 
			{ 1, 1, 1, 0 } }; 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Hiding navigation turns native mode off. The engine is told the joystick is inactive
		// only when no attached gamepad is active. Showing navigation always turns it on. A toast
		// with notification 0 or 1 appears only when the state actually flips.
		if (GL2JNILib.getModel().equals("SO-01D") || GL2JNILib.getModel().equals("R800i")) {
			boolean lastJoystickOn = mNativeJoystickOn;
			if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES) {
				mNativeJoystickOn = false;
				if (mAttachedJoystickOn == false) {
					if (lastJoystickOn != mNativeJoystickOn) {
						Toast.makeText(this, GL2JNILib.getNotification(0), Toast.LENGTH_SHORT).show();
					}
					GL2JNILib.onJoystickActive(false);					
				}
			} else {
				mNativeJoystickOn = true;
				if (lastJoystickOn != mNativeJoystickOn) {
					Toast.makeText(this, GL2JNILib.getNotification(1), Toast.LENGTH_SHORT).show();
				}
				GL2JNILib.onJoystickActive(true);
			}			
		}
		super.onConfigurationChanged(newConfig);
	}

    public void showPrivacyPolicyUrl() {
    	// The default locale's language chooses which of the two pages opens.
    	if (Locale.getDefault().getLanguage().equals("ja")) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/privacypolicy/")));
    	} else {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/mprivacy")));
    	}
    }

    
    public void showTermOfUseUrl() {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/terms/")));
    }

    public void showChargeAbout() {
    	// The dialog is built inside runOnUiThread, so callers on any thread can use this method.
    	runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(GL2JNIActivity.this)
				.setTitle("关于")
				.setMessage("")
				.setPositiveButton("确定", null)
				.show();
			}
    	});
    }

    
    public void showLearnMoreUrl() {
    	// replaceAll removes every "Lite" from the package name before it goes into the store
    	// link. The area version from GL2JNILib picks the URI scheme; 4, 5 and values above 8 open
    	// nothing.
    	String packageName = getPackageName().replaceAll("Lite", "");
    	int verNum = GL2JNILib.getAreaVer();
    	Log.e("CT", "packageName: " + packageName + " verNum: " + verNum);
    	switch (verNum) {    	
    	case 0:
    	case 1:
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    		break;
    	case 2:
    	case 3:
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName)));
    		break;
    	case 6:
    	case 7:
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName)));
    		break;
    	case 8:
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wapgame.189.cn")));
    		break;
    	default:
    		break;
    	}
    }
    
    public void showFaceBookLikeUrl() {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplegame")));
    }
	
	@Override
	protected void onPause() {
		// The listener is registered again in onResume, so accelerometer events arrive only while
		// the activity is resumed.
		mSensorManager.unregisterListener(mSensorEventListener);
		CrazyTaxiAdvertisementManager.onPause();
		mController.onPause();
		// The lock is not reference counted, so one release drops it however many connects
		// acquired it.
		if (mAttachedJoystickOn== true && mWakeLock.isHeld()) {
			mWakeLock.release();			
		}
		mView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSensorManager.registerListener(mSensorEventListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		CrazyTaxiAdvertisementManager.onResume();
		mController.onResume();
		// Takes the lock again if a gamepad stayed attached while paused.
		if (mAttachedJoystickOn==true) {
			mWakeLock.acquire();			
		}
		mView.onResume();
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					getWindow().getDecorView().getSystemUiVisibility() | 
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onDestroy() {
		// Cleans up the managers and the library, then System.exit ends the process, so a later
		// launch starts with fresh static state.
		CrazyTaxiDownloadManager.clearNotification();
		CrazyTaxiAdvertisementManager.onDestroy();
	    mController.exit();
		GL2JNILib.exit();
		super.onDestroy();
	    System.exit(0);
	}
	
	/**
	 * Unlike onDestroy, this sets GL2JNIView.isExit and does not call GL2JNILib.exit or clean up
	 * advertisements before ending the process.
	 */
	public void exit() {
		CrazyTaxiDownloadManager.clearNotification();
		mController.exit();
		GL2JNIView.isExit =true;
		System.exit(0);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	int scanCode = event.getScanCode();
    	// Every key press is forwarded after mapping, even when the mapping gives -1. Back, menu
    	// and search are then consumed, so their default system handling does not run.
    	int mappedKeyCode = getJoystickCode(keyCode, scanCode);
    	GL2JNILib.onJoyButton(mappedKeyCode, true, mNativeJoystickOn);
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
			keyCode == android.view.KeyEvent.KEYCODE_MENU ||
			keyCode == android.view.KeyEvent.KEYCODE_SEARCH) { 
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
    

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
    	int scanCode = event.getScanCode();
    	GL2JNILib.onJoyButton(getJoystickCode(keyCode, scanCode), false, mNativeJoystickOn);
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
			keyCode == android.view.KeyEvent.KEYCODE_MENU ||
			keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, android.view.KeyEvent event) {
		// Long presses of the same three keys are consumed as well.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
			keyCode == android.view.KeyEvent.KEYCODE_MENU ||
			keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {			
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
    }
    
    @SuppressLint("NewApi") 
    public boolean onGenericMotionEvent (android.view.MotionEvent event) {
    	// Triggers and stick are both read from each generic motion event; axes the device lacks
    	// read as 0.
    	onTrigger(event.getAxisValue(android.view.MotionEvent.AXIS_LTRIGGER), event.getAxisValue(android.view.MotionEvent.AXIS_RTRIGGER));
    	onMotion(event.getAxisValue(android.view.MotionEvent.AXIS_X), event.getAxisValue(android.view.MotionEvent.AXIS_Y));
    	return super.onGenericMotionEvent(event);
    }
 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results go only to the community manager; super is not called.
    	CrazyTaxiCommunityManager.onActivityResult(requestCode, resultCode, data);
    }
    
    
    // Translates device-specific keys and gamepad scan codes into the game's key codes; -1 means ignore
    public int getJoystickCode(int keyCode, int scanCode) {
    	int mappedKeyCode = keyCode;
    	// While the view reports a touch, every key maps to -1.
    	if (mView.isOnTouch() == true) {
    		mappedKeyCode = -1;
    	} else {
	    	// On these two models, back with scan code 0x9e stays back and any other back becomes
	    	// button B; d-pad centre becomes button A.
	    	if (GL2JNILib.getModel().equals("R800i") || GL2JNILib.getModel().equals("SO-01D")) {
	    		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	    			if (scanCode == 0x9e) {
	    				mappedKeyCode = android.view.KeyEvent.KEYCODE_BACK;
	    			} else {
	    				mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_B;
	    			}
	    			return mappedKeyCode;
	    		} else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
	    			mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_A;
	    			return mappedKeyCode;
	    		}
	    	}
    		// On the "Cardhu" model, back and centre are ignored, L2 becomes start and R2 becomes
    		// back.
    		if (GL2JNILib.getModel().equals("Cardhu")) {
	    		if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
	    			mappedKeyCode = -1;
	    			return mappedKeyCode;
	    		} else if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_L2) {
	    			mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_START;
	    			return mappedKeyCode;
	    		} else if (keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R2) {
	    			mappedKeyCode = android.view.KeyEvent.KEYCODE_BACK;
	    			return mappedKeyCode;
	    		}
	    	}
	    	// Any of these four scan codes turns native mode on. It stays on until
	    	// onConfigurationChanged clears it on the two models.
	    	if (scanCode==0x130 || scanCode==0x131 || scanCode==0x133 || scanCode==0x134) {	    		
	    		mNativeJoystickOn = true;
	    	}
        	// In native mode a known scan code overrides the key code, and 0x13b is ignored.
        	// Example: any key code with scan 0x130 becomes BUTTON_A. Unknown scan codes keep the
        	// key code.
        	if (mNativeJoystickOn) {
	    		switch(scanCode) {
	    		case 0x130: mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_A; break;
	    		case 0x131: mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_B; break;
	    		case 0x133: mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_X; break;
	    		case 0x134: mappedKeyCode = android.view.KeyEvent.KEYCODE_BUTTON_Y; break;
	    		case 0x13a: mappedKeyCode = android.view.KeyEvent.KEYCODE_BACK; break;
	    		case 0x13b: mappedKeyCode = -1; break;
	    		default: break;
	        	}
	    	}
    	}
    	return mappedKeyCode;
    }
    
    public void joystickConnected() {
    	// The toast is posted to the UI thread; the flags and wake lock are set on the calling
    	// thread. Repeated connects still hold only one lock.
    	runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GL2JNIActivity.this, GL2JNILib.getNotification(2), Toast.LENGTH_SHORT).show();				
			}
    	});
    	mJoystickConnected= true;
    	mAttachedJoystickOn = true;
    	GL2JNILib.onJoystickActive(true);
    	mWakeLock.acquire();
    }
    
    public void joystickDisconnected() {
    	// After a disconnect the engine's joystick state falls back to native mode. The timer
    	// keeps the lock for 15 seconds, releases it only if no device has reconnected, then
    	// cancels itself to end its thread.
    	if (mJoystickConnected != false) runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GL2JNIActivity.this, GL2JNILib.getNotification(3), Toast.LENGTH_SHORT).show();				
			}
    	});
    	mAttachedJoystickOn = false;
    	GL2JNILib.onJoystickActive(mNativeJoystickOn);
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			public void run() {
				if (mAttachedJoystickOn == false && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				timer.cancel();
			}
    	}, 15000);
    }

    // Emits D-pad press/release when a stick axis crosses the 0.25 threshold
    public void onMotion(float x, float y) {
    	// Ignored during touch or on the "Cardhu" model, and last_x and last_y are then left
    	// unchanged.
    	if (mView.isOnTouch()==true || GL2JNILib.getModel().equals("Cardhu")) {
    		return;
    	} else {
	    	// A product of the two distances from a threshold that is zero or less means the old
	    	// and new values lie on opposite sides of it, or one sits exactly on it. Example:
	    	// last_x 0.1 to x 0.6 gives 0.35 × -0.35 < 0, so RIGHT is pressed because x > last_x;
	    	// going back to 0.1 releases it.
	    	if ((x-0.25f) * (last_x-0.25f) <= 0) {
	    		GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, x > last_x, mNativeJoystickOn);
	    	}
			// The left and up thresholds sit at -0.25, so a move from 0 to -0.6 presses the key
			// because the value decreased.
			if ((x+0.25f) * (last_x+0.25f) <= 0) {
				GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_DPAD_LEFT, x < last_x, mNativeJoystickOn);
			}
			if ((y+0.25f) * (last_y+0.25f) <= 0) {
				GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_DPAD_UP, y < last_y, mNativeJoystickOn);
			}
			if ((y-0.25f) * (last_y-0.25f) <= 0) {
				GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_DPAD_DOWN, y > last_y, mNativeJoystickOn);
			}
			last_x = x;
			last_y = y;
    	}
    }

    public void onTrigger(float brake, float gas) {
    	if (mView.isOnTouch()==true) {
    		return;
    	} else {
			// Same crossing test at 0.5: brake drives L1 and gas drives R1. Example: gas from 0.2
			// to 0.8 gives 0.3 × -0.3 < 0, so R1 is pressed. Unlike onMotion, the "Cardhu" model
			// is not excluded here.
			if ((brake-0.5f) * (last_brake-0.5f) <= 0) {
				GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_BUTTON_L1, brake > last_brake, mNativeJoystickOn);
			}
			if ((gas-0.5f) * (last_gas-0.5f) <= 0) {
				GL2JNILib.onJoyButton(android.view.KeyEvent.KEYCODE_BUTTON_R1, gas > last_gas, mNativeJoystickOn);
			}
			last_brake = brake;
			last_gas = gas;
    	}
    }

}
