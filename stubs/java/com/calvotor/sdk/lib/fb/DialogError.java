/* Stand-in for the Facebook library's dialog error. */
package com.calvotor.sdk.lib.fb;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
