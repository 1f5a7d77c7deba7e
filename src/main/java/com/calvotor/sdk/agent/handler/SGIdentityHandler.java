/*
 * Runs the player identity flows: a web dialog with the login or logout page, a "more games" web
 * dialog, Facebook single sign-on, and opt-out and anonymous-player state. Both dialog entry
 * points post work to the shared handler, check connectivity, then start a HostAvailabilityTask
 * whose onPostExecute routes by request id through onHostAvailabilityCheck to either open an
 * SGDialog or show an alert and reset. Page events come back through WebViewEventsHandler, which
 * turns each page choice into opt-out, sign-on, anonymous or logout steps, logs an event and
 * dismisses the login dialog. Logged-in state is only the presence of "fb_id" in SGSharedVars, and
 * originatingActivity and userAction carry state from the posted runnables to the later async
 * callbacks.
 */
package com.calvotor.sdk.agent.handler;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.web.SGDialog;
import com.calvotor.sdk.agent.handler.web.SGWebViewClient;
import com.calvotor.sdk.agent.listener.SGEventListener;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.agent.listener.SGWebViewEventListener;
import com.calvotor.sdk.lib.fb.AsyncFacebookRunner;
import com.calvotor.sdk.lib.fb.DialogError;
import com.calvotor.sdk.lib.fb.FBSessionStore;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.lib.fb.FacebookError;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;

public class SGIdentityHandler {
	/**
	 * Request codes: the two host-check codes tell onHostAvailabilityCheck which flow finished,
	 * and the two dialog codes tell onPageLoadComplete which dialog loaded a page.
	 */
	private static final int HOST_AVAILABILITY_SEGA = 101;
	private static final int HOST_AVAILABILITY_MORE_GAMES = 102;
	private static final int DIALOG_SEGA = 103;
	private static final int DIALOG_MORE_GAMES = 104;
	/**
	 * Permissions requested from Facebook in logintoFB.
	 */
	private static String[] permissions = { "email" };
	private static final String TAG = "SG_IDENTITY_HANDLER : ";

	/**
	 * Set by the entry points and read later by async callbacks and web events; set back to null
	 * when a host check fails.
	 */
	private Activity originatingActivity = null;
	private Facebook mFacebook = null;
	private SGMetricsData metricsData = null;
	private SGSharedVars sharedVars = null;
	private SGWebLoginListener loginListner = null;
	private SGEventListener eventListener = null;
	/**
	 * True when the login screen was opened by a click; it decides whether failure alerts appear
	 * and whether the logout page may be offered.
	 */
	private boolean userAction;
	private SGDialog dialogBox;
	private SGDialog moreGamesDialog;

	public SGIdentityHandler(Context context, SGMetricsData metricsData,
			SGSharedVars sharedVars, SGEventListener listener) {
		this.metricsData = metricsData;
		this.sharedVars = sharedVars;
		eventListener = listener;
		// If getFbAppId throws InvalidParameterException, mFacebook stays null, and
		// isFBSessionAvailable then returns false.
		try {
			String pubId = SGIdentityHelper
					.getFbAppId(context, this.sharedVars);
			mFacebook = new Facebook(pubId);
			FBSessionStore.restore(mFacebook, context);
		} catch (InvalidParameterException ipe) {
			SGLog.logDebug(TAG, "FB session not created");
		}

	}

	/**
	 * Storing the id under "fb_id" is what makes isLoggedinSega return true; the metrics id is
	 * then fetched for that uid.
	 */
	public void logplayerUid(String uid, String type) {
		sharedVars.storeKeyValue("fb_id", uid);
		SGIdentityHelper.getAndStoreMetricsId(uid, null, null,
				metricsData.getUuid(), sharedVars);
	}

	public boolean isLoggedinSega() {
		return sharedVars.isKeyPresent("fb_id");
	}

	void setUserAction(boolean action) {
		userAction = action;
	}

	boolean getUserAction() {
		return userAction;
	}

	/**
	 * Sequence of steps
	 * 
	 * Check host availability and continue with rest using another method(non
	 * Javadoc)
	 */
	public void checkAndShowSegaIdScreen(final Activity context, final boolean action) {

		// The progress dialog is created before the online check; the offline branch dismisses it
		// at once, while the online branch leaves it up until the host check resolves.
		sharedVars.getHandler().post(new Runnable() {
			@Override
			public void run() {
				SGWebViewClient.createProgressDialog(context);
				if (!SGSharedUtil.isOnline(context)) {
					if(action) {
						/* Show toast or alert */
						SGIdentityHelper.showAlert(context, "Alert!",
								"No network available, please try later.");
					}
					/* If user is not click then no need to show progress dialog */
					SGWebViewClient.dismissProgressDialog();
				} else {
					// Stored before the task starts because onPostExecute reads these fields, not
					// the runnable's arguments.
					originatingActivity = context;

					setUserAction(action);

					HostAvailabilityTask task = new HostAvailabilityTask(
							HOST_AVAILABILITY_SEGA);

					// The result returns to onHostAvailabilityCheck under HOST_AVAILABILITY_SEGA.
					task.execute(new String[] { "pages.publisher.example" });
				}
			}
		});
	}

	/**
	 * Alerts only for click-started checks, then clears the shared state so a later callback does
	 * not reuse this activity.
	 */
	private void rollbackCheckAndShowSegaIdScreenAfterNetworkCheck() {
		/* display alert if initiated by clicked event */
		if (getUserAction()) {
			/* Show toast or alert */
			SGIdentityHelper.showAlert(originatingActivity, "Alert!",
					"Host not reachable, please try later");
		}
		originatingActivity = null;
		setUserAction(false);
		SGWebViewClient.dismissProgressDialog();
	}

	private void continueCheckAndShowSegaIdScreenAfterNetworkCheck() {
		// Only a user-started open can show the logout page; an automatic open always gets the
		// login page, even when "fb_id" is present.
		if (getUserAction())
			startLoginPage(isLoggedinSega());
		else
			startLoginPage(false);
	}

	/**
	 * Shows a dialog that loads the login or logout web page. User can login
	 * using his FB , logout or use anonymous mode
	 * 
	 * @param isUserLoggedInSEGA
	 *            whether the logout page is loaded instead of the login page
	 */
	private void startLoginPage(boolean isUserLoggedInSEGA) {

		String urlPrefix = SGIdentityHelper
				.constructUrlPrefixForSegaIdDialogBox(sharedVars);
		// The prefix gets "out" when logged in and "in" otherwise, so a logged-in click loads
		// prefix + "out".
		String loginOrLogoutPageUrl = urlPrefix + (isUserLoggedInSEGA ? "out" : "in");
		// Kept in dialogBox so handleWebviewActions can dismiss it after any page choice.
		dialogBox = new SGDialog(originatingActivity,
				new WebViewEventsHandler(DIALOG_SEGA), loginOrLogoutPageUrl);
		dialogBox.show();
	}

	/*
	 * Method to be called whenever user want to navigate to More Games Copy of
	 * the logic from the checkAndShowSegaIdScreen
	 */
	public void showMoreGames(final Activity context) {
		// Set outside the runnable, and no user-action flag is kept, so a failed host check always
		// alerts.
		originatingActivity = context;
		
		sharedVars.getHandler().post(new Runnable() {
			@Override
			public void run() {
				
				// Offline here shows the alert without ever creating a progress dialog.
				if(!SGSharedUtil.isOnline(context)) {
					SGIdentityHelper.showAlert(context, "Alert!",
							"No network available, please try later.");
				} else {
					/* display progress loader */
					SGWebViewClient.createProgressDialog(context);
					/* Check for host availability at background thread */
					HostAvailabilityTask task = new HostAvailabilityTask(
							HOST_AVAILABILITY_MORE_GAMES);
					task.execute(new String[] { "mmp.publisher.example" });
				}
				
			}
		});
	}

	private void displayMoreGames() {
		// onPageLoadComplete rebuilds this same URL to recognise when the games page itself has
		// loaded.
		String moreGamesUrl = SGIdentityHelper.getMoreGamesUrl(sharedVars,
				originatingActivity);
		moreGamesDialog = new SGDialog(originatingActivity,
				new WebViewEventsHandler(DIALOG_MORE_GAMES), moreGamesUrl);
		moreGamesDialog.show();
	}

	/**
	 * 
	 * This method will do facebook and analytics(SEGA) login. On success the
	 * metrics id is fetched and stored.
	 * 
	 * @param context
	 * @param listener
	 */
	public void doSingleSignOnToFB(final Activity context,
			SGWebLoginListener listener) {
		// Both arguments pass through the validators before being stored, since the Facebook
		// callbacks read loginListner later.
		SGSharedUtil.validateActivity(context);
		SGSharedUtil.validateLoginListener(listener);
		loginListner = listener;
		originatingActivity = context;
		/* This must be called from UI thread, so do run it from UI thread */
		sharedVars.getHandler().post(new Runnable() {
			public void run() {
				logintoFB(context);
			}
		});

	}

	private void logintoFB(final Activity ctx) {

		// One task serves whichever callback runs it; an AsyncTask instance can be executed only
		// once.
		final ShowAlertTask task = new ShowAlertTask();

		mFacebook.authorize(ctx, permissions, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {

				// The "" + prefix turns a null message into the text "null" instead of passing
				// null.
				loginListner.onLoginError("" + e.getLocalizedMessage());
			}

			@Override
			public void onError(DialogError e) {

				loginListner.onLoginError("" + e.getLocalizedMessage());
				// The page text is fetched in the background and shown as an alert only if
				// non-null.
				task.execute(new String[] { "https://pages.publisher.example/layer/default/en/error" });

			}

			/** Perform Analytics login after facebook Success */
			@Override
			public void onComplete(final Bundle values) {

				try {
					// The session is saved first; the metrics id lookup then runs on a plain
					// thread with the login listener and the bundle Facebook returned.
					FBSessionStore.save(mFacebook, ctx);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							SGIdentityHelper.getAndStoreMetricsId(mFacebook,
									loginListner, values,
									metricsData.getUuid(), sharedVars);
						}
					});
					thread.start();
				} catch (Exception ex) {
				}
				// Runs after the try block whatever its outcome.
				task.execute(new String[] { "https://pages.publisher.example/layer/default/en/success" });
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public Facebook getFbInstance() {
		return mFacebook;
	}

	/**
	 * A logged-in player loses the stored Facebook id and email and gets an anonymous metrics id;
	 * the opt-out flag is stored in every case.
	 */
	public void setOptOut() {
		if (isLoggedinSega()) {
			sharedVars.clearKeys(Arrays.asList("fb_id", "fb_email"));
			/* updating metrics id for optout player */
			handleAnonymousUser(null);
		}
		sharedVars.storeBooleanValue("optOut", true);
	}

	public void clearOptOut() {
		sharedVars.storeBooleanValue("optOut", false);
	}

	public boolean isOptOut() {
		return sharedVars.getBooleanKeyPresent("optOut");
	}

	public void setFrequency(int frequency) {
		/* Only positive values are stored */
		if(frequency > 0){
			sharedVars.storeIntValue("frequency", frequency);
		}
		
	}

	public void logout(Context mContext) {
		// Does nothing unless "fb_id" is present; the keys are removed first, then the session
		// store is cleared, then an anonymous metrics id is requested.
		if (isLoggedinSega()) {
			logoutFromFB(mContext);
			FBSessionStore.clear(mContext);

			handleAnonymousUser(null);
		}
	}

	private void logoutFromFB(Context mContext) {
		/* Remove the stored facebook id and email id */
		sharedVars.removeKeys(Arrays.asList("fb_id", "fb_email"));
		
		// Facebook logout runs asynchronously; LogoutRequestListener clears the session store
		// again when it completes.
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		mAsyncRunner.logout(mContext, new LogoutRequestListener(mContext));
	}

	/** Fetches a metrics id for an anonymous player, unless one is already flagged */
	public void handleAnonymousUser(SGWebLoginListener listener) {
		// Skipped when the "anonymousPlayer" flag is set; otherwise an empty uid is sent, and
		// exceptions are logged rather than thrown.
		if (!sharedVars.getBooleanKeyPresent("anonymousPlayer")) {
			try {
				SGIdentityHelper.getAndStoreMetricsId("", listener, null, 
						metricsData.getUuid(), sharedVars);
			} catch (Exception e) {
				SGLog.logError(TAG, e.getMessage() + "");
			}
		}
	}

	private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		Context mctx = null;

		public LogoutRequestListener(Context ctx) {
			// The application context is kept so the async callback holds no reference to the
			// activity.
			mctx = ctx.getApplicationContext();
		}

		public void onComplete(String response, final Object state) {
			// Posted so the clear runs on the shared handler's thread rather than the request
			// thread.
			sharedVars.getHandler().post(new Runnable() {
				public void run() {
					FBSessionStore.clear(mctx);
				}
			});
		}

		public void onIOException(IOException e, Object state) {
			SGLog.logError(TAG, "Facebook" + e.getMessage());
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			SGLog.logError(TAG, "Facebook" + e.getMessage());
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			SGLog.logError(TAG, "Facebook" + e.getMessage());
		}

		public void onFacebookError(FacebookError e, Object state) {
			SGLog.logError(TAG, "Facebook" + e.getMessage());
		}

	}

	public boolean isFBSessionAvailable() {
		boolean ret = false;
		// We might return true but FB session might have been expired by
		// user/manually.
		if (mFacebook != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks the host in params[0] off the UI thread, then hands the result with its request id to
	 * onHostAvailabilityCheck on the UI thread.
	 */
	private class HostAvailabilityTask extends AsyncTask<String, Void, Boolean> {
		private int requestId;

		public HostAvailabilityTask(int requestId) {
			this.requestId = requestId;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return SGIdentityHelper.checkSegaIdHostAvailability(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean hostAvail) {
			onHostAvailabilityCheck(requestId, hostAvail);
		}

	}

	/**
	 * Fetches a result page's text; a null response shows no alert.
	 */
	private class ShowAlertTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return SGIdentityHelper.getResponse(params[0]);
		}

		@Override
		protected void onPostExecute(String message) {
			if (message != null) {
				SGIdentityHelper.showAlertForLoginAndLogout(originatingActivity,
						null, message);
			}
		}
	}

	/**
	 * Each page choice maps to one flag set for handleWebviewActions; requestId only matters for
	 * page-load events.
	 */
	private class WebViewEventsHandler implements SGWebViewEventListener {

		private int requestId;

		public WebViewEventsHandler(int requestId) {
			this.requestId = requestId;
		}

		@Override
		public void handleLoginAndOptOut(SGWebLoginListener listener) {
			handleWebviewActions(listener, "LOGIN_Screen", "LOGIN_OptedOut",
					true, false, true, false);
		}

		@Override
		public void handleLoginAndNoOptOut(SGWebLoginListener listener) {
			handleWebviewActions(listener, "LOGIN_Screen",
					"LOGIN_NotOptedOut", true, false, false, false);
		}

		@Override
		public void handleCancelAndOptOut(SGWebLoginListener listener) {
			handleWebviewActions(listener, "LOGIN_Screen", "Cancel_OptedOut",
					true, false, true, true);
		}

		@Override
		public void handleCancelAndNoOptOut(SGWebLoginListener listener) {
			handleWebviewActions(listener, "LOGIN_Screen",
					"Cancel_NotOptedOut", true, false, false, true);
		}

		@Override
		public void handleLogout(SGWebLoginListener listener) {

			handleWebviewActions(listener, "LOGOUT_Screen", "logout", false,
					true, false, false);
		}

		@Override
		public void handleCancel(SGWebLoginListener listener) {

			handleWebviewActions(listener, "LOGOUT_Screen", "cancel", false,
					false, false, false);
		}

		/**
		 * With login set, the opt-out flag is set or cleared first, then either an anonymous
		 * metrics id or Facebook sign-on follows; logout runs only when login is false. For
		 * example, handleCancelAndOptOut gives setOptOut then handleAnonymousUser, while
		 * handleCancel only logs "cancel" and dismisses.
		 */
		private void handleWebviewActions(SGWebLoginListener listener,
				String screenName, String eventName, boolean login,
				boolean logout, boolean optout, boolean anonymous) {
			HashMap<String, String> eventMap = new HashMap<String, String>();
			// The event name is the map key, with an empty value.
			eventMap.put(eventName, "");
			if (login) {
				if (optout)
					setOptOut();
				else
					clearOptOut();
				if (anonymous)
					handleAnonymousUser(listener);
				else
					doSingleSignOnToFB(originatingActivity, listener);
			} else if (logout)
				logout(originatingActivity);

			eventListener.logEvent(screenName, eventMap);
			// Only the login dialog is dismissed here; the more-games dialog is not touched.
			if (dialogBox != null) {
				dialogBox.dismiss();
				dialogBox = null;
			}
		}

		@Override
		public void onLoadComplete(String url) {
			onPageLoadComplete(requestId, url);
		}

		@Override
		public void onFetchGameIds(String gameIdsJsonStr) {

			// Game ids are forwarded only while a more-games dialog exists.
			if (moreGamesDialog != null) {
				moreGamesDialog.getGameStatus(gameIdsJsonStr);
			}

		}

	}

	private void onHostAvailabilityCheck(int requestId, boolean hostAvail) {

		switch (requestId) {

		case HOST_AVAILABILITY_SEGA:
			/* host available so load login & continue with process */
			if (hostAvail)
				continueCheckAndShowSegaIdScreenAfterNetworkCheck();
			else
				rollbackCheckAndShowSegaIdScreenAfterNetworkCheck();
			break;

		case HOST_AVAILABILITY_MORE_GAMES:

			if (hostAvail) {
				displayMoreGames();
			} else {
				/* host not available dismiss progress dialog */
				SGWebViewClient.dismissProgressDialog();
				
				/* Show toast or alert */
					SGIdentityHelper.showAlert(originatingActivity, "Alert!",
							"Host not reachable, please try later");
				
				// Cleared only on failure; on success the dialog and its later events still need
				// the activity.
				originatingActivity = null;
			}
			break;
		}
	}

	private void onPageLoadComplete(int requestId, String url) {

		switch (requestId) {
		case DIALOG_MORE_GAMES:
			String gamesUrl = SGIdentityHelper.getMoreGamesUrl(sharedVars,
					originatingActivity);
			// Only an exact match with the games URL triggers the request, so other pages loaded
			// in that dialog are ignored.
			if (url.contentEquals(gamesUrl) && moreGamesDialog != null) {
				moreGamesDialog.getGameIds();
			}
			break;
		}
	}
}
