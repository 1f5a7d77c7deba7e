/* Stand-in for GameCircle's achievements: the progress of each, 0 to 100, kept in memory. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
	private final Map<String, Float> mProgress = new HashMap<String, Float>();

	public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete,
			Object... userData) {
		if (achievementId == null || achievementId.length() == 0 || percentComplete < 0 || percentComplete > 100)
			return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(ErrorCode.DATA_VALIDATION_ERROR));
		mProgress.put(achievementId, percentComplete);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(ErrorCode.NONE));
	}

	/**
	 * Prints the progress map, where GameCircle's client opens its achievements overlay on screen.
	 */
	public void showAchievementsOverlay(Object... userData) {
		System.out.println("GameCircle: achievements " + mProgress);
	}
}
