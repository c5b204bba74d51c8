/*
 * Checks the about screen, the version check and the update download against a JDK HttpServer
 * bound to a free loopback port. The server serves files from a temporary folder that publish
 * fills with a JSON version record and a dummy package. Each test first points the static
 * VersionUpdate.SERVER_URL at that server and marks external storage mounted; stopServer restores
 * the URL. Most tests log in as guest so the menu runs the check, open the about screen, click its
 * row and build the activity the click started. They then assert on views, stored preferences, the
 * saved file and the install intent.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnovia.eye.activity.AboutActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.VersionFeatureActivity;
import com.jalnovia.eye.fragment.MenuFragment;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.VersionUpdate;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 8: about, the version check and the update download, against an update server on loopback
 * that serves Eye/Eye_versionInfo.exe and Eye/Eye_v2.exe from a folder the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	/**
	 * Held so stopServer can put the shared static URL back after each test.
	 */
	private static final String DEFAULT_URL = VersionUpdate.SERVER_URL;
	private HttpServer server;
	private File root;
	/** Pause in ms after each 1 KB of a served file. */
	private volatile int chunkDelay = 0;
	/**
	 * Set by the server thread once it has finished a response, including one the client cut off;
	 * volatile so the test thread polling it sees the write.
	 */
	private volatile boolean served;

	@Before
	public void startServer() throws Exception {
		root = Files.createTempDirectory("updates").toFile();
		new File(root, "Eye").mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path maps straight onto the root folder, so /Eye/Eye_v2.exe serves
			// root/Eye/Eye_v2.exe; anything that is not a regular file gets a 404 with no body.
			File f = new File(root, exchange.getRequestURI().getPath());
			if (!f.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(f.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes in 1 KB slices with a flush after each, so chunkDelay slows the body: a
				// 100 KB file at 20 ms per slice takes about 2 s, long enough to stop a download
				// midway.
				for (int i = 0; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					if (chunkDelay > 0) {
						Thread.sleep(chunkDelay);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
			served = true;
		});
		server.start();
		VersionUpdate.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The tests look for the saved package under the external storage directory, so storage is
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop(0);
		VersionUpdate.SERVER_URL = DEFAULT_URL;
	}

	private void publish(int versionCode, int apkSize) throws Exception {
		publish(versionCode, apkSize, "Eye_v2");
	}

	/**
	 * Writes a version record with the given code and package name, plus a package of apkSize
	 * bytes, all 7s, as Eye/<apkFileName>.exe. A name with a folder, such as Eye/Eye_v2, lands at
	 * Eye/Eye/Eye_v2.exe, which is why the parent folder is created first.
	 */
	private void publish(int versionCode, int apkSize, String apkFileName) throws Exception {
		String info = "{\"versionCode\":" + versionCode + ",\"apkFileName\":\"" + apkFileName + "\",\"apkReleaseTime\":\"2024-05-01\","
				+ "\"versionName\":\"2.0\",\"apkSize\":\"3 MB\",\"versionFeature\":[{\"en\":\"Faster start\","
				+ "\"it\":\"it\",\"pt\":\"pt\",\"ru\":\"ru\",\"zh\":\"zh\"}]}";
		Files.write(new File(root, "Eye/Eye_versionInfo.exe").toPath(), info.getBytes("UTF-8"));
		byte[] apk = new byte[apkSize];
		Arrays.fill(apk, (byte) 7);
		File apkFile = new File(root, "Eye/" + apkFileName + ".exe");
		apkFile.getParentFile().mkdirs();
		Files.write(apkFile.toPath(), apk);
	}

	private static SpUtil sp() {
		return SpUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The marker of the guest menu's settings row (index 5 of 7). */
	private static int settingsMarker(MainActivity main) {
		ListView lv = (ListView) main.findViewById(R.id.menu_list);
		ImageView iv = (ImageView) lv.getAdapter().getView(5, null, lv).findViewById(R.id.iv_menu_version_new);
		// Returns 0 when the marker holds no drawable, otherwise the resource id Robolectric
		// recorded when the drawable was loaded.
		return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Pops the next activity start recorded by the application shadow, or null if none is queued;
	 * each call consumes one.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Guest login; its menu asks the update server; waits until an update is flagged. */
	private static MainActivity mainWithUpdate() {
		MainActivity main = AppTestSupport.guestToMain();
		AppTestSupport.waitFor(() -> sp().getIsNeedVersionUpdate());
		return main;
	}

	/** The about screen as the settings row opens it. */
	private static AboutActivity about() {
		return Robolectric.buildActivity(AboutActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
	}

	private static void clickRow(AboutActivity about) {
		ListView lv = (ListView) about.findViewById(R.id.lv_aboutFeature);
		// Clicks row 0 with a freshly inflated row view, so the list's click listener gets
		// position 0 and id 0.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
	}

	/** The update screen opened from the flagged about row. */
	private static VersionFeatureActivity feature() {
		// Needs the update flag already stored: without it the about row starts nothing and next
		// would be null.
		clickRow(about());
		Intent next = nextStarted();
		assertEquals(VersionFeatureActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(VersionFeatureActivity.class, next).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs the main looper for about 300 ms. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void aboutShowsVersionDateAndUpdateRow() {
		AboutActivity about = about();
		String version = text(about.getWindow().getDecorView(), R.id.tv_version_about);
		// The build's package holds no classes.dex: the date is the package file's own, not the epoch.
		long built = new File(about.getApplicationInfo().sourceDir).lastModified();
		assertTrue(built > 0);
		assertEquals("1.0 (" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(built)) + ")", version);
		ListView lv = (ListView) about.findViewById(R.id.lv_aboutFeature);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(about.getString(R.string.version_update), text(row, R.id.textView1));
		assertEquals(about.getString(R.string.latest_version_now), text(row, R.id.textView2));
		assertEquals(View.GONE, row.findViewById(R.id.iv_icon).getVisibility());
		// Without a known update the row opens nothing.
		clickRow(about);
		assertNull(nextStarted());
	}

	@Test
	public void newerVersionMarksSettingsAndAboutRow() throws Exception {
		// Code 2 is above the installed code, while code 1 counts as the same version in
		// sameVersionClearsTheMark, so this check flags an update and stores the package name.
		publish(2, 10);
		MainActivity main = mainWithUpdate();
		assertEquals("Eye_v2", sp().getApkName());
		assertEquals(R.drawable.icon_arrowlistright_new, settingsMarker(main));
		// The settings page marks its about row.
		ListView lv = (ListView) main.findViewById(R.id.menu_list);
		// Row 5 is the settings row; its page is the fragment main keeps at index 4, which may
		// attach later, so the wait polls until the about marker view exists.
		lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, 5);
		AppTestSupport.waitFor(() -> main.getFrg(4) != null && main.getFrg(4).getView() != null
				&& main.getFrg(4).getView().findViewById(R.id.iv_about_new) != null);
		assertEquals(View.VISIBLE, main.getFrg(4).getView().findViewById(R.id.iv_about_new).getVisibility());

		AboutActivity about = about();
		ListView rows = (ListView) about.findViewById(R.id.lv_aboutFeature);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("2.0", text(row, R.id.textView2));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_icon).getVisibility());
		VersionFeatureActivity feature = feature();
		View screen = feature.getWindow().getDecorView();
		assertEquals("Eye_v2", text(screen, R.id.tv_apk_name));
		assertTrue(text(screen, R.id.tv_version_message).endsWith("2.0"));
		assertTrue(text(screen, R.id.version_time).contains("2024-05-01"));
		assertTrue(text(screen, R.id.version_time).contains("3 MB"));
		assertEquals("Faster start", text(screen, R.id.version_message_feature));
	}

	@Test
	public void sameVersionClearsTheMark() throws Exception {
		publish(1, 10);
		sp().setIsNeedVersionUpdate(true);
		MainActivity main = AppTestSupport.guestToMain();
		// Waits until the answer with an equal code turns the stored flag off; the settings row
		// then carries no marker.
		AppTestSupport.waitFor(() -> !sp().getIsNeedVersionUpdate());
		assertEquals(0, settingsMarker(main));
	}

	@Test
	public void answerAfterTheMenuIsGoneStillStoresTheFlag() throws Exception {
		publish(2, 10);
		// Past 1 KB the answer waits for the chunk delay, so it comes after the menu is gone.
		File info = new File(root, "Eye/Eye_versionInfo.exe");
		// Pads the record with 2048 spaces so it spans at least three 1 KB slices; with 1500 ms
		// after each, the full body takes more than 3 s to arrive.
		Files.write(info.toPath(), (new String(Files.readAllBytes(info.toPath()), "UTF-8")
				+ String.format("%2048s", "")).getBytes("UTF-8"));
		chunkDelay = 1500;
		MainActivity main = AppTestSupport.guestToMain();
		// Removes every MenuFragment right after login, while the request it started is still
		// waiting on the slow body.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MenuFragment) {
				main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
			}
		}
		// The flag must still be stored though the menu that asked is gone, and running the looper
		// afterwards must not finish the activity.
		AppTestSupport.waitFor(() -> sp().getIsNeedVersionUpdate());
		settle();
		assertFalse(main.isFinishing());
	}

	@Test
	public void unreachableServerLeavesTheMenuUnmarked() throws Exception {
		int port;
		// Binds and then closes a socket on a free port, so the URL below points at a port where
		// nothing listens and connections are refused.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		VersionUpdate.SERVER_URL = "http://127.0.0.1:" + port + "/";
		MainActivity main = AppTestSupport.guestToMain();
		settle();
		assertFalse(sp().getIsNeedVersionUpdate());
		assertEquals(0, settingsMarker(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void downloadReachesHundredThenInstalls() throws Exception {
		publish(2, 50 * 1024);
		mainWithUpdate();
		VersionFeatureActivity feature = feature();
		feature.findViewById(R.id.iv_begin_update).performClick();
		final Intent[] install = new Intent[1];
		AppTestSupport.waitFor(() -> (install[0] = nextStarted()) != null);
		// The package is saved in external storage under its name plus .apk, and the install
		// intent views that file with the package-archive type.
		File apk = new File(Environment.getExternalStorageDirectory(), "Eye_v2.apk");
		assertEquals(50 * 1024, apk.length());
		assertEquals(100, ((ProgressBar) feature.findViewById(R.id.pb_version_update)).getProgress());
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.fromFile(apk), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	@Test
	public void apkInASubfolderIsSavedUnderItsOwnName() throws Exception {
		// A name with a folder part: the saved file takes only the last segment, Eye_v2.apk, as
		// the assertions show.
		publish(2, 10, "Eye/Eye_v2");
		mainWithUpdate();
		feature().findViewById(R.id.iv_begin_update).performClick();
		final Intent[] install = new Intent[1];
		AppTestSupport.waitFor(() -> (install[0] = nextStarted()) != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "Eye_v2.apk");
		assertEquals(10, apk.length());
		assertEquals(Uri.fromFile(apk), install[0].getData());
	}

	@Test
	public void stopDropsThePartialFileAndInstallsNothing() throws Exception {
		publish(2, 100 * 1024);
		// 100 KB at 20 ms per slice keeps the body coming for about 2 s, so the stop lands
		// mid-transfer.
		chunkDelay = 20;
		mainWithUpdate();
		VersionFeatureActivity feature = feature();
		// Reset so the later wait sees the download's own response end, not the version record's.
		served = false;
		feature.findViewById(R.id.iv_begin_update).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "Eye_v2.apk");
		// Waits until the download has begun writing: progress above 0 and the partial file on
		// disk.
		AppTestSupport.waitFor(() -> VersionUpdate.currentProgress > 0 && apk.exists());
		feature.findViewById(R.id.iv_stop_update).performClick();
		// After stop, waits for the server to finish or lose the client and for the partial file
		// to be gone; no install activity may follow and the stop flag must be reset.
		AppTestSupport.waitFor(() -> served && !apk.exists());
		settle();
		assertFalse(apk.exists());
		assertNull(nextStarted());
		assertFalse(Constants.isStopVersionUpdate);
	}
}
