/*
 * Tests the live preview in MainActivity after a login. login registers a user and adds cameras on
 * the platform, and pick answers the device chooser's result by hand. The tests then drive the
 * window grid with touch events built here and with the menu buttons. Checks read each window's
 * label, its image, the menu icons' resource ids and the files saved. Some PreviewFragment and
 * MainActivity fields are read directly or through reflection. Static flags and lists in Constants
 * and PreviewFragment are reset before each test, and the fragment's status loop is stopped after
 * it. All touch events take their times from the shared clock field.
 */
package com.jalnovia.eye.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.jalnovia.eye.AppTestSupport;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.DevicesListActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: the live preview as MainActivity shows it after a login. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	private MainActivity main;
	private PreviewFragment pf;
	/**
	 * Event time for the touches built here; touch adds 50 ms each time, so events keep their
	 * order.
	 */
	private long clock = SystemClock.uptimeMillis();

	@Before
	public void setUp() {
		// Constants and PreviewFragment keep these as static fields, so they are reset so that one
		// test's answers and selection don't reach the next.
		Constants.isClickedContinue = false;
		Constants.isClickedContinueInPreview = false;
		Constants.isCliekedCancel = false;
		Constants.selectedPos = new ItemPosition(-1, -1, -1);
		PreviewFragment.mDeviceList.clear();
		PreviewFragment.mAllStop = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test starts on Wi-Fi.
		network(true);
	}

	/** Ends the status loop, which would otherwise keep answering to the shared flags in later tests. */
	@After
	public void tearDown() {
		if (pf != null) {
			pf.isRun = false;
		}
	}

	/** Wi-Fi, or mobile data only. */
	private static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is connected or disconnected as asked, and mobile is always connected; the active
		// network is Wi-Fi or, with wifi false, mobile only.
		NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? State.CONNECTED : State.DISCONNECTED);
		NetworkInfo m = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : m);
	}

	/** Registers user, logs in and adds n cameras to the platform; returns them as the app lists them. */
	private List<Device> login(String user, int n) {
		AppTestSupport.register(user, "prevpw1", user + "@example.com");
		main = AppTestSupport.loginToMain(user, "prevpw1");
		// Fragment 0 is the preview.
		pf = (PreviewFragment) main.getFrg(0);
		PlayerClient pc = Utils.getClient();
		for (int i = 0; i < n; i++) {
			// Camera i is named user + i with one channel; that name begins its window label.
			assertTrue(SdkApi.AddUmeyeCloud(pc, true, null, user + i, user + "sn" + i, 1, "admin", "", 0) > 0);
		}
		// The list is read back as the app builds it, so pick can return the same devices.
		return SdkApi.GetDevList(pc, 0, null, true);
	}

	/** Picks devices through the title's device icon or a "+" (result 200 several, 201 one window). */
	private void pick(View button, List<Device> devices, int result) {
		button.performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DevicesListActivity.class.getName(), req.intent.getComponent().getClassName());
		// The selected devices travel as an ArrayList extra, as from the chooser.
		shadowOf(main).receiveResult(req.intent, result,
				new Intent().putExtra("selectedDevices", new ArrayList<Device>(devices)));
	}

	/** Logs in with n cameras and plays them all in the 4-window grid. */
	private List<Device> playing(String user, int n) {
		List<Device> cams = login(user, n);
		pick(view(R.id.iv_device), cams, 200);
		// Only four windows are on the first page, so at most four labels are awaited; with five
		// cameras the fifth is on page 1.
		for (int i = 0; i < Math.min(n, 4); i++) {
			waitLabel(i, user + i + "  Playing");
		}
		return cams;
	}

	private View view(int id) {
		return pf.getView().findViewById(id);
	}

	/** A button of the bottom menu panel. */
	private View menu(int id) {
		return view(R.id.menu_layout_container).findViewById(id);
	}

	private PagedDragDropGrid grid() {
		return (PagedDragDropGrid) view(R.id.gv_windows);
	}

	private String label(int pos) {
		return ((TextView) grid().getChildAtPos(pos).findViewById(R.id.device_name)).getText().toString();
	}

	private void waitLabel(int pos, String text) {
		// The child can be null while the grid rebuilds, so it is checked before its label is
		// read.
		AppTestSupport.waitFor(() -> grid().getChildAtPos(pos) != null && label(pos).equals(text));
	}

	private ImageView image(int pos) {
		return (ImageView) grid().getChildAtPos(pos).findViewById(R.id.preview_image_id);
	}

	private static int resId(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Centre of cell index (on the page shown) of a grid with cols columns, in grid coordinates. */
	private float[] centre(int index, int cols) {
		// Width stays 0 until layout, so the test waits for it.
		AppTestSupport.waitFor(() -> grid().getWidth() > 0);
		// Rows are divided by cols as well, since the grids are 1x1, 2x2 or 3x3. For index 1 with
		// 2 columns, x = 1.5·w/2 = 0.75w and y = 0.5·h/2 = 0.25h.
		return new float[] { (index % cols + 0.5f) * grid().getWidth() / cols,
				(index / cols + 0.5f) * grid().getHeight() / cols };
	}

	private void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, clock, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		clock += 50;
	}

	private void tap(float[] p) {
		long down = clock;
		touch(grid(), down, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(grid(), down, MotionEvent.ACTION_UP, p[0], p[1]);
	}

	/** A long press on from, then a drag to to. */
	private void drag(float[] from, float[] to) {
		long down = clock;
		touch(grid(), down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		// 600 ms of idle on the looper and on the event clock goes past the long-press timeout
		// before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		clock += 600;
		touch(grid(), down, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(grid(), down, MotionEvent.ACTION_UP, to[0], to[1]);
	}

	/** Failures PreviewFragment has counted for the window at pos. */
	private int retries(int pos) {
		try {
			// reTryList is private, so it is read through reflection; get(pos, 0) gives 0 for a
			// window with no failures.
			Field f = PreviewFragment.class.getDeclaredField("reTryList");
			f.setAccessible(true);
			return ((SparseIntArray) f.get(pf)).get(pos, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String text(int id) {
		return main.getString(id);
	}

	@Test
	public void picksDevicesAndEachWindowPlaysItsDevice() {
		List<Device> cams = login("pv_open", 2);
		pick(view(R.id.iv_device), cams, 200);
		waitLabel(0, "pv_open0  Playing");
		waitLabel(1, "pv_open1  Playing");
		// A frame has arrived in window 0.
		assertNotNull(image(0).getDrawable());
		// Window 2 has no device; its label is trimmed before the compare.
		assertEquals("", label(2).trim());
		// A four-window page has cells 0 to 3 only.
		assertNull(grid().getChildAtPos(4));
	}

	@Test
	public void unknownDeviceFailsAndItsRefreshButtonRetries() {
		List<Device> cams = login("pv_fail", 1);
		// The next device the platform makes gets the number after the camera's.
		String id = cams.get(0).getDeviceId();
		int n = Integer.parseInt(id.replaceAll("\\D", ""));
		Device ghost = new Device();
		ghost.setDeviceId(id.replace(String.valueOf(n), String.valueOf(n + 1)));
		ghost.setDevicename("ghost");
		pick(view(R.id.iv_device), Arrays.asList(cams.get(0), ghost), 200);
		waitLabel(1, "ghost  " + text(R.string.connect_fail));
		// The first failure starts one automatic retry (stop, then replay); the next starts only at
		// the 11th failure. Wait until that retry has failed too, so its stop cannot follow the tap.
		AppTestSupport.waitFor(() -> retries(1) >= 2 && label(1).equals("ghost  " + text(R.string.connect_fail)));
		View refresh = grid().getChildAtPos(1).findViewById(R.id.refreshid);
		assertNotNull(refresh);
		// Adding a device now creates the id the ghost points at, so the next play can connect.
		assertTrue(SdkApi.AddUmeyeCloud(Utils.getClient(), true, null, "ghost", "pv_failsn9", 1, "admin", "", 0) > 0);
		refresh.performClick();
		// The tap replays that window's core at once.
		assertEquals(1, pf.pcList.get(1).PlayCoreGetCameraPlayerState());
		waitLabel(1, "ghost  Playing");
		// Once playing, the window drops its refresh button.
		assertNull(grid().getChildAtPos(1).findViewById(R.id.refreshid));
	}

	@Test
	public void addButtonOfAnEmptyWindowPicksItsDevice() {
		List<Device> cams = login("pv_add", 2);
		pick(view(R.id.iv_device), cams.subList(0, 1), 200);
		waitLabel(0, "pv_add0  Playing");
		// Dropping window 0 on the top edge, at y=1, deletes its device and shows the stop state.
		drag(centre(0, 2), new float[] { centre(0, 2)[0], 1 });
		waitLabel(0, "pv_add0  " + text(R.string.stop));
		// The "+" of the emptied window with result 201 puts the second camera in that window
		// alone.
		pick(grid().getChildAtPos(0).findViewById(R.id.adddeviceid), cams.subList(1, 2), 201);
		waitLabel(0, "pv_add1  Playing");
	}

	@Test
	public void windowCountsAndDoubleTapKeepStreamsPlaying() {
		playing("pv_win", 2);
		// One-window mode makes the cell as wide as the grid.
		menu(R.id.bt_one).performClick();
		waitLabel(0, "pv_win0  Playing");
		assertEquals(grid().getWidth(), grid().getChildAtPos(0).getMeasuredWidth());
		// The running stream moved into the new cell.
		assertNotNull(image(0).getDrawable());
		assertEquals(R.drawable.live_btn_1_pre, resId(menu(R.id.bt_one)));
		// Nine-window mode puts cells 0 to 8 on one page.
		menu(R.id.bt_nine).performClick();
		assertNotNull(grid().getChildAtPos(8));
		waitLabel(1, "pv_win1  Playing");
		// A double tap on cell 1 of the 3x3 grid shows that window alone: page 1, with two cells
		// in the grid.
		tap(centre(1, 3));
		tap(centre(1, 3));
		assertEquals(1, grid().currentPage());
		assertEquals(2, grid().getChildCount());
		waitLabel(1, "pv_win1  Playing");
		// A double tap on the single cell brings back the nine cells on page 0.
		tap(centre(0, 1));
		tap(centre(0, 1));
		assertEquals(9, grid().getChildCount());
		assertEquals(0, grid().currentPage());
		waitLabel(1, "pv_win1  Playing");
	}

	@Test
	public void swipeAndFlingChangePagesAndStopTheLeftStreamsLater() {
		// Five cameras fill page 0 and one cell of page 1.
		playing("pv_page", 5);
		float[] c = centre(0, 2);
		long down = clock;
		touch(grid(), down, MotionEvent.ACTION_DOWN, c[0], c[1]);
		clock += 1000;
		// A slow drag of a third of the width, at one second per event, still turns to page 1, and
		// the scroll ends at exactly one grid width.
		touch(grid(), down, MotionEvent.ACTION_MOVE, c[0] - grid().getWidth() / 3, c[1]);
		clock += 1000;
		touch(grid(), down, MotionEvent.ACTION_UP, c[0] - grid().getWidth() / 3, c[1]);
		assertEquals(1, grid().currentPage());
		assertEquals(grid().getWidth(), grid().getScrollX());
		waitLabel(4, "pv_page4  Playing");
		// The streams of the page left behind are still playing just after the turn.
		assertEquals("pv_page0  Playing", label(0));
		// After 11 s of looper time they stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		waitLabel(0, "pv_page0  " + text(R.string.stop));
		down = clock;
		// 200 px to the right in two 50 ms steps flings back to page 0, whose streams play again.
		touch(grid(), down, MotionEvent.ACTION_DOWN, c[0] - 100, c[1]);
		touch(grid(), down, MotionEvent.ACTION_MOVE, c[0], c[1]);
		touch(grid(), down, MotionEvent.ACTION_UP, c[0] + 100, c[1]);
		assertEquals(0, grid().currentPage());
		waitLabel(0, "pv_page0  Playing");
	}

	@Test
	public void dragSwapsTwoWindowsAndTheDeleteZoneRemovesOne() {
		playing("pv_drag", 2);
		// The frame is kept so the swap can be shown to move the image along with its stream.
		Object frame0 = image(0).getDrawable();
		drag(centre(0, 2), centre(1, 2));
		waitLabel(0, "pv_drag1  Playing");
		waitLabel(1, "pv_drag0  Playing");
		// Window 1 now holds the same drawable object, so the image moved with the swap and was
		// not replaced.
		assertEquals(frame0, image(1).getDrawable());
		drag(centre(0, 2), new float[] { centre(0, 2)[0], 1 });
		waitLabel(0, "pv_drag1  " + text(R.string.stop));
		assertNotNull(grid().getChildAtPos(0).findViewById(R.id.adddeviceid));
		assertEquals("pv_drag0  Playing", label(1));
	}

	@Test
	public void stopAllAndPlayAll() {
		playing("pv_all", 2);
		// The close-all icon shows only once streams are playing, so the test waits for it before
		// clicking.
		AppTestSupport.waitFor(() -> resId(menu(R.id.bt_all_close)) == R.drawable.selector_bottom_window_all_close);
		menu(R.id.bt_all_close).performClick();
		waitLabel(0, "pv_all0  " + text(R.string.stop));
		waitLabel(1, "pv_all1  " + text(R.string.stop));
		AppTestSupport.waitFor(() -> resId(menu(R.id.bt_all_close)) == R.drawable.selector_bottom_window_all_play);
		menu(R.id.bt_all_close).performClick();
		waitLabel(0, "pv_all0  Playing");
		waitLabel(1, "pv_all1  Playing");
	}

	@Test
	public void snapshotSavesAPictureAndNamesTheFolder() {
		playing("pv_snap", 1);
		// The tap selects window 0, which the capture then uses.
		tap(centre(0, 2));
		File dir = new File(pf.imageDir);
		// dir.list() is null if the folder is not made yet, which counts as zero.
		int before = dir.list() == null ? 0 : dir.list().length;
		menu(R.id.menu_capture).performClick();
		assertEquals(before + 1, dir.list().length);
		assertEquals(main.getString(R.string.pic_saved, pf.imageDir), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordStartsAndEndsAVideoFile() {
		playing("pv_rec", 1);
		tap(centre(0, 2));
		File dir = new File(pf.videoDir);
		int before = dir.list() == null ? 0 : dir.list().length;
		menu(R.id.menu_record).performClick();
		assertEquals(R.drawable.live_btn_record_pre, resId(menu(R.id.menu_record)));
		// A record overlay sits on the window while it records.
		assertNotNull(grid().getChildAtPos(0).findViewById(R.id.record_icon));
		menu(R.id.menu_record).performClick();
		assertEquals(R.drawable.selector_bottom_record, resId(menu(R.id.menu_record)));
		assertNull(grid().getChildAtPos(0).findViewById(R.id.record_icon));
		assertEquals(before + 1, dir.list().length);
		assertEquals(main.getString(R.string.end_record, pf.videoDir), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundAndTalkOnlyWhilePlaying() {
		playing("pv_snd", 1);
		// Window 1 is empty, so sound stays off; then window 0, which plays, is selected.
		tap(centre(1, 2));
		menu(R.id.menu_sound).performClick();
		assertEquals(R.drawable.selector_bottom_sound, resId(menu(R.id.menu_sound)));
		tap(centre(0, 2));
		menu(R.id.menu_sound).performClick();
		assertEquals(R.drawable.live_btn_listen_pre, resId(menu(R.id.menu_sound)));
		menu(R.id.menu_sound).performClick();
		assertEquals(R.drawable.selector_bottom_sound, resId(menu(R.id.menu_sound)));
		menu(R.id.menu_talk).performClick();
		// The talk icon changes later, so it is awaited.
		AppTestSupport.waitFor(() -> resId(menu(R.id.menu_talk)) == R.drawable.live_btn_talk_pre);
		menu(R.id.menu_talk).performClick();
		assertEquals(R.drawable.selector_bottom_talk, resId(menu(R.id.menu_talk)));
	}

	@Test
	public void ptzModeSendsCommandsAndZoomModeZoomsTheImage() {
		playing("pv_ptz", 2);
		tap(centre(1, 2));
		// pcList holds one core per window; lastPtz reads the last command sent to it.
		PlayerCore core = pf.pcList.get(1);
		menu(R.id.menu_cloud).performClick();
		assertEquals(text(R.string.real_preview_cloud), ((TextView) view(R.id.tv_app_title_text)).getText());
		assertEquals(View.VISIBLE, menu(R.id.menu_second_direction).getVisibility());
		assertNotNull(pf.ptzView.getParent());
		// In PTZ mode the grid shows the chosen window alone, so its centre is that of a
		// one-column grid.
		float[] c = centre(0, 1);
		long down = clock;
		touch(grid(), down, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Two moves of 60 px right with a small drift down give MD_RIGHT, and lifting the finger
		// gives MD_STOP.
		touch(grid(), down, MotionEvent.ACTION_MOVE, c[0] + 60, c[1] + 5);
		touch(grid(), down, MotionEvent.ACTION_MOVE, c[0] + 120, c[1] + 10);
		assertEquals(pf.MD_RIGHT, core.lastPtz());
		touch(grid(), down, MotionEvent.ACTION_UP, c[0] + 120, c[1] + 10);
		assertEquals(pf.MD_STOP, core.lastPtz());
		View iris = menu(R.id.add_aperture);
		// Holding the aperture button sends ACTION_Circle_Add and shows its pressed icon;
		// releasing it sends MD_STOP.
		touch(iris, clock, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(pf.ACTION_Circle_Add, core.lastPtz());
		assertEquals(R.drawable.live_btn_largaperture_pre, resId(iris));
		touch(iris, clock, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(pf.MD_STOP, core.lastPtz());
		menu(R.id.menu_cloud).performClick();
		assertNull(pf.ptzView.getParent());
		// Leaving PTZ mode brings back the four cells.
		assertEquals(4, grid().getChildCount());
		menu(R.id.menu_digitalZoom).performClick();
		assertEquals(text(R.string.real_preview_zoom), ((TextView) view(R.id.tv_app_title_text)).getText());
		ImageView img = image(1);
		// Zoom mode gives the image a touch listener, and a pinch switches it to MATRIX scaling.
		// Leaving removes the listener, sets FIT_XY again and restores the menu title.
		assertNotNull(shadowOf(img).getOnTouchListener());
		pinch(img);
		assertEquals(ImageView.ScaleType.MATRIX, img.getScaleType());
		menu(R.id.menu_digitalZoom).performClick();
		assertNull(shadowOf(img).getOnTouchListener());
		assertEquals(ImageView.ScaleType.FIT_XY, img.getScaleType());
		assertEquals(text(R.string.real_preview_menu), ((TextView) view(R.id.tv_app_title_text)).getText());
	}

	/** Two fingers moving apart over the view. */
	private void pinch(View v) {
		float y = v.getHeight() / 2f;
		// The fingers' x positions as fractions of the width. Their spread grows from 0.4 through
		// 0.6 to 0.9 of the width.
		float[][] steps = { { 0.3f, 0.7f }, { 0.2f, 0.8f }, { 0.05f, 0.95f } };
		// The first two-finger event puts pointer 1 down, with its index shifted into the action;
		// the later ones are moves.
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
		long down = clock;
		// The first finger goes down alone before the two-pointer events.
		MotionEvent first = MotionEvent.obtain(down, clock, MotionEvent.ACTION_DOWN, v.getWidth() * 0.3f, y, 0);
		v.dispatchTouchEvent(first);
		for (int i = 0; i < steps.length; i++) {
			clock += 50;
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int p = 0; p < 2; p++) {
				props[p] = new MotionEvent.PointerProperties();
				props[p].id = p;
				props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = v.getWidth() * steps[i][p];
				coords[p].y = y;
			}
			// These are two pointers with precision 1 from the touchscreen, all sharing the first
			// finger's down time.
			v.dispatchTouchEvent(MotionEvent.obtain(down, clock, actions[i], 2, props, coords, 0, 0, 1, 1, 0, 0,
					android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
	}

	@Test
	public void landscapeShowsTheVerticalMenu() {
		playing("pv_land", 1);
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change is called directly in place of a real rotation.
		main.onConfigurationChanged(land);
		assertEquals(View.VISIBLE, view(R.id.menu_vertical).getVisibility());
		assertEquals(View.GONE, view(R.id.include_app_title).getVisibility());
		// It stands beside the grid and the bottom menu, not over them.
		View vertical = view(R.id.menu_vertical);
		AppTestSupport.waitFor(() -> vertical.getWidth() > 0);
		// The vertical menu starts where the grid and the bottom menu end, so it sits beside them.
		assertEquals(vertical.getLeft(), grid().getRight());
		assertEquals(vertical.getLeft(), view(R.id.menu_layout_container).getRight());
		// Its one-window button works like the bottom one, and after the return to portrait the
		// bottom button shows as selected.
		vertical.findViewById(R.id.bt_one).performClick();
		assertEquals(1, grid().getChildCount());
		Configuration port = new Configuration(land);
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		main.onConfigurationChanged(port);
		assertEquals(View.GONE, view(R.id.menu_vertical).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.include_app_title).getVisibility());
		assertEquals(R.drawable.live_btn_1_pre, resId(menu(R.id.bt_one)));
	}

	@Test
	public void backOnMobileDataTheWarningStopsAllAndContinuePlaysAgain() throws Exception {
		// A warning an earlier test left open keeps MainActivity's one-warning guard set.
		java.lang.reflect.Field open = MainActivity.class.getDeclaredField("builder");
		open.setAccessible(true);
		// The static field is set to null.
		open.set(null, null);
		playing("pv_mob", 2);
		// The switch to mobile data happens while the preview is hidden behind page 2.
		network(false);
		main.switchContent(2);
		AppTestSupport.waitFor(() -> pf.isHidden());
		// This clears old dialogs, so getLatestAlertDialog returns the warning raised on return.
		ShadowAlertDialog.reset();
		main.switchContent(0);
		waitLabel(0, "pv_mob0  " + text(R.string.stop));
		waitLabel(1, "pv_mob1  " + text(R.string.stop));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.network_to_mobile_warning), shadowOf(warning).getMessage().toString());
		// In this dialog the negative button plays the streams again.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitLabel(0, "pv_mob0  Playing");
		waitLabel(1, "pv_mob1  Playing");
	}

	@Test
	public void guestWithNoDevicesGetsTheDemoDevice() {
		// A separate client in save mode 1 logs in, and its device list is emptied node by node.
		PlayerClient local = new PlayerClient();
		local.SetSaveMode(1);
		local.LoginEx();
		for (Device d : SdkApi.GetDevList(local, 0, null, false)) {
			SdkApi.DeleteNode(local, d.getPlaynode().node);
		}
		assertTrue(SdkApi.GetDevList(local, 0, null, false).isEmpty());
		// Entering as a guest with that empty list must lead to a device named Demo, which is
		// polled for.
		AppTestSupport.guestToMain();
		AppTestSupport.waitFor(() -> {
			for (Device d : SdkApi.GetDevList(local, 0, null, false)) {
				if ("Demo".equals(d.getDevicename())) {
					return true;
				}
			}
			return false;
		});
	}
}
