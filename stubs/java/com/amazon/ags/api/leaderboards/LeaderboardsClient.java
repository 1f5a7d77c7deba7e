/* Stand-in for GameCircle's leaderboards: the best score of each board, kept in memory. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private final Map<String, Long> mBest = new HashMap<String, Long>();

	public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData) {
		if (leaderboardId == null || leaderboardId.length() == 0 || score < 0)
			return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(ErrorCode.DATA_VALIDATION_ERROR));
		Long best = mBest.get(leaderboardId);
		if (best == null || score > best)
			mBest.put(leaderboardId, score);
		return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(ErrorCode.NONE));
	}

	/**
	 * Prints the best scores, where GameCircle's client opens its leaderboards overlay on screen.
	 */
	public void showLeaderboardsOverlay(Object... userData) {
		System.out.println("GameCircle: leaderboards " + mBest);
	}
}
