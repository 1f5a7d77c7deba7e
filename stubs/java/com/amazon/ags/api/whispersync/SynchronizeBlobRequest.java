/* Stand-in for GameCircle's WhisperSync request. */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

public class SynchronizeBlobRequest {
	final SynchronizeBlobCallback mCallback;
	ConflictStrategy mStrategy;

	public SynchronizeBlobRequest(SynchronizeBlobCallback callback) {
		mCallback = callback;
	}

	public void setConflictStrategy(ConflictStrategy strategy) {
		mStrategy = strategy;
	}
}
