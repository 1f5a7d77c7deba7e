/* Stand-in for GameCircle's WhisperSync callback. */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface SynchronizeBlobCallback {
	void onConflictDeferral();

	void onSynchronizeFailure(ErrorCode error);

	void onGameUploadSuccess();

	void onAlreadySynchronized();

	boolean onNewGameData(byte[] data);
}
