/* Stand-in for the Facebook library's background runner: logout on its own thread. */
package com.calvotor.sdk.lib.fb;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(mFacebook.logout(context), null);
				} catch (IOException e) {
					// FileNotFoundException and MalformedURLException also land here, while the
					// SDK's runner sends each to its own callback.
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
