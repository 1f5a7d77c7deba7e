/*
 * Static bridge between the native "gl2jni" library and the Android side: the native methods pass
 * lifecycle, input, sensor and battery events to native code, and the Java statics answer queries
 * about the device, app and screens. The public static fields are assigned outside this class, so
 * they must be set before any method that dereferences them runs. Otherwise that method throws
 * NullPointerException.
 */
package com.calvotor.CrazyTaxi;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.os.Vibrator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GL2JNILib {
    
	public static GL2JNIView 		mLibView; 
	public static GL2JNIActivity 	mActivity;
	public static ActivityManager 	mManager;
	public static String 			mFilesDir;
	public static String 			mObbPath[];
	public static Vibrator 			mVibrator;
	
	public static boolean getViewTouchNum(){
		return mLibView.isOnTouch();
	}
	
	public static void showPrivacyPlicy(){
		mActivity.showPrivacyPolicyUrl();
	}
	
	public static void showTermOfUse(){
		mActivity.showTermOfUseUrl();
	}
	
	public static void showAbout(){
		mActivity.showChargeAbout();
	}
	
	public static void showLearnMore(){
		mActivity.showLearnMoreUrl();
	}
	
	public static void showFaceBookLike(){
		mActivity.showFaceBookLikeUrl();
	}
	
	/**
	 * Asks the ActivityManager about this process only. The loop keeps the last entry's total
	 * private dirty memory, and the result stays -1 if the returned array is empty.
	 */
	public static int getApplicationMemory(){
		int memSize = -1;
		int pids[] = new int[1];
		pids[0] = android.os.Process.myPid();
		Debug.MemoryInfo[] memoryInfoArray = mManager.getProcessMemoryInfo(pids);
		for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray){
			memSize = pidMemoryInfo.getTotalPrivateDirty();
		}
		return memSize;
	}
	
	public static int getAvailableMemory(){
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		mManager.getMemoryInfo(memoryInfo);
		// availMem is in bytes, so dividing by 1024 gives kilobytes before the narrowing cast. For
		// example, 2147483648 bytes becomes 2097152.
		return (int)(memoryInfo.availMem / 1024);
	}
	
	public static String getModel(){
		return Build.MODEL;
	}
	
	public static int getVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	public static String getVersionName(){
		PackageInfo packageInfo = null;
		String versionName = "";
		try {
		    PackageManager pm = mActivity.getPackageManager();
		    packageInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
		    // If the package lookup fails, the empty string set above is returned.
		    versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Reads one sysfs frequency file through a cat child process. For example, core "cpu0" and
	 * minmax "max" read /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq. The first run of
	 * digits in the output is parsed, and the result is 0 if there is no digit or an IOException
	 * occurs.
	 */
	private static int getCpuFreq(String core, String minmax){
		int frq = 0;
		Process process = null;
		try {
			String cmd[] = {"/system/bin/cat", "/sys/devices/system/cpu/" + core + "/cpufreq/cpuinfo_"+ minmax + "_freq"};
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.directory(new File("/system/bin/"));
			// Merging stderr into stdout means one stream holds all of the child's output, so
			// reading it to end of stream cannot stall on a full error pipe.
			pb.redirectErrorStream(true);
			process = pb.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int readLen = 0;
			String str = "";
			while((readLen = in.read(re)) != -1){
				str += new String(re, 0, readLen);
			}
			Pattern p = Pattern.compile("\\d+");
			Matcher m = p.matcher(str);
			if(m.find()){
				frq = Integer.parseInt(m.group());
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// ends the child and closes its streams, read through or not
			if (process != null)
				process.destroy();
		}
		return frq;
	}
	
	/**
	 * Returns a flat array of min,max pairs, one pair per core. On the listed models, or on SDK 11
	 * and above, no files are read: a fixed table reports two cores, each ranging from 300000 to
	 * 1008000. Otherwise each core is probed, and the result is null if no core directory is
	 * found.
	 */
	public static int[] getCpuInfo(){
		int[] frq = null;
		
		if(getModel().equals("GT-P3100") 
				|| getModel().equals("GT-I9100")
				|| getModel().equals("KFTT")
				|| getModel().equals("KFJWI")
				|| getModel().equals("KFOT")
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// 300000~1008000 (300MHz~1GHz)
			frq = new int[4];
			frq[0] = 300000;
			frq[1] = 1008000;
			frq[2] = 300000;
			frq[3] = 1008000;
		}
		else{
			Vector<Integer>vec = new Vector<Integer>();
			Process process = null;
			try {
				String cmd[] = {"ls"};
				ProcessBuilder pb = new ProcessBuilder(cmd);
				pb.directory(new File("/sys/devices/system/cpu/"));
				pb.redirectErrorStream(true);
				process = pb.start();
				InputStream in = process.getInputStream();
				byte[] re = new byte[1024];
				int readLen = 0;
				String str = "";
				while((readLen = in.read(re)) != -1){
					str += new String(re, 0, readLen);
				}
				// Matches core directories such as "cpu0" or "cpu12", but not "cpufreq" or
				// "cpuidle". Pairs are appended in listing order, min before max.
				Pattern p = Pattern.compile("cpu\\d+");
				Matcher m = p.matcher(str);
				while(m.find()){
					vec.add(getCpuFreq(m.group(), "min"));
					vec.add(getCpuFreq(m.group(), "max"));
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (process != null)
					process.destroy();
			}
			if(vec.size() >0){
				frq = new int[vec.size()];
				for(int i = 0; i < frq.length; i++)
					frq[i] = vec.get(i).intValue();
				// Two entries per core, so 8 entries print as "4-cpu:" followed by the first
				// core's range.
				System.out.println(frq.length/2 + "-cpu:" + frq[0] + "~" + frq[1]);
			}
		}

		return frq;
	}
	
	public static String getFilesDir(){
		return mFilesDir;
	}
	
	public static String[] getPackagePath(){
		return mObbPath;
	}
	
	public static String[] getLocale(){
		String language = Locale.getDefault().getLanguage();
		System.out.println("Language: " + language);
		String country = Locale.getDefault().getCountry();
		System.out.println("Country: " + country);
		return new String[]{language, country};
	}
	
	public static void vibrate(){
		mVibrator.vibrate(500);
	}
	
	@SuppressLint("NewApi")
	public static boolean hasVibrator(){
		// Below SDK 11 the hardware is not queried and true is always reported.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? mVibrator.hasVibrator() : true;
	}
	
	public static void disableTouchEvent(){
		GL2JNIView.disableTouchEvent();
	}
	
	public static void enableTouchEvent(){
		GL2JNIView.enableTouchEvent();
	}
	
	public static void callExit(){
		mActivity.exit();
	}

    /* JNI Methods */
    public static native void init(int width, int height);
    public static native void step();

    public static native void exit();
    public static native void resume();
    public static native void pause();
    public static native void assetmanager(AssetManager mgr);
    public static native void onTouchEvent(int action, int pointerCount, int[] pointerId, float[] x, float[] y);
    public static native void onJoyButton(int buttonId, boolean pressed, boolean nativeJoystickOn);
    public static native void onJoystickActive(boolean active);
    public static native void onSensorEvent(float x, float y, float z);
    public static native void onBackButton(int buttonId);
    public static native void onFocusChanged(boolean focus);
    public static native void onCharged(int status, int level);
    
    
    public static native int getAreaVer();
    public static native void onDownloadFinished(int result, String path);
    public static native String getNotification(int id);

   
    static {
        // Runs once when the class is initialized, which happens before any native method here can
        // be called. If the library is missing, UnsatisfiedLinkError is thrown.
        System.loadLibrary("gl2jni");
    }
}
