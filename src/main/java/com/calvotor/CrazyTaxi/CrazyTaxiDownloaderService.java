package com.calvotor.CrazyTaxi;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion file download service that CrazyTaxiAlarmReceiver restarts.
 */
public class CrazyTaxiDownloaderService extends DownloaderService {
}
