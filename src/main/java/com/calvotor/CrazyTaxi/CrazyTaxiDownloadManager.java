/*
 * Manages optional resource packs that are fetched over HTTP into the app's external OBB folder.
 * Callers first pass an Activity to setActivity, then ask checkDownload whether a pack file
 * exists. When the file is absent, a CrazyTaxiDownloadTask asks the user in a dialog and downloads
 * on a background thread into a .tmp file, which is resumed with a byte range and renamed once
 * complete. The outer class and every task share static per-pack arrays for downloading, connected
 * and progress state, all indexed by the pack number, which also serves as the notification id.
 */
package com.calvotor.CrazyTaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class CrazyTaxiDownloadManager {
	public static final String SERVER_URL = "https://www.download-host.example/crazytaxi/";
	public static final boolean ENABLED = true;
	/**
	 * The arrays below are parallel, with one index per pack; RESOURCE_BGM, RESOURCE_ORIGINAL and
	 * RESOURCE_CRAZYBOX name positions 0, 1 and 2. Each local file name is the part of its URL
	 * after the last slash.
	 */
	public static final String[] URL_LIST = {
		SERVER_URL + "patch.1.com.sega.CrazyTaxi.obb",
		SERVER_URL + "patch.2.com.sega.CrazyTaxi.obb",
		SERVER_URL + "patch.3.com.sega.CrazyTaxi.obb"
	};
	public static final String[] DESCRIPTION_LIST = {
		"背景音乐资源包",
		"原创模式资源包",
		"疯狂魔盒资源包"
	};
	public static final String[] HINT_LIST = {
        "转入后台下载背景音乐资源包",
        "转入后台下载原创模式资源包，您可继续游戏其他模式",
        "转入后台下载疯狂魔盒资源包，您可继续游戏其他模式"
	};
	/**
	 * Display text only, shown in the confirmation dialog; nothing compares it with the downloaded
	 * length.
	 */
	public static final String[] SIZE = {
		"40MB",
		"17MB",
		"7MB"
	};
	public static final int RESOURCE_BGM = 0;
	public static final int RESOURCE_ORIGINAL = 1;
	public static final int RESOURCE_CRAZYBOX = 2;

	/**
	 * Written by download threads and read from the caller's thread. mDownloading keeps a second
	 * task for the same pack from starting, and mConnected is true only while a response body is
	 * being read.
	 */
	private static boolean[] mDownloading = new boolean[URL_LIST.length];
	private static boolean[] mConnected = new boolean[URL_LIST.length];
	/**
	 * Percent of the pack on disk, from 0 to 100, set by saveFile and read by the notification
	 * timer and the progress toast.
	 */
	private static int[] mProgress = new int[URL_LIST.length];
	private static Activity mActivity;
	private static NotificationManager mManager;

	/**
	 * Must run before the other methods, because they dereference mActivity; only
	 * clearNotification checks for a missing manager.
	 */
	public static void setActivity(Activity activity) {
		mActivity = activity;
		mManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static boolean isDownloading() {
		for (boolean downloading: mDownloading)
			if (downloading)
				return true;
		return false;
	}

	public static void loadPackages() {
		// Builds the same path that checkDownload uses, whether or not the file exists yet. For
		// example, entry 1 becomes <external
		// storage>/Android/obb/<package>/patch.2.com.sega.CrazyTaxi.obb.
		GL2JNILib.mObbPath = new String[URL_LIST.length];
		for (int i=0; i<URL_LIST.length; i++)
			GL2JNILib.mObbPath[i] = 
					Environment.getExternalStorageDirectory().toString() +
					"/Android/obb/" + 
					mActivity.getPackageName() + "/" + 
					URL_LIST[i].substring(URL_LIST[i].lastIndexOf("/")+1);
	}

	public static void init(int count) {
	}

	/**
	 * Cancels ids 0 to 2, because each task posts its notification under its pack index.
	 */
	public static void clearNotification() {
		if (ENABLED) {
			if (mManager != null) {
				for (int i=0; i<URL_LIST.length; i++)
					mManager.cancel(i);
			}
		}
	}

	private static boolean checkSDCard() {
		boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!isSDCardExist) {
			// The toast goes through runOnUiThread, so this check can be called from any thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity, "SD卡未装载", Toast.LENGTH_SHORT).show();
				}
			});
		}
		return isSDCardExist;
	}

	private static boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager!=null) {
            // Only mobile and Wi-Fi are consulted; any other connection type leads to the
            // no-network toast and false.
            NetworkInfo mobileNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
            if (mobileNet!=null && mobileNet.getState() == NetworkInfo.State.CONNECTED) 
            	return true;  
            NetworkInfo wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
            if (wifiNet!=null && wifiNet.getState() == NetworkInfo.State.CONNECTED) 
            	return true;  
        }
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, "无网络连接，请连接网络并重试", Toast.LENGTH_SHORT).show();
			}
		});
		return false;  
	}

	private static boolean checkSDCardEnoughSpace() {   
        String storageDirectory = Environment.getExternalStorageDirectory().toString();   
        if(storageDirectory != null) {   
            StatFs fs = new StatFs(storageDirectory);   
            long blockSize=fs.getBlockSize();   
            long blockCount=fs.getBlockCount();   
            long availCount=fs.getAvailableBlocks();   
            return 0L < blockSize * availCount;   
        }   
        return false;   
    }  

	/**
	 * Returns true only when the finished file is present; every other path returns false, even
	 * when a download has just started. With download set, a missing pack starts a task unless one
	 * is already running. In that case a toast reports mProgress, but only while a response is
	 * being read.
	 */
	public static boolean checkDownload(final int index, boolean download) {
		if (ENABLED) {
			if (checkSDCard()) {
				final String url = URL_LIST[index];
				String localFilePath = Environment.getExternalStorageDirectory().toString()+"/Android/obb/"+mActivity.getPackageName()+"/";
				String fileName = url.substring(url.lastIndexOf("/")+1);
				File file = new File(localFilePath + fileName);
				// Only the final name is checked; a leftover .tmp file from an interrupted run
				// does not count here, and the next download resumes it.
				if (file.exists()) {
					return true;
				} else if (download) {
					if (!mDownloading[index]) {
						new CrazyTaxiDownloadTask().download(
							url, 
							localFilePath + fileName, 
							index, DESCRIPTION_LIST[index]);
					} else if (mConnected[index]) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mActivity, 
									DESCRIPTION_LIST[index] + "已下载" + mProgress[index] + "%", 
									Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}
		return false;
	}

	static class CrazyTaxiDownloadTask {
		private Notification mNotification;
		private int mId;
		private String mDescription;
		private int mRetryCount;
		private boolean mFinished;
		private volatile boolean mNeedDownload;
		private volatile boolean mQuery;

		public CrazyTaxiDownloadTask() {
		}

		public void download(final String urlFilePath, 
			final String localFilePath, int id, String description) {
			mId = id;
			mDescription = description;
			// Set on the calling thread before the worker starts, so a repeated checkDownload for
			// this index sees the flag and spawns no second task.
			mDownloading[mId] = true;
			mConnected[mId] = false;
			mProgress[mId] = 0;
			new Thread() {
				public void run() {
					if (queryDownload()) {
						// downloadFile zeroes mRetryCount on success and increments it on failure,
						// so at most four attempts run: after successive failures the count goes
						// 1, 2, 3, 4, and the loop exits at 4.
						do {
							downloadFile(urlFilePath, localFilePath);
							if (mRetryCount<=0)
								break;
						} while (mRetryCount>0 && mRetryCount<=3);
					}
					// Reached whether the user declined, the download succeeded or the attempts
					// ran out; mFinished lets the notification timer stop itself.
					mFinished = true;
					mDownloading[mId] = false;
					mManager.cancel(mId);
					// Only a count above 3 means the attempts were exhausted; a declined dialog
					// leaves the count at 0 and shows nothing.
					if (mRetryCount>3) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mActivity, DESCRIPTION_LIST[mId] + "下载失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}

		private boolean queryDownload() {
			// Reset before the dialog is shown, so the polling loop below waits for this answer.
			mQuery = false;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
		        	// The dialog cannot be cancelled, and the key listener consumes Menu and
		        	// Search, so only the two buttons set mQuery and end the wait.
		        	new AlertDialog.Builder(mActivity)
		    			.setTitle("提示")
		    			.setMessage("请问您是否要下载" + DESCRIPTION_LIST[mId] + "（" + SIZE[mId] + "，可断点续传）")
		    			.setCancelable(false)
		    			.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    					return (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH);
		    				}
		    			})
		    			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int idx) {
		    					mQuery = true;
		    					// Accepting still gives no download when checkNetwork finds
		    					// neither mobile nor Wi-Fi connected; that method shows its own
		    					// toast.
		    					if (!checkNetwork())
		    					    mNeedDownload = false;
		    					else
		    					    mNeedDownload = true;
		    				}
		    			})
		    			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int idx) {
		    					mQuery = true;
		    					mNeedDownload = false;
		    				}
		    			})
		    			.show();
				}
			});
			// wait until the user has answered the dialog
			while (!mQuery) {
				try {
					// The worker thread polls every 100 ms until a button handler on the UI thread
					// sets the volatile flags; an interrupt is printed and polling continues.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
            return mNeedDownload;
		}

		private void addNotification() {
			mNotification = new Notification();
			mNotification.icon = R.drawable.icon;
			mNotification.contentView = new RemoteViews(mActivity.getPackageName(), R.layout.notify);
			mNotification.contentView.setProgressBar(R.id.progressBar_Notification, 100, 0, false);
			mNotification.contentView.setTextViewText(R.id.textView_Notification, "");
			PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, GL2JNIActivity.class), 0);
			mNotification.contentIntent = contentIntent;
			final Timer timer = new Timer();
			// Refreshes the notification at once and then every 3 seconds on a Timer thread. It
			// cancels both the notification and the timer when progress reaches 100 or the task
			// finishes. Timers from earlier attempts keep updating the same id until then.
			timer.schedule(new TimerTask() {
				public void run() {
					mNotification.contentView.setTextViewText(R.id.textView_Notification, 
						mDescription +
						" " + 
						(mProgress[mId] == 100 ? "完成" : (mProgress[mId] + "%")));
					mNotification.contentView.setProgressBar(R.id.progressBar_Notification, 100, mProgress[mId], false);
	        		mManager.notify(mId, mNotification);
	        		if (mProgress[mId] == 100 || mFinished) {
	        			mManager.cancel(mId);
	        			timer.cancel();
	        		}
				}
			}, 0, 3000);
			// The hint toast appears only on the first attempt, while mRetryCount is still 0.
			if (mRetryCount==0) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mActivity, HINT_LIST[mId], Toast.LENGTH_SHORT).show(); 
					}
				});
			}
		}

		private void downloadFile(String urlFilePath, String localFilePath) {
			try {
				URL url = new URL(urlFilePath);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				File file = new File(localFilePath), tempFile = new File(localFilePath+".tmp");
				// resume a partially downloaded file
				if (tempFile.exists())
					ucon.setRequestProperty("RANGE", "bytes="+tempFile.length()+"-");
				ucon.setConnectTimeout(30000);
				ucon.connect();
				// a server that ignores the Range answers 200 with the whole file: start it anew
				if (tempFile.exists() && ucon.getResponseCode() == HttpURLConnection.HTTP_OK)
					tempFile.delete();
				InputStream is = ucon.getInputStream();
				// After a Range request this is the length of the remaining part, not of the whole
				// file.
				int contentLength = ucon.getContentLength();
				addNotification();
				mConnected[mId] = true;
				// The total is the remaining length plus the bytes already in the .tmp file,
				// computed before saveFile appends. With 10 MB on disk and 30 MB remaining, the
				// total is 40 MB.
				int readed = saveFile(is, tempFile, contentLength+tempFile.length());
				is.close();
				mConnected[mId] = false;
				// readed counts only this response's bytes, so it is compared with the remaining
				// length. A short read counts as a failed attempt, and the next attempt resumes
				// from the longer .tmp file.
				if (readed==contentLength) {
					mRetryCount=0;
					tempFile.renameTo(file);
					onFinished(file);
				} else {
					mRetryCount++;
				}
			} catch (Exception e) {
				// Any exception, including a timeout from the 30-second connect limit, counts as
				// one failed attempt.
				e.printStackTrace();
				mConnected[mId] = false;
				mRetryCount++;
				System.out.println("Error! " + e);
			}
		}

		/**
		 * Returns the bytes read in this call. An exception is swallowed and the partial count is
		 * returned, which downloadFile then treats as incomplete.
		 */
		private int saveFile(InputStream is, File file, long size) {
			int readed = 0;
			try {
				File dir = file.getParentFile();
				if (!dir.exists())
					dir.mkdirs();
				if (!file.exists())
					file.createNewFile();
                byte[] data = new byte[1024];
                FileOutputStream fos;
                // A non-empty file is appended to, so a resumed range continues it; otherwise
                // writing starts from the beginning.
                if (file.length()>0)
                	fos = new FileOutputStream(file, true);
                else
                	fos = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = is.read(data)) >= 0) {
                        fos.write(data, 0, len);
                        fos.flush();
                        readed+=len;
                        // Uses the file's whole length, so resumed bytes count: 20 MB on disk out
                        // of a 40 MB total gives 50.
                        mProgress[mId] = (int)(file.length()*100/size);
                    }
                } finally {
                    fos.close();
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return readed;
		}

		private void onFinished(File file) {
			// Passes the pack index and the absolute path of the renamed file to GL2JNILib before
			// the completion toast.
			GL2JNILib.onDownloadFinished(mId, file.getAbsolutePath());
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity, DESCRIPTION_LIST[mId] + "下载完毕", Toast.LENGTH_SHORT).show(); 
				}
			});
		}
	}
}
