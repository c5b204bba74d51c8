/*
 * Runs remote playback against the platform. openPlayback registers and logs in a new user, adds a
 * four-channel recorder named after that user, and opens the playback fragment from the menu.
 * search and its steps carry out the app's round trip by hand: the title icon starts
 * SelectChannelActivity for a result, tickChannels goes on through DevicesListActivity, and each
 * finished screen's result is parcelled and handed to the screen that asked for it. Assertions
 * read the window labels, the ruler's content description as a time string, the menu icons'
 * resource ids and the files in the picture and video folders. The looper clock only moves in
 * waitFor and pass, in steps of 10 ms.
 */
package com.jalnovia.eye.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalnovia.eye.AppTestSupport;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.DevicesListActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.SelectChannelActivity;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: remote playback as the menu's playback row shows it after a cloud login. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Every test uses this password, and each test uses a different user name, so no two tests
	 * share an account.
	 */
	private static final String PW = "playpw1";
	/**
	 * This lets tests pause, stop, restart and resume main by hand, as leaving and returning to
	 * the app would.
	 */
	private final Instrumentation ins = InstrumentationRegistry.getInstrumentation();
	private MainActivity main;
	private PlaybackFragment pbf;
	/**
	 * This is the account name of the running test. Channel labels begin with it, so playing(2) is
	 * user + "_CH2  " + the playing text.
	 */
	private String user;
	/** What the playback screen started the search screen with. */
	private Intent searchRequest;

	@Before
	public void setUp() {
		// The picture and video folders live on external storage, which is reported as mounted
		// before any test starts the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void leave() {
		if (main != null) {
			// This pauses main after every test that got as far as logging in.
			ins.callActivityOnPause(main);
		}
	}

	// ---- jobs ----

	/** Job 1: the search screen takes its channels from the chooser and hands them to the windows in order. */
	@Test
	public void searchScreenTakesChannelsFromTheChooser() {
		openPlayback("pb_pick");
		SelectChannelActivity sca = openSearch("2024-05-01 10:00", "2024-05-01 12:00");
		assertEquals("", ((TextView) sca.findViewById(R.id.tv_channel_name)).getText().toString());
		// Channel indexes are zero-based, so 1 and 3 tick CH2 and CH4. With more than one channel
		// ticked, the name shows the first one followed by "...".
		tickChannels(sca, 1, 3);
		assertEquals(user + "_CH2...", ((TextView) sca.findViewById(R.id.tv_channel_name)).getText().toString());
		toPlayback(sca);
		// The ticked channels fill windows 0 and 1 in the order they were ticked, and window 2
		// stays empty.
		waitFor(() -> label(0).equals(playing(2)) && label(1).equals(playing(4)));
		assertEquals("", label(2));
	}

	/** Job 2: each chosen channel plays its first record file; the ruler follows the play time. */
	@Test
	public void searchPlaysTheFirstRecordOfEachChannel() {
		openPlayback("pb_play");
		// This is a two-minute range around 11:00 on channels CH1 and CH2.
		search("2024-05-01 10:59", "2024-05-01 11:01", 0, 1);
		waitFor(() -> label(0).equals(playing(1)) && label(1).equals(playing(2)));
		// The ruler first shows a time in the range's first ten seconds; the wait after it checks
		// that the ruler then moves on past that value.
		waitFor(() -> ruler().startsWith("2024-05-01 10:59:0"));
		String shown = ruler();
		waitFor(() -> ruler().compareTo(shown) > 0);
	}

	/** Job 2, no records: a channel without files in the range gets the no_result toast and its "+" back. */
	@Test
	public void channelWithoutRecordsToastsNoResult() {
		openPlayback("pb_none");
		// A range a day or two ahead has no records yet.
		search(future(1), future(2), 0);
		waitFor(() -> main.getString(R.string.no_result, user + "_CH1").equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(label(0).isEmpty());
		// The empty window shows its add button again.
		assertNotNull(grid().getChildAtPos(0).findViewById(R.id.adddeviceid));
	}

	/** Job 6, no pictures: the same toast, and the window is free again. */
	@Test
	public void channelWithoutPicturesToastsNoResult() {
		openPlayback("pb_nopic");
		// Switching to pictures before the search makes the search look for pictures.
		view(R.id.iv_pic_play).performClick();
		search(future(1), future(2), 0);
		waitFor(() -> main.getString(R.string.no_result, user + "_CH1").equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(label(0).isEmpty());
		assertNotNull(grid().getChildAtPos(0).findViewById(R.id.adddeviceid));
	}

	/** Job 3: the scale cycles 60/30/5 min; a drag seeks, and the end of a file moves on to the next one. */
	@Test
	public void rulerDragSeeksAndTheNextFileFollows() {
		openPlayback("pb_seek");
		search("2024-05-01 10:59", "2024-05-01 11:01", 0);
		waitFor(() -> label(0).equals(playing(1)) && ruler().startsWith("2024-05-01 10:59:0"));
		Button scale = (Button) view(R.id.scaleAdjustBtn);
		assertEquals("60min", scale.getText().toString());
		scale.performClick();
		assertEquals("30min", scale.getText().toString());
		scale.performClick();
		assertEquals("5min", scale.getText().toString());
		// At the 5-minute scale, the drag lands three seconds before 11:00. The first wait sees
		// play go on from there, and the second sees the time pass 11:00:01, still inside the
		// range.
		dragRulerTo("2024-05-01 10:59:57");
		waitFor(() -> ruler().compareTo("2024-05-01 10:59:58") >= 0 && ruler().compareTo("2024-05-01 11:00") < 0);
		waitFor(() -> ruler().compareTo("2024-05-01 11:00:01") >= 0);
		assertTrue(ruler().compareTo("2024-05-01 11:01") < 0);
		scale.performClick();
		assertEquals("60min", scale.getText().toString());
	}

	/** Job 4: pause and resume, sound on and off, a snapshot file and a recording file. */
	@Test
	public void pauseSoundSnapshotAndRecord() {
		openPlayback("pb_ctrl");
		search("2024-05-01 10:00", "2024-05-01 11:00", 0);
		waitFor(() -> label(0).equals(playing(1)) && ruler().compareTo("2024-05-01 10:00:01") >= 0);

		// The first press pauses playback and shows the play icon. pass(600) lets updates already
		// under way land before the reading, and 1.2 s later the ruler must not have moved.
		menu(R.id.menu_pause);
		assertEquals(R.drawable.selector_playback_btn_play, icon(R.id.menu_pause));
		pass(600);
		String paused = ruler();
		pass(1200);
		assertEquals(paused, ruler());
		menu(R.id.menu_pause);
		assertEquals(R.drawable.selector_playback_btn_stop, icon(R.id.menu_pause));
		// A second press resumes playback, and the ruler moves on from the paused time.
		waitFor(() -> ruler().compareTo(paused) > 0);

		menu(R.id.menu_sound);
		assertEquals(R.drawable.playback_btn_sound_pre, icon(R.id.menu_sound));
		menu(R.id.menu_sound);
		assertEquals(R.drawable.selector_playback_btn_sound, icon(R.id.menu_sound));

		// Files are counted before the snapshot, and the toast names the folder with a trailing
		// slash.
		int pictures = count(dir("image"));
		menu(R.id.menu_capture);
		assertEquals(pictures + 1, count(dir("image")));
		assertEquals(main.getString(R.string.pic_saved, dir("image") + "/"), ShadowToast.getTextOfLatestToast());

		int videos = count(dir("video"));
		menu(R.id.menu_record);
		// The record icon shows while recording. Stopping after one second adds one file and gives
		// the end_record toast.
		assertEquals(R.drawable.live_btn_record_pre, icon(R.id.menu_record));
		pass(1000);
		menu(R.id.menu_record);
		assertEquals(R.drawable.selector_playback_btn_record, icon(R.id.menu_record));
		assertEquals(videos + 1, count(dir("video")));
		assertEquals(main.getString(R.string.end_record, dir("video") + "/"), ShadowToast.getTextOfLatestToast());
	}

	/** Job 5: double tap gives one window and back four; drag swaps, drag to the top deletes; close stops all. */
	@Test
	public void windowsDoubleTapSwapDeleteAndClose() {
		openPlayback("pb_win");
		search("2024-05-01 10:00", "2024-05-01 11:00", 0, 1);
		waitFor(() -> label(0).equals(playing(1)) && label(1).equals(playing(2)));

		doubleTap(0);
		// A cell as wide as the grid means one window is shown; half as wide means the 2x2 layout
		// is back.
		waitFor(() -> grid().getChildAtPos(0).getWidth() == grid().getWidth());
		doubleTap(0);
		waitFor(() -> grid().getChildAtPos(0).getWidth() * 2 == grid().getWidth());

		// Dropping cell 0 on the centre of cell 1 swaps their channels.
		float[] target = centre(1);
		dragCell(0, target[0], target[1]);
		waitFor(() -> label(0).equals(playing(2)) && label(1).equals(playing(1)));

		// y = 2 is at the top edge of the grid. Dropping there deletes CH2 from window 0, and CH1
		// stays in window 1.
		dragCell(0, centre(0)[0], 2);
		waitFor(() -> label(0).isEmpty() && grid().getChildAtPos(0).findViewById(R.id.adddeviceid) != null);
		assertEquals(playing(1), label(1));

		// Close stops the one window still playing and gives it back its add button.
		menu(R.id.menu_close);
		waitFor(() -> label(1).isEmpty() && grid().getChildAtPos(1).findViewById(R.id.adddeviceid) != null);
	}

	/** Job 6: picture mode shows the device's pictures one after another; next, previous, ruler jump, snapshot. */
	@Test
	public void pictureModeShowsPicturesOneAfterAnother() {
		openPlayback("pb_pic");
		view(R.id.iv_pic_play).performClick();
		// The picture button now shows its pressed drawable.
		assertEquals(R.drawable.playback_img_pre, shadowOf(((ImageView) view(R.id.iv_pic_play)).getDrawable())
				.getCreatedFromResId());
		SelectChannelActivity sca = openSearch("2024-05-01 10:00", "2024-05-01 14:00");
		// Picture mode hides the channel-type row.
		assertEquals(View.GONE, sca.findViewById(R.id.rl_channel_type).getVisibility());
		tickChannels(sca, 0);
		toPlayback(sca);
		// A label reads name, two spaces, state, five spaces, then index/total; the range holds
		// four pictures.
		String name = user + "_CH1  ";
		String play = name + main.getString(R.string.playing) + "     ";
		String pause = name + main.getString(R.string.pause) + "     ";
		// Pictures move on by themselves, from 1/4 to 2/4.
		waitFor(() -> label(0).equals(play + "1/4"));
		waitFor(() -> label(0).equals(play + "2/4"));

		// Forward from 2/4 shows 3/4 and pauses. Backward goes to 2/4 and sets the ruler to that
		// picture's time, 11:00:00.
		menu(R.id.menu_forward);
		waitFor(() -> label(0).equals(pause + "3/4"));
		menu(R.id.menu_backward);
		waitFor(() -> label(0).equals(pause + "2/4") && ruler().equals("2024-05-01 11:00:00"));
		// While paused, the picture does not change.
		pass(1500);
		assertEquals(pause + "2/4", label(0));

		// A ruler jump to 11:30 plays on from picture 3 to picture 4.
		dragRulerTo("2024-05-01 11:30:00");
		waitFor(() -> label(0).equals(play + "3/4"));
		waitFor(() -> label(0).equals(play + "4/4"));

		int pictures = count(dir("image"));
		menu(R.id.menu_capture);
		assertEquals(pictures + 1, count(dir("image")));
		assertEquals(main.getString(R.string.pic_saved, dir("image") + "/"), ShadowToast.getTextOfLatestToast());
	}

	/** Job 6, one window: a ruler jump on a later page marks that window as showing, not the first one. */
	@Test
	public void pictureJumpInOneWindowMarksThatWindow() {
		openPlayback("pb_pic1");
		view(R.id.iv_pic_play).performClick();
		search("2024-05-01 10:00", "2024-05-01 14:00", 0, 1);
		String play = user + "_CH2  " + main.getString(R.string.playing) + "     ";
		waitFor(() -> label(0).endsWith("/4") && label(1).endsWith("/4"));
		// This deletes window 0 and leaves CH2 alone in window 1.
		dragCell(0, centre(0)[0], 2);
		waitFor(() -> label(0).isEmpty() && grid().getChildAtPos(0).findViewById(R.id.adddeviceid) != null);

		doubleTap(1);
		waitFor(() -> grid().getChildAtPos(1).getWidth() == grid().getWidth());
		// The jump happens while window 1 is shown alone. Its label must advance, and after four
		// windows come back, window 0 must still be empty.
		dragRulerTo("2024-05-01 11:30:00");
		waitFor(() -> label(1).equals(play + "3/4"));
		doubleTap(1);
		waitFor(() -> grid().getChildAtPos(0).getWidth() * 2 == grid().getWidth());
		assertNotNull(grid().getChildAtPos(0).findViewById(R.id.adddeviceid));
	}

	/** Job 7: leaving the screen stops the windows; coming back plays them on from where they were. */
	@Test
	public void leavingAndComingBackResumesTheWindows() {
		openPlayback("pb_back");
		search("2024-05-01 10:00", "2024-05-01 11:00", 0);
		waitFor(() -> label(0).equals(playing(1)) && ruler().compareTo("2024-05-01 10:00:03") >= 0);
		// Pause and stop, as when leaving the screen: the windows clear and the ruler holds still
		// for a second.
		ins.callActivityOnPause(main);
		ins.callActivityOnStop(main);
		waitFor(() -> label(0).isEmpty());
		String left = ruler();
		pass(1000);
		assertEquals(left, ruler());
		// Restart, start and resume, as when coming back: CH1 plays again from later than where
		// the ruler stopped.
		ins.callActivityOnRestart(main);
		ins.callActivityOnStart(main);
		ins.callActivityOnResume(main);
		waitFor(() -> label(0).equals(playing(1)) && ruler().compareTo(left) > 0);
	}

	// ---- steps ----

	/** Runs the main looper (its clock with it) until cond holds. */
	private static void waitFor(BooleanSupplier cond) {
		// Each round idles the main looper by 10 ms, which runs posted work and moves the
		// Robolectric clock, and then tests cond.
		AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return cond.getAsBoolean();
		});
	}

	private static void pass(long ms) {
		// This counts wall-clock time, not looper time; the looper keeps running in 10 ms steps
		// until ms real milliseconds have gone by.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** A new account with a 4-channel DVR named after it on the platform; the menu's playback row. */
	private void openPlayback(String name) {
		user = name;
		AppTestSupport.register(user, PW, user + "@example.com");
		main = AppTestSupport.loginToMain(user, PW);
		// This adds the 4-channel device under the user's name; a result above zero counts as
		// added.
		assertTrue(SdkApi.AddUmeyeCloud(Utils.getClient(), false, null, user, "SN-" + user, 4, "admin", "", 0) > 0);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Row 1 of the menu list is playback. performItemClick needs a row view, so the adapter
		// builds one.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// The fragment is made later, so the test waits until getFrg(1) exists and has a view.
		waitFor(() -> main.getFrg(1) != null && main.getFrg(1).getView() != null);
		pbf = (PlaybackFragment) main.getFrg(1);
	}

	private static Intent startedBy(Activity from, Class<?> cls) {
		// This reads the latest startActivityForResult call. The assert catches a different target
		// screen.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return started;
	}

	private static void result(Activity from, Activity to, Intent request) {
		assertTrue(from.isFinishing());
		// receiveResult looks up the request code by the request intent, so that intent must be
		// the one recorded. The result data passes through a parcel first.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), AppTestSupport.parcel(shadowOf(from).getResultIntent()));
	}

	/** The title's device icon opens the search screen; it comes back with the range and the ticked channels. */
	private SelectChannelActivity openSearch(String start, String end) {
		Constants.startTime = start;
		Constants.endTime = end;
		view(R.id.iv_device_playback).performClick();
		// main is paused as if the search screen covered it; toPlayback delivers the result and
		// then resumes it.
		ins.callActivityOnPause(main);
		searchRequest = startedBy(main, SelectChannelActivity.class);
		return Robolectric.buildActivity(SelectChannelActivity.class, AppTestSupport.parcel(searchRequest)).setup().get();
	}

	private void tickChannels(SelectChannelActivity sca, int... channels) {
		sca.findViewById(R.id.rl_channel).performClick();
		Intent request = startedBy(sca, DevicesListActivity.class);
		DevicesListActivity d = Robolectric.buildActivity(DevicesListActivity.class, AppTestSupport.parcel(request)).setup().get();
		ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.list_tree);
		// The device tree fills in later, so the test waits until the single recorder group is
		// listed.
		waitFor(() -> lv.getExpandableListAdapter().getGroupCount() == 1);
		lv.expandGroup(0);
		for (int ch : channels) {
			// An ExpandableListView item click takes a flat list position, so the child's packed
			// position is converted first; ch goes in as the id.
			int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, ch));
			lv.performItemClick(lv.getExpandableListAdapter().getChildView(0, ch, false, null, lv), flat, ch);
		}
		d.findViewById(R.id.confirm).performClick();
		result(d, sca, request);
	}

	private void toPlayback(SelectChannelActivity sca) {
		sca.findViewById(R.id.to_playback).performClick();
		// The result is delivered before onResume, in the same order Android uses when a screen
		// returns.
		result(sca, main, searchRequest);
		ins.callActivityOnResume(main);
	}

	private void search(String start, String end, int... channels) {
		SelectChannelActivity sca = openSearch(start, end);
		tickChannels(sca, channels);
		toPlayback(sca);
	}

	/** A search label some days from now, when the camera has recorded nothing yet. */
	private static String future(int days) {
		// 24L keeps the sum in long. In int, days * 86,400,000 would overflow from 25 days on,
		// since 25 days is 2,160,000,000 and larger than the int maximum.
		return Utils.date2Str(new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000));
	}

	private View view(int id) {
		return pbf.getView().findViewById(id);
	}

	private PagedDragDropGrid grid() {
		return (PagedDragDropGrid) view(R.id.gv_windows);
	}

	private String label(int pos) {
		// Every cell has a device_name label; an empty cell's label is "".
		return ((TextView) grid().getChildAtPos(pos).findViewById(R.id.device_name)).getText().toString();
	}

	private String playing(int ch) {
		return user + "_CH" + ch + "  " + main.getString(R.string.playing);
	}

	private String ruler() {
		// The ruler puts its time in its content description as "yyyy-MM-dd HH:mm:ss". The fields
		// are fixed width, so comparing the strings orders them in time.
		return String.valueOf(view(R.id.scalePanel).getContentDescription());
	}

	private static long time(String text) {
		try {
			// The ParseException is wrapped so callers need no throws clause and a bad string
			// fails the test.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void menu(int id) {
		// The first child fragment holds the playback menu bar.
		pbf.getChildFragmentManager().getFragments().get(0).getView().findViewById(id).performClick();
	}

	private int icon(int id) {
		ImageView v = (ImageView) pbf.getChildFragmentManager().getFragments().get(0).getView().findViewById(id);
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared with R.drawable values.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v, int action, long down, long at, float x, float y) {
		// Each event is dispatched directly to the view and recycled once handled.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags the ruler until the given time is under its mark. */
	private void dragRulerTo(String target) {
		View panel = view(R.id.scalePanel);
		long t = SystemClock.uptimeMillis();
		long before = time(ruler());
		// A first 40 px move, from x=200 to 160, measures how many milliseconds one pixel shifts
		// the ruler.
		touch(panel, MotionEvent.ACTION_DOWN, t, t, 200, 10);
		touch(panel, MotionEvent.ACTION_MOVE, t, t + 10, 160, 10);
		float msPerPx = (time(ruler()) - before) / 40f;
		float x = 160;
		for (int i = 1; i <= 2; i++) {
			// Two corrections each move x by the remaining gap divided by msPerPx. For example, if
			// 40 px moved 60 s, msPerPx is 1500, and 30 s still to go moves x by 20 px.
			x -= (time(target) - time(ruler())) / msPerPx;
			touch(panel, MotionEvent.ACTION_MOVE, t, t + 10 + 10 * i, x, 10);
		}
		// The finger lifts at the last x, 40 ms after the press.
		touch(panel, MotionEvent.ACTION_UP, t, t + 40, x, 10);
	}

	/** Centre of the cell at a global position of the current page, in grid coordinates. */
	private float[] centre(int pos) {
		View c = grid().getChildAtPos(pos);
		// Child positions are in the grid's scrolled content, which scrolls one page at a time, so
		// the scroll is subtracted to reach on-screen x on the current page.
		return new float[] {c.getLeft() - grid().getScrollX() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f};
	}

	private void doubleTap(int pos) {
		float[] p = centre(pos);
		long t = SystemClock.uptimeMillis();
		// Two 50 ms taps 150 ms apart fall inside the system double-tap timeout. pass(400) gives
		// the layout time to change before anything is measured.
		touch(grid(), MotionEvent.ACTION_DOWN, t, t, p[0], p[1]);
		touch(grid(), MotionEvent.ACTION_UP, t, t + 50, p[0], p[1]);
		touch(grid(), MotionEvent.ACTION_DOWN, t + 150, t + 150, p[0], p[1]);
		touch(grid(), MotionEvent.ACTION_UP, t + 150, t + 200, p[0], p[1]);
		pass(400);
	}

	/** Long press on a cell, then drag it to (x, y) and drop it there. */
	private void dragCell(int pos, float x, float y) {
		float[] p = centre(pos);
		long t = SystemClock.uptimeMillis();
		touch(grid(), MotionEvent.ACTION_DOWN, t, t, p[0], p[1]);
		// The looper idles past the long-press timeout, so the grid takes the press as the start
		// of a drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		long now = SystemClock.uptimeMillis();
		// The move goes through the midpoint and then onto the target, and is dropped there with
		// the up event.
		touch(grid(), MotionEvent.ACTION_MOVE, t, now, (p[0] + x) / 2, (p[1] + y) / 2);
		touch(grid(), MotionEvent.ACTION_MOVE, t, now + 100, x, y);
		touch(grid(), MotionEvent.ACTION_UP, t, now + 200, x, y);
	}

	private File dir(String kind) {
		// The folder is the app name plus image or video, under external storage.
		return new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name) + "/" + kind);
	}

	private static int count(File dir) {
		String[] names = dir.list();
		// list() returns null while the folder does not exist yet, which counts as zero files.
		return names == null ? 0 : names.length;
	}
}
