/* Stand-in for the Facebook library's error answer. */
package com.calvotor.sdk.lib.fb;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
