/* Stand-in for GameCircle's service interface. */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

public interface AmazonGames {
	LeaderboardsClient getLeaderboardsClient();

	AchievementsClient getAchievementsClient();

	WhisperSyncClient getWhisperSyncClient();
}
