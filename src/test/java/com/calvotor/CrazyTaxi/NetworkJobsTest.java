/*
 * Robolectric tests of the download and statistics paths against StubServer. Before each test the
 * server starts, external storage is marked mounted and the activity is launched. Tests then ask
 * CrazyTaxiDownloadManager or CrazyTaxiGatherManager for work and answer the prompt dialog through
 * answer. They check toasts, the files in the package's obb directory and the requests the server
 * recorded.
 */
package com.calvotor.CrazyTaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.calvotor.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	/**
	 * Pack name the server serves and the client saves for RESOURCE_ORIGINAL.
	 */
	private static final String PACK = "patch.2.com.sega.CrazyTaxi.obb";
	private GL2JNIActivity game;
	private File local;

	@Before
	public void start() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Engine.launch().get();
		local = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.calvotor.CrazyTaxi");
	}

	@Test
	public void packIsAskedForThenFetchedResumingAPartialFile() throws Exception {
		// The server holds 5000 bytes and the local .tmp file holds the first 1000, making a
		// partial download to resume.
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 7);
		Files.write(new File(StubServer.DOWNLOADS, PACK).toPath(), data);
		local.mkdirs();
		Files.write(new File(local, PACK + ".tmp").toPath(), Arrays.copyOf(data, 1000));
		// With the pack missing, checkDownload returns false and starts a download that waits for
		// the prompt answer.
		assertFalse(CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_ORIGINAL, true));
		assertTrue(CrazyTaxiDownloadManager.isDownloading());
		answer(AlertDialog.BUTTON_POSITIVE);
		Engine.until(() -> ShadowToast.showedToast("原创模式资源包下载完毕"));
		assertTrue(ShadowToast.showedToast("转入后台下载原创模式资源包，您可继续游戏其他模式"));
		assertArrayEquals(data, Files.readAllBytes(new File(local, PACK).toPath()));
		// The server must log a 206 answer to a range starting at 1000, so only the remaining 4000
		// bytes were requested.
		assertNotNull(StubServer.await("https GET /crazytaxi/" + PACK + " 206 from 1000"));
		// The engine is told resource 1 finished, together with the absolute path of the saved
		// pack.
		Engine.assertTold("engine: onDownloadFinished(1, " + new File(local, PACK).getAbsolutePath() + ")");
		Engine.until(() -> !CrazyTaxiDownloadManager.isDownloading());
		// Once the file is in place, checkDownload with no prompt returns true.
		assertTrue(CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_ORIGINAL, false));
		// a server that ignores the Range sends the whole file, which replaces the partial one
		String box = "patch.3.com.sega.CrazyTaxi.obb";
		Files.write(new File(StubServer.DOWNLOADS, box).toPath(), data);
		Files.write(new File(local, box + ".tmp").toPath(), Arrays.copyOf(data, 1000));
		// With ignoreRange set, the server sends all 5000 bytes despite the range. finally clears
		// the flag so other tests get range answers again.
		StubServer.ignoreRange = true;
		try {
			CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_CRAZYBOX, true);
			answer(AlertDialog.BUTTON_POSITIVE);
			Engine.until(() -> ShadowToast.showedToast("疯狂魔盒资源包下载完毕"));
		} finally {
			StubServer.ignoreRange = false;
		}
		// The saved file must be exactly the 5000 served bytes, not the 1000 partial bytes plus
		// the full body.
		assertArrayEquals(data, Files.readAllBytes(new File(local, box).toPath()));
	}

	@Test
	public void declinedOfflineMissingAndNoSdCardFetchNothing() throws Exception {
		CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_CRAZYBOX, true);
		// Declining the prompt must end the download state without fetching anything.
		answer(AlertDialog.BUTTON_NEGATIVE);
		Engine.until(() -> !CrazyTaxiDownloadManager.isDownloading());
		Engine.network(game, false);
		CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_CRAZYBOX, true);
		answer(AlertDialog.BUTTON_POSITIVE);
		Engine.until(() -> ShadowToast.showedToast("无网络连接，请连接网络并重试"));
		Engine.until(() -> !CrazyTaxiDownloadManager.isDownloading());
		Engine.network(game, true);
		// The BGM pack is missing on the server. The client must give up with a failure toast
		// after exactly four requests, each answered 404, and save no file.
		CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_BGM, true);
		answer(AlertDialog.BUTTON_POSITIVE);
		Engine.until(() -> ShadowToast.showedToast("背景音乐资源包下载失败"));
		assertFalse(new File(local, "patch.1.com.sega.CrazyTaxi.obb").exists());
		assertTrue(Engine.told().split("GET /crazytaxi/patch.1.com.sega.CrazyTaxi.obb 404").length - 1 == 4);
		// The declined and offline attempts for the CRAZYBOX pack never reached the server.
		assertFalse(Engine.told().contains("patch.3.com.sega.CrazyTaxi.obb"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, checkDownload returns false and shows the SD card toast.
		assertFalse(CrazyTaxiDownloadManager.checkDownload(CrazyTaxiDownloadManager.RESOURCE_BGM, true));
		Engine.until(() -> ShadowToast.showedToast("SD卡未装载"));
	}

	@Test
	public void playStatisticsArePostedWithTheUidKeptAndActionsKeptOffline() throws Exception {
		CrazyTaxiGatherManager.init(0);
		Engine.network(game, false);
		// Offline, the action is queued in action.lst in the files directory, with its text stored
		// percent-encoded.
		CrazyTaxiGatherManager.sendData(CrazyTaxiGatherManager.GATHER_DRIVER, 1);
		File actions = new File(game.getFilesDir(), "action.lst");
		Engine.until(actions::exists);
		assertTrue(new String(Files.readAllBytes(actions.toPath()), StandardCharsets.UTF_8).contains("%E9%80%89%E6%8B%A9"));
		Engine.network(game, true);
		// Back online, the queued action is posted with its decoded text, and the server's uid is
		// then stored in a uid file.
		assertTrue(StubServer.await("action=选择司机B.D.JOE&extra=&").startsWith("server: https POST"));
		File uid = new File(game.getFilesDir(), "uid");
		Engine.until(uid::exists);
	}

	/**
	 * Polls until the latest alert dialog is showing with the prompt title, then clicks the given
	 * button.
	 */
	private static void answer(int button) throws InterruptedException {
		Engine.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
	}
}
