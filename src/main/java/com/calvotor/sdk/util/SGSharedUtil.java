/*
 * Static helpers used across the SDK: a connectivity check, argument checks that throw
 * IllegalArgumentException on null, SHA-1 hex digests, and reading HTTP bodies as text.
 */
package com.calvotor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvotor.sdk.agent.listener.SGWebLoginListener;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Checks and conversions that the SDK's handlers share.
 */
public final class SGSharedUtil {
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void validateActivity(Activity activity) {
		if (activity == null)
			throw new IllegalArgumentException("Activity cannot be null");
	}

	public static void validateLoginListener(SGWebLoginListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Login listener cannot be null");
	}

	/** SHA-1 of the UTF-8 text, as lower-case hex. */
	public static String getSHA1(String text) {
		try {
			// SHA-1 and UTF-8 are required on every Java platform, so both checked failures are
			// rethrown unchecked. Any input gives 40 hex characters.
			return convertToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String convertToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	public static String getResponseBody(HttpEntity entity) throws IOException {
		// UTF-8 is used only when the entity declares no charset of its own.
		return EntityUtils.toString(entity, "UTF-8");
	}
}
