/* Stand-in for GameCircle's error codes. */
package com.amazon.ags.api;

public enum ErrorCode {
	NONE, AUTHENTICATION_ERROR, CONNECTION_ERROR, DATA_VALIDATION_ERROR, IO_ERROR, UNRECOVERABLE, SERVICE_NOT_READY
}
