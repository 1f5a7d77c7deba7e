/*
 * Stand-in for GameCircle's WhisperSync: the last uploaded save is kept in memory as the cloud
 * copy, and handed back to a synchronize that asks for the cloud copy.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

public class WhisperSyncClient {
	private static byte[] sCloudData;

	public void synchronize(SynchronizeBlobRequest request) {
		if (request.mStrategy == ConflictStrategy.AUTO_RESOLVE_TO_CLOUD && sCloudData != null)
			request.mCallback.onNewGameData(sCloudData.clone());
		else
			request.mCallback.onAlreadySynchronized();
	}

	public void synchronizeProgress(SynchronizeBlobProgressRequest request) {
		sCloudData = request.mData.clone();
		request.mCallback.onGameUploadSuccess();
	}
}
