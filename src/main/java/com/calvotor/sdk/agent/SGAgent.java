package com.calvotor.sdk.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calvotor.sdk.agent.handler.SGIdentityHandler;
import com.calvotor.sdk.agent.handler.SGMetricsData;
import com.calvotor.sdk.agent.handler.SGMetricsHandler;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.util.SGLog;
import com.calvotor.sdk.util.SGSharedVars;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * 
 * The SGAgent class lets you track various aspects of the application, such as
 * app usage metrics and SEGA ID.<br>
 * <br>
 * The SGAgent class provides the following functionalities
 * <ul>
 * <li>Start a session</li>
 * <li>End a session</li>
 * <li>Send caught exceptions to Analytics</li>
 * <li>Track events anywhere in your application</li>
 * <li>Show the SEGA ID Manager</li>
 * <li>Authenticate a user with FB credentials</li>
 * <li>Control the frequency of SEGA ID Manager</li>
 * </ul>
 */
public final class SGAgent {

	/**
	 * Constant LOG tag
	 */
	private static final String TAG = "SG_AGENT : ";

	/**
	 * These stay null until init() succeeds. Every public method except init() dereferences one of
	 * them, so calling it first throws NullPointerException.
	 */
	private static SGMetricsData metricsData = null;
	private static SGSharedVars sharedVars = null;
	private static SGMetricsHandler metricsHandler = null;
	private static SGIdentityHandler identityHandler = null;

	/**
	 * Call this method before using the SDK.
	 * 
	 * @param context
	 *            (Activity context, not Application context)
	 * @param clientGameKey
	 * @param clientGameId
	 */
	public static void init(Context context, String clientGameKey,
			String clientGameId) {

		// Validate the context parameter
		if (context == null)
			throw new NullPointerException("Context cannot be null");

		// Only an Activity is accepted here. An Application context is rejected even though it is
		// a valid Context.
		if (!(context instanceof Activity))
			throw new IllegalArgumentException(
					"Invalid context parameter. Use an activity instead of application context");

		// Validate the game key
		if (clientGameKey == null || clientGameKey.length() == 0
				|| clientGameKey.trim().length() == 0)
			throw new IllegalArgumentException(
					"game key cannot be null or empty");

		// Validate the game id
		if (clientGameId == null || clientGameId.length() == 0
				|| clientGameId.trim().length() == 0)
			throw new IllegalArgumentException("game id cannot be null or empty");

		// The handlers are built only on the first successful call. Later calls still validate
		// their arguments, but a different key or id is ignored. The anonymous user is registered
		// once here with a null listener.
		if (metricsData == null) {
			// Construct the members
			metricsData = new SGMetricsData(context);
			sharedVars = new SGSharedVars(context, clientGameKey, clientGameId);
			metricsHandler = new SGMetricsHandler(context, metricsData,
					sharedVars);
			identityHandler = new SGIdentityHandler(context, metricsData,
					sharedVars, metricsHandler);

			// Handle the registration of a anonymous user
			handleAnonymousUser(null);
		}
	}

	/**
	 * Handle the generated anonymous user 
	 */
	public static void handleAnonymousUser(final SGWebLoginListener sgWebLoginListener) {

		// The listener may be null; init() passes null.
		identityHandler.handleAnonymousUser(sgWebLoginListener);

	}

	/**
	 * Checks whether the user is already logged in to SEGA or not
	 */
	public static boolean isPlayerLoggedIn() {
		return identityHandler.isLoggedinSega();
	}

	/**
	 * Check if the player has fb session
	 */
	public static boolean isFBOperationSupported() {

		return identityHandler.isFBSessionAvailable();
	}

	/**
	 * Login with FB via SSO
	 */
	public static void loginWithFB(Activity activity,
			SGWebLoginListener webLoginListener) {

		/*
		 * Throw exception if fb app id is not available
		 */
		if (!identityHandler.isFBSessionAvailable())
			throw new UnsupportedOperationException(
					"FB operations not supported. To enable, include fbappId in app metadata and call init");

		identityHandler.doSingleSignOnToFB(activity, webLoginListener);
	}

	/**
	 * Login with FB via SSO
	 */
	public static void loginWithFB(final Activity activity, final String gameObject,
			final String onSuccessMethod, final String onFailureMethod) {

		// Adapts the callback-by-name style to a listener. Both outcomes are posted to the
		// activity's UI thread. A message is sent only when the target object and the matching
		// method name are non-null. On error the raw text is forwarded; on success the fixed text
		// "Login success" is sent.
		loginWithFB(activity, new SGWebLoginListener() {

			@Override
			public void onLoginError(final String error) {

				activity.runOnUiThread(new Runnable() {
					public void run() {
						SGLog.logDebug(TAG, "FB login failed " + error);
						if (gameObject != null && onFailureMethod != null)
						UnityPlayer.UnitySendMessage(gameObject, onFailureMethod, error);
					}
				});

			}

			@Override
			public void onLoginComplete(Bundle values) {

				activity.runOnUiThread(new Runnable() {
					public void run() {
						SGLog.logDebug(TAG, "FB login success");
						if (gameObject != null && onSuccessMethod != null)
						UnityPlayer.UnitySendMessage(gameObject, onSuccessMethod, "Login success");	
					}
				});

			}
		});

	}

	/**
	 * Handle the registration of a new/old user
	 * 
	 * @param activity
	 */
	public static void checkAndShowSegaIdScreen(Activity activity,
			boolean fromGame) {

		/*
		 * Throw exception if fb app id is not available
		 */
		if (!identityHandler.isFBSessionAvailable())
			throw new UnsupportedOperationException(
					"FB operations not supported. To enable, include fbappId in app metadata and call init");

		// fromGame skips every gate. Otherwise the screen is shown only when the player is not
		// logged in, has not opted out, and the frequency is reached, checked in that order. The
		// frequency check runs only when the first two are false.
		if (fromGame) {

			/*
			 * If from game then show account screen anyways
			 */

			identityHandler.checkAndShowSegaIdScreen(activity, true);

		} else {

			if (isPlayerLoggedIn()) {
				/*
				 * If user already registered return from the method
				 */
			} else if (isPlayerOptOut()) {
				/*
				 * If user already opted out return from the method
				 */
			} else if (isFrequencyReached()) {

				/*
				 * Frequency of showing the popup is reached, so show it
				 */

				identityHandler.checkAndShowSegaIdScreen(activity, false);

			}

		}

	}

	/**
	 * Logout of the application
	 * 
	 * @param context
	 */
	public static void logout(final Context context) {

		/*
		 * Throw exception if fb app id is not available
		 */
		if (!identityHandler.isFBSessionAvailable())
			throw new UnsupportedOperationException(
					"FB operations not supported. To enable, include fbappId in app metadata and call init");

		identityHandler.logout(context);

	}

	/**
	 * Show the SEGA more games page
	 * 
	 * @param activity
	 */
	public static void showMoreGames(Activity activity) {
		/*
		 * Validate the activity parameter
		 */
		if (activity == null)
			throw new IllegalArgumentException("Activity cannot be null");

		// A null activity is rejected here before it reaches the handler.
		identityHandler.showMoreGames(activity);

	}

	/**
	 * Returns fb instance
	 */
	public static Facebook getFacebookInstance() {

		return identityHandler.getFbInstance();
	}

	/**
	 * Sets the player opt out flag so that the login popup is not shown,
	 * however this does not clear the saved values
	 */
	public static void setPlayerOptOut() {
		// Opt-out suppresses the non-game path of checkAndShowSegaIdScreen. It does not affect the
		// fromGame path.
		identityHandler.setOptOut();
	}

	/**
	 * Clears the player opt out flag so that the login popup is show, however
	 * this does not clear the saved values
	 */
	public static void clearPlayerOptOut() {
		identityHandler.clearOptOut();
	}

	/**
	 * Once opted out the implementing app can check to see if the player opted
	 * out and not show the login popup when starting the app.
	 * 
	 * @return <b>true</b> if the player has opted out <b>false</b> if the
	 *         player hasn't opted out
	 */
	public static boolean isPlayerOptOut() {
		return identityHandler.isOptOut();
	}

	/**
	 * Set popup frequency
	 * 
	 * @param everyNlevels ,
	 *            n will cause the popup to be shown every n levels
	 */
	public static void setSegaIdPopUpFrequency(int everyNlevels) {
		// No range check on everyNlevels is done at this level.
		identityHandler.setFrequency(everyNlevels);

	}

	/**
	 * Log the player id to the metrics handler
	 * 
	 * @param uid
	 *            (unique id)
	 * @param type
	 *            (type of the unique id)
	 */
	public static void logPlayerIdentity(String uid, String type) {
		
		SGLog.logInfo(TAG, type+" : "+uid);
		
		identityHandler.logplayerUid(uid, type);

	}

	/**
	 * Set the PublisherKey to the metrics handler
	 * 
	 * @param options
	 */
	public static void setMarketPlace(int options) {

		// The market-place option is stored as the publisher key on the shared metrics data.
		metricsData.setPublisherKey(options);

	}

	/**
	 * Starts a session in the application. The implementing app needs to call
	 * endSession() when the session ends.
	 * 
	 * @param context
	 *            (Activity context, not Application context)
	 */
	public static void startSession(final Context context) {

		// Each startSession needs a matching endSession with an Activity context.
		metricsHandler.startSession(context);

	}

	/**
	 * Ends a session in the application
	 * 
	 * @param context
	 *            (Activity context, not Application context)
	 */
	public static void endSession(final Context context) {

		metricsHandler.endSession(context);

	}

	/**
	 * This routine can be used to track any special events, such as mission
	 * completion
	 * 
	 * @param event
	 */
	public static void logEvent(String event) {

		metricsHandler.logEvent(event);

	}

	/**
	 * 
	 * This routine can be used to track any special events in the game by
	 * recording the name of the event and the event value
	 * 
	 * @param event
	 * @param value
	 */
	public static void logEvent(String event, String value) {

		metricsHandler.logEvent(event, value);

	}

	/**
	 * 
	 * This routine can be used to track any special events in the game by
	 * recording the name of the event, a key and its values
	 * 
	 * @param event
	 * @param key
	 * @param values
	 */
	public static void logEvent(String event, String key, String[] values) {

		metricsHandler.logEvent(event, key, values);

	}
	
	/**
	 * 
	 * This routine can be used to track any special events in the game by
	 * recording the name of the event, params and the params values
	 * 
	 * @param event
	 * @param eventMap
	 */
	public static void logEvent(String event, Map<String, String> eventMap) {

		metricsHandler.logEvent(event, eventMap);

	}


	/**
	 * Unlike logEvent(event, key, values), both keys and values are arrays here. They are passed
	 * to the handler unchanged.
	 */
	public static void logEventMap(String event,String[] key,String[] value){
		metricsHandler.logEvent(event,key,value);
	}

	/**
	 * Logs an exception and sends it to Analytics
	 * 
	 * @param exception
	 *            The exception to log
	 */
	public static void logError(Throwable exception) {
		 // Caught exceptions are reported under the same "uncatch" tag as the string overload
		 // below.
		 metricsHandler.logCaught("uncatch", exception);
	}

	/**
	 * Logs an error given as stack trace text and exception type
	 */
	public static void logError(String stackTrace, String message) {
		 metricsHandler.logCaught("uncatch", stackTrace, message);
	}

	/**
	 * Package-private, so only classes in this package can change the session continue time.
	 */
	static void setmSessionContinueTime(long l) {

		metricsHandler.setmSessionContinueTime(l);

	}
	
	private static boolean isFrequencyReached(){
		// The frequency state is kept in sharedVars, not in identityHandler, which stores it
		// through setFrequency.
		return sharedVars.isFrequencyMatched();
	}
}
