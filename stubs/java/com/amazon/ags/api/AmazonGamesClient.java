/*
 * Stand-in for the GameCircle client, which needs the store's game service. It keeps scores,
 * achievements and the cloud save in memory on this machine, and reports ready after
 * initialize has returned.
 */
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {
	private final LeaderboardsClient mLeaderboards = new LeaderboardsClient();
	private final AchievementsClient mAchievements = new AchievementsClient();
	private final WhisperSyncClient mWhisperSync = new WhisperSyncClient();

	public static AmazonGamesClient initialize(Application application, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onServiceReady();
			}
		});
		return new AmazonGamesClient();
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return mLeaderboards;
	}

	public AchievementsClient getAchievementsClient() {
		return mAchievements;
	}

	public WhisperSyncClient getWhisperSyncClient() {
		return mWhisperSync;
	}
}
