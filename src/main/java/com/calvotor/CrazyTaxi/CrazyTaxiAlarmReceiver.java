/*
 * Broadcast receiver that, when its alarm fires, asks the expansion-file downloader library to
 * start CrazyTaxiDownloaderService if a download is still needed. A NameNotFoundException is only
 * printed.
 */
package com.calvotor.CrazyTaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CrazyTaxiAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CrazyTaxiDownloaderService.class);
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
