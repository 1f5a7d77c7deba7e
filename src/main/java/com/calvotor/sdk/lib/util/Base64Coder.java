package com.calvotor.sdk.lib.util;

import android.util.Base64;

/**
 * Base64 encoding, with padding and without line breaks, which the metrics upload carries.
 */
public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
