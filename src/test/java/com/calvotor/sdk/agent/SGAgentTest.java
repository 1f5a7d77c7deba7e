/*
 * Robolectric tests of the static SGAgent facade. Before each test the stub server starts, the
 * activity launches and SGAgent.init binds it with a placeholder key and game id. Tests drive the
 * identity, web-page dialog, login, opt-out and metrics calls, then inspect SGAgent's private
 * static sharedVars and metricsData by reflection, along with the dialogs' WebView and the
 * requests StubServer recorded. Asynchronous listener results are awaited through Outcome.
 */
package com.calvotor.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotor.CrazyTaxi.Engine;
import com.calvotor.CrazyTaxi.GL2JNIActivity;
import com.calvotor.sdk.agent.handler.SGMetricsData;
import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.web.SGDialog;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.util.SGSharedVars;
import com.calvotor.stubs.StubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SGAgentTest {
	/**
	 * Alert message expected when a call needs the network while it is off.
	 */
	private static final String OFFLINE = "No network available, please try later.";
	private GL2JNIActivity game;

	@Before
	public void start() throws Exception {
		StubServer.start();
		game = Engine.launch().get();
		SGAgent.init(game, "YOUR_SEGA_APP_KEY", "YOUR_SEGA_GAME_ID");
	}

	@Test
	public void initChecksArgumentsBuildsOnceAndStoresTheAnonymousMetricsId() throws Exception {
		// init rejects a null context, a context that is not an activity, a blank key and a null
		// game id.
		assertThrows(NullPointerException.class, () -> SGAgent.init(null, "key", "id"));
		assertThrows(IllegalArgumentException.class, () -> SGAgent.init(game.getApplication(), "key", "id"));
		assertThrows(IllegalArgumentException.class, () -> SGAgent.init(game, " ", "id"));
		assertThrows(IllegalArgumentException.class, () -> SGAgent.init(game, "key", null));
		Object handler = ReflectionHelpers.getStaticField(SGAgent.class, "identityHandler");
		// A second init with different arguments keeps the first identityHandler, so the handler
		// is built only once.
		SGAgent.init(game, "other key", "other id");
		assertSame(handler, ReflectionHelpers.getStaticField(SGAgent.class, "identityHandler"));
		Outcome outcome = new Outcome();
		SGAgent.handleAnonymousUser(outcome);
		outcome.await();
		// The anonymous user is registered with idType 1 and an empty extID, and the returned
		// metrics id is stored as digits under mat_id.
		assertNotNull(StubServer.await("POST /i2 200 gameId=YOUR_SEGA_GAME_ID&idType=1&extID=&"));
		assertTrue(vars().getKey("mat_id").matches("\\d+"));
	}

	@Test
	public void segaIdScreenChecksNetworkAndHostAndCarriesOutPageActions() throws Exception {
		Engine.network(game, false);
		SGAgent.checkAndShowSegaIdScreen(game, true);
		Engine.until(() -> OFFLINE.equals(alert()));
		Engine.network(game, true);
		// With the server stopped, the screen must report the host as unreachable. finally
		// restarts the server so the remaining steps can load the page.
		StubServer.stop();
		try {
			SGAgent.checkAndShowSegaIdScreen(game, true);
			Engine.until(() -> "Host not reachable, please try later".equals(alert()));
		} finally {
			StubServer.start();
		}
		SGAgent.checkAndShowSegaIdScreen(game, true);
		Engine.until(() -> ShadowDialog.getLatestDialog() instanceof SGDialog);
		Dialog page = ShadowDialog.getLatestDialog();
		WebView view = ReflectionHelpers.getField(page, "webView");
		// The dialog's private webView must load the layer page.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://pages.example/layer/"));
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Links with the sgsdk scheme are handled and return true: cancelAndOptOut closes the
		// dialog, sets opt-out and logs a LOGIN_Screen event.
		assertTrue(client.shouldOverrideUrlLoading(view, "sgsdk://cancelAndOptOut"));
		assertFalse(page.isShowing());
		assertTrue(SGAgent.isPlayerOptOut());
		assertEquals("LOGIN_Screen {\"Cancel_OptedOut\":\"\"}", lastEvent());
		client.shouldOverrideUrlLoading(view, "sgsdk://cancelAndNoOptOut");
		assertFalse(SGAgent.isPlayerOptOut());
		assertEquals("LOGIN_Screen {\"Cancel_NotOptedOut\":\"\"}", lastEvent());
		// Login actions set or clear opt-out at once, but the logged-in state arrives later, hence
		// the poll; logout clears it at once.
		client.shouldOverrideUrlLoading(view, "sgsdk://loginAndOptOut");
		assertTrue(SGAgent.isPlayerOptOut());
		Engine.until(SGAgent::isPlayerLoggedIn);
		client.shouldOverrideUrlLoading(view, "sgsdk://logout");
		assertFalse(SGAgent.isPlayerLoggedIn());
		client.shouldOverrideUrlLoading(view, "sgsdk://loginAndNoOptOut");
		assertFalse(SGAgent.isPlayerOptOut());
		Engine.until(SGAgent::isPlayerLoggedIn);
		client.shouldOverrideUrlLoading(view, "sgsdk://logout");
		assertFalse(SGAgent.isPlayerLoggedIn());
		client.shouldOverrideUrlLoading(view, "sgsdk://cancel");
		assertEquals("LOGOUT_Screen {\"cancel\":\"\"}", lastEvent());
		// Any other link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://pages.example/other"));
	}

	@Test
	public void facebookLoginStoresIdsTellsListenerAndUnityAndLogoutClearsThem() throws Exception {
		assertTrue(SGAgent.isFBOperationSupported());
		Outcome outcome = new Outcome();
		// A successful login stores the user name at localhost as fb_email, posts fb_id as extID
		// and stores a numeric mat_id.
		SGAgent.loginWithFB(game, outcome);
		outcome.await();
		assertTrue(SGAgent.isPlayerLoggedIn());
		assertEquals(System.getProperty("user.name") + "@localhost", vars().getKey("fb_email"));
		assertNotNull(StubServer.await("extID=" + vars().getKey("fb_id") + "&"));
		assertTrue(vars().getKey("mat_id").matches("\\d+"));
		Engine.until(() -> "Login success".equals(alert()));
		// The three-string overload reports the result to the named object and method, seen as
		// Player.OnLogin in the record.
		SGAgent.loginWithFB(game, "Player", "OnLogin", "OnError");
		Engine.until(() -> Engine.told().contains("Unity: Player.OnLogin(Login success)"));
		// Logout clears the login state and fb_email, and the session later turns invalid.
		SGAgent.logout(game);
		assertFalse(SGAgent.isPlayerLoggedIn());
		assertEquals("", vars().getKey("fb_email"));
		Engine.until(() -> !SGAgent.getFacebookInstance().isSessionValid());
		Outcome failed = new Outcome();
		// Asking for a metrics id after logout must fail with "not signed in".
		SGIdentityHelper.getAndStoreMetricsId(SGAgent.getFacebookInstance(), failed, null, "", vars());
		assertEquals("not signed in", failed.error);
	}

	@Test
	public void moreGamesShowsThePageAndAnswersItsGameIds() throws Exception {
		Engine.network(game, false);
		SGAgent.showMoreGames(game);
		Engine.until(() -> OFFLINE.equals(alert()));
		Engine.network(game, true);
		SGAgent.showMoreGames(game);
		Engine.until(() -> ShadowDialog.getLatestDialog() instanceof SGDialog);
		WebView view = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
		String url = shadowOf(view).getLastLoadedUrl();
		// The version part of the page address may be 1 or 2, and the regular expression accepts
		// either.
		assertTrue(url, url.matches("https://mmp.example/api/get/ctype/1/g/YOUR_SEGA_GAME_ID/p/1/d/0/v/[12]/l/en"));
		// Finishing the page load makes the client ask the page for its game ids through
		// JavaScript.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		assertEquals("javascript:SGSDK.onGameIds(JSON.stringify(getGameIds()))", shadowOf(view).getLastLoadedUrl());
		// The page answers through the SGSDK interface with a JSON id list. This app's own package
		// maps to true and the other id to false.
		ReflectionHelpers.callInstanceMethod(shadowOf(view).getJavascriptInterface("SGSDK"), "onGameIds",
				ClassParameter.from(String.class, "[\"com.calvotor.CrazyTaxi\",\"com.example.other\"]"));
		Engine.until(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:setGameStatus"));
		assertEquals("javascript:setGameStatus({\"com.calvotor.CrazyTaxi\":true,\"com.example.other\":false})",
				shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void optOutFrequencyIdentityAndMarketPlace() throws Exception {
		// Logging an external identity counts as logged in and posts it as extID.
		SGAgent.logPlayerIdentity("12345", "fb");
		assertTrue(SGAgent.isPlayerLoggedIn());
		assertNotNull(StubServer.await("extID=12345&"));
		// Opting out also logs the player out.
		SGAgent.setPlayerOptOut();
		assertTrue(SGAgent.isPlayerOptOut());
		assertFalse(SGAgent.isPlayerLoggedIn());
		SGAgent.clearPlayerOptOut();
		assertFalse(SGAgent.isPlayerOptOut());
		SGAgent.setSegaIdPopUpFrequency(2);
		SGAgent.setSegaIdPopUpFrequency(0);
		// After setting frequency 0, two calls to isFrequencyMatched in a row must return
		// different results.
		assertNotEquals(vars().isFrequencyMatched(), vars().isFrequencyMatched());
		// A negative market place is rejected.
		assertThrows(IllegalArgumentException.class, () -> SGAgent.setMarketPlace(-1));
		SGAgent.setMarketPlace(3);
	}

	@Test
	public void sessionEventsAreUploadedCompressedAndCleared() throws Exception {
		SGAgent.startSession(game);
		SGAgent.logEvent("level_start");
		SGAgent.logEvent("score", "1200");
		// Each event overload shapes "p" differently: a single value becomes {"value": ...}, an
		// array becomes a list under its name, and a map or two parallel arrays become an object.
		SGAgent.logEvent("drivers", "picked", new String[] { "AXEL", "GENA" });
		SGAgent.logEvent("shop", Collections.singletonMap("item", "taxi"));
		SGAgent.logEventMap("fare", new String[] { "from", "to" }, new String[] { "A", "B" });
		// An exception is logged with its class name as type, while the two-string form stores
		// stack and type.
		SGAgent.logError(new IllegalStateException("boom"));
		SGAgent.logError("trace", "java.io.IOException");
		SGAgent.endSession(game);
		// endSession uploads every event of the session, plus session_end and an mid, in one POST
		// to /mtrs. The log count is 0 afterwards.
		String upload = StubServer.await("\"n\":\"fare\"");
		assertTrue(upload.startsWith("server: https POST /mtrs"));
		for (String part : new String[] { "\"n\":\"level_start\"", "\"p\":{\"value\":\"1200\"}",
				"\"p\":{\"picked\":[\"AXEL\",\"GENA\"]}", "\"p\":{\"item\":\"taxi\"}", "\"p\":{\"from\":\"A\",\"to\":\"B\"}",
				"\"type\":\"java.lang.IllegalStateException\"", "\"p\":{\"stack\":\"trace\",\"type\":\"java.io.IOException\"}",
				"\"n\":\"session_end\"", "\"mid\":" })
			assertTrue(part, upload.contains(part));
		assertEquals(0, metricsData().getNumEventLogs());
	}

	@Test
	public void bufferStopsAt40960AndAQuickRestartGoesOnWithTheSession() throws Exception {
		char[] text = new char[1000];
		Arrays.fill(text, 'x');
		// Fifty events of 1000 characters each would exceed the cap. The size stays at most 40960
		// but within 1100 of it, so events are added until the next one no longer fits.
		for (int i = 0; i < 50; i++)
			SGAgent.logEvent("big", new String(text));
		assertTrue(metricsData().getmCurrentMemSize() <= 40960);
		assertTrue(metricsData().getmCurrentMemSize() > 40960 - 1100);
		metricsData().clearEventLogs();
		// A 60 s continue time makes a restart right after endSession go on with the same session.
		// The default of 10000 is restored at the end.
		ReflectionHelpers.callStaticMethod(SGAgent.class, "setmSessionContinueTime", ClassParameter.from(long.class, 60000L));
		SGAgent.startSession(game);
		SGAgent.logEvent("first_part");
		SGAgent.endSession(game);
		assertNotNull(StubServer.await("\"n\":\"first_part\""));
		SGAgent.startSession(game);
		// The first part was uploaded at end, so the continued session starts with no events
		// logged.
		assertEquals(0, metricsData().getNumEventLogs());
		ReflectionHelpers.callStaticMethod(SGAgent.class, "setmSessionContinueTime", ClassParameter.from(long.class, 10000L));
	}

	private static SGSharedVars vars() {
		return ReflectionHelpers.getStaticField(SGAgent.class, "sharedVars");
	}

	private static SGMetricsData metricsData() {
		return ReflectionHelpers.getStaticField(SGAgent.class, "metricsData");
	}

	private static String lastEvent() throws Exception {
		// Reads the private event list and formats the newest event as its name "n", a space and
		// its "p" object.
		List<JSONObject> events = ReflectionHelpers.getField(metricsData(), "jsonObjectList");
		JSONObject last = events.get(events.size() - 1);
		return last.getString("n") + " " + last.getJSONObject("p");
	}

	/**
	 * Message of the latest alert dialog as text, or null before any alert was shown.
	 */
	private static String alert() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Login listener whose two callbacks both count down the latch; error is kept so await can
	 * fail on it.
	 */
	private static class Outcome implements SGWebLoginListener {
		private final CountDownLatch done = new CountDownLatch(1);
		/**
		 * volatile, so a value written by a callback on another thread is seen by await.
		 */
		private volatile String error;

		public void onLoginComplete(Bundle values) {
			done.countDown();
		}

		public void onLoginError(String error) {
			this.error = error;
			done.countDown();
		}

		void await() throws InterruptedException {
			// Polls until either callback has fired, then requires that no error was reported.
			Engine.until(() -> done.getCount() == 0);
			assertNull(error);
		}
	}
}
