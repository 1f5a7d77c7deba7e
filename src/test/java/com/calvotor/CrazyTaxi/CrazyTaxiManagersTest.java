/*
 * Robolectric tests that drive the game's managers through their static entry points after
 * Engine.launch. They check the effects by what was printed to System.out, the dialogs and toasts
 * shown, and the files written. The charge tests switch ChargePlatform between paid and unpaid.
 * The network tests start StubServer first. message and click idle the main looper around reading
 * or pressing the latest alert dialog, so work posted to the looper has run by then.
 */
package com.calvotor.CrazyTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.webkit.WebView;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesStatus;
import com.calvotor.mobile.platform.ChargePlatform;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.web.SGDialog;
import com.calvotor.stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrazyTaxiManagersTest {
	/**
	 * Unpaid, the special, hint and rank A points must return 0, and two of them must show dialogs
	 * whose text is matched by prefix. Two other points return 1. Activation stays off.
	 */
	@Test
	public void unpaidPurchasesAreRefusedOrRedirectedAndTrialsKept() {
		Engine.launch();
		ChargePlatform.setPaid(false);
		CrazyTaxiChargeManager.init(0);
		CrazyTaxiChargeManager.clear();
		assertEquals(0, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_SPECIAL));
		assertEquals(0, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_HINT));
		assertTrue(message().startsWith("您还稍显稚嫩"));
		assertEquals(0, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_RANK_A));
		assertTrue(message().startsWith("您的技巧仍显不足"));
		assertEquals(1, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_GENA));
		assertEquals(1, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_EXTEND_2_MIN));
		assertFalse(CrazyTaxiChargeManager.isActivated());
		assertEquals(0, CrazyTaxiChargeManager.isChargedByIndex(CrazyTaxiChargeManager.POINT_ACTIVATE_GAME));
		// Only order is checked: each line must appear somewhere after the previous match, and
		// other output may lie between.
		Engine.assertTold("engine: onCharged(4, 0)", "engine: onCharged(9, 0)", "engine: onCharged(10, 0)",
				"engine: onCharged(8, 0)", "engine: onCharged(6, 0)");
		// A second init must still report one trial.
		CrazyTaxiChargeManager.init(0);
		assertEquals(1, CrazyTaxiChargeManager.getTrialTimes());
	}

	@Test
	public void paidPurchasesActivateUnlockAndStoreRevives() throws Exception {
		Engine.launch();
		// An empty file at the patch expansion path is created before the paid charges.
		// createNewFile leaves an existing file alone, so repeated runs do not fail here.
		File pack = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.calvotor.CrazyTaxi/patch.1.com.sega.CrazyTaxi.obb");
		pack.getParentFile().mkdirs();
		pack.createNewFile();
		ChargePlatform.setPaid(true);
		try {
			CrazyTaxiChargeManager.init(0);
			CrazyTaxiChargeManager.clear();
			CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_GUS);
			assertTrue(CrazyTaxiChargeManager.isActivated());
			assertEquals(1, CrazyTaxiChargeManager.isChargedByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_GUS));
			assertEquals(0, CrazyTaxiChargeManager.isChargedByIndex(CrazyTaxiChargeManager.POINT_UNLOCK_GENA));
			// With the game activated, extending time returns 0 and opens a dialog instead. The
			// remaining count in the later messages drops from 2 to 1 between the two confirmed
			// revives.
			assertEquals(0, CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_EXTEND_2_MIN));
			assertTrue(message().startsWith("原地复活"));
			click(AlertDialog.BUTTON_POSITIVE);
			CrazyTaxiChargeManager.init(0);
			CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_EXTEND_2_MIN);
			assertEquals("您还有2次复活机会是否使用", message());
			click(AlertDialog.BUTTON_POSITIVE);
			CrazyTaxiChargeManager.chargeByIndex(CrazyTaxiChargeManager.POINT_EXTEND_2_MIN);
			assertEquals("您还有1次复活机会是否使用", message());
			click(AlertDialog.BUTTON_NEGATIVE);
			Engine.assertTold("engine: onCharged(3, 1)", "engine: onCharged(6, 1)", "engine: onCharged(6, 2)",
					"engine: onCharged(6, 0)");
		} finally {
			// Tests share static state in one JVM, so the platform is set back to unpaid even when
			// an assertion fails.
			ChargePlatform.setPaid(false);
		}
	}

	@Test
	public void gameCircleScoresAchievementsAndCloudSave() throws Exception {
		Engine.launch();
		CrazyTaxiGameCenterManager.init(1);
		// The ready callback arrives asynchronously, so the test polls the output before
		// uploading.
		Engine.until(() -> Engine.told().contains("onServiceReady GO!"));
		assertTrue(CrazyTaxiGameCenterManager.uploadScore("arcade", 5000));
		// An empty leaderboard id still returns true. Its failure shows only later, as the failure
		// line and error code in the output.
		assertTrue(CrazyTaxiGameCenterManager.uploadScore("", 1));
		assertTrue(CrazyTaxiGameCenterManager.unlockAchievement("first_ride", 100));
		assertTrue(CrazyTaxiGameCenterManager.cloudSync("save".getBytes(StandardCharsets.UTF_8)));
		CrazyTaxiGameCenterManager.showLeaderboard();
		CrazyTaxiGameCenterManager.showAchievemnet();
		Engine.until(() -> Engine.told().contains("Unlock achievement success!"));
		Engine.assertTold("onGameUploadSuccess", "GameCircle: leaderboards {arcade=5000}",
				"GameCircle: achievements {first_ride=100.0}", "Upload score success!", "Upload score failure!",
				"ErrorCode: DATA_VALIDATION_ERROR", "Unlock achievement success!");
		// The first initCloudSync must write the synced bytes to the private file crazytaxi_dc. A
		// second call must only print onAlreadySynchronized.
		assertTrue(CrazyTaxiGameCenterManager.initCloudSync());
		try (FileInputStream saved = GL2JNILib.mActivity.openFileInput("crazytaxi_dc")) {
			assertEquals("save", new String(saved.readAllBytes(), StandardCharsets.UTF_8));
		}
		CrazyTaxiGameCenterManager.initCloudSync();
		Engine.assertTold("onAlreadySynchronized");
		// The private static callback is read by reflection to inject a bind failure, which must
		// end in a toast naming the status.
		AmazonGamesCallback callback = ReflectionHelpers.getStaticField(CrazyTaxiGameCenterManager.class, "mAmazonCallback");
		callback.onServiceNotReady(AmazonGamesStatus.CANNOT_BIND);
		Engine.until(() -> "Can not connect to GameCircle : CANNOT_BIND".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void adsMoreGamesInterstitialAndBanner() throws Exception {
		StubServer.start();
		GL2JNIActivity game = Engine.launch().get();
		CrazyTaxiCommunityManager.init(1);
		// A check that is always true makes until idle the main looper exactly once, running
		// whatever init posted.
		Engine.until(() -> true);
		// With no active network, the More Games request must only toast, not open the dialog.
		Engine.network(game, false);
		CrazyTaxiAdvertisementManager.showMoreGames();
		Engine.until(() -> "Network Unavailable".equals(ShadowToast.getTextOfLatestToast()));
		Engine.network(game, true);
		CrazyTaxiAdvertisementManager.showMoreGames();
		Engine.until(() -> ShadowDialog.getLatestDialog() instanceof SGDialog);
		CrazyTaxiAdvertisementManager.showBurstlyInterstitialLaunch();
		CrazyTaxiAdvertisementManager.showBurstlyInterstitialLaunch();
		CrazyTaxiAdvertisementManager.showBurstlyInterstitialReplay();
		CrazyTaxiAdvertisementManager.setBannerVisable(true);
		CrazyTaxiAdvertisementManager.onNoahConnect(1);
		CrazyTaxiAdvertisementManager.setBannerVisable(false);
		CrazyTaxiAdvertisementManager.onNoahConnect(1);
		// split(...).length - 1 counts occurrences. This holds because every printed line ends
		// with a newline, so the text never ends with the phrase and split drops no trailing part.
		// Two launch requests must print once, and the hidden banner must not print again.
		assertEquals(1, Engine.told().split("Show BurstlyInterstitial Launch").length - 1);
		assertEquals(1, Engine.told().split("Noah: banner view 100").length - 1);
		Engine.assertTold("Show BurstlyInterstitial Launch", "Show BurstlyInterstitial Replay", "Noah: banner view 100");
	}

	@Test
	public void segaIdFromTheGame() throws Exception {
		StubServer.start();
		Engine.launch();
		CrazyTaxiCommunityManager.init(1);
		Engine.until(() -> true);
		// The answer changes on each call: false the first time, true the next.
		assertFalse(CrazyTaxiCommunityManager.isLoginRequested());
		assertTrue(CrazyTaxiCommunityManager.isLoginRequested());
		assertEquals(SGAgent.isPlayerLoggedIn(), CrazyTaxiCommunityManager.isSegaIDLoggedIn());
		CrazyTaxiCommunityManager.showSegaID();
		Engine.until(() -> ShadowDialog.getLatestDialog() instanceof SGDialog);
		// The dialog's private webView is read by reflection to see which page loaded. The URL
		// must end in /out when a player is logged in and in /in otherwise.
		WebView page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(SGAgent.isPlayerLoggedIn() ? "/out" : "/in"));
		CrazyTaxiCommunityManager.onActivityResult(1, 0, null);
		// After an activity result and init(0), both login flags must read false.
		CrazyTaxiCommunityManager.init(0);
		assertFalse(CrazyTaxiCommunityManager.isLoginRequested());
		assertFalse(CrazyTaxiCommunityManager.isSegaIDLoggedIn());
	}

	private static String message() {
		// Idling first shows any dialog posted to the main looper, so getLatestAlertDialog returns
		// it.
		ShadowLooper.idleMainLooper();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(int button) {
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling after the click runs what the button's handler posted before the next assertion.
		ShadowLooper.idleMainLooper();
	}
}
