/* Stand-in for GameCircle's WhisperSync upload request. */
package com.amazon.ags.api.whispersync;

public class SynchronizeBlobProgressRequest extends SynchronizeBlobRequest {
	byte[] mData;

	public SynchronizeBlobProgressRequest(SynchronizeBlobCallback callback) {
		super(callback);
	}

	public void setData(byte[] data) {
		mData = data;
	}

	/**
	 * Ignored here; GameCircle keeps this save description.
	 */
	public void setDescription(String description) {
	}
}
