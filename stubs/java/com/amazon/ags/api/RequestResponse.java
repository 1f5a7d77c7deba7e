/* Stand-in for GameCircle's response: an error code, NONE on success. */
package com.amazon.ags.api;

public class RequestResponse {
	private final ErrorCode mError;

	public RequestResponse(ErrorCode error) {
		mError = error;
	}

	public boolean isError() {
		return mError != ErrorCode.NONE;
	}

	public ErrorCode getError() {
		return mError;
	}
}
