/*
 * Robolectric tests of PlayVideoActivity, reached the way the picture viewer reaches it.
 * playFromViewer builds ImagePagerActivity on a one-item list, waits for the video page's play
 * button, clicks it and returns the intent that was started, which each test then hands to
 * PlayVideoActivity. Recordings come from FilesTest.recording, whose second line gives the length
 * in milliseconds. The tests follow playback through the HH:MM:SS status text.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnovia.eye.activity.ImagePagerActivity;
import com.jalnovia.eye.activity.PlayVideoActivity;
import com.jalnovia.eye.entity.GridItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, job 5: a saved video played from its page in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Opens the viewer as the file manager does, on one video, and taps its play button; returns the
	 * intent the page sends.
	 */
	private static Intent playFromViewer(File video) {
		ArrayList<GridItem> list = new ArrayList<GridItem>();
		list.add(new GridItem(video.getAbsolutePath(), "2024-05-07", 0, 1));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class);
		// The extras match what the file manager sends: the item list and the index of the page to
		// show first.
		open.putExtra("image_urls", list);
		open.putExtra("image_index", 0);
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
		AppTestSupport.waitFor(() -> {
			View play = pager.findViewById(R.id.iv_video_bg);
			return play != null && play.getVisibility() == View.VISIBLE;
		});
		pager.findViewById(R.id.iv_video_bg).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(video.getAbsolutePath(), intent.getStringExtra("path"));
		assertTrue(intent.getIntExtra("height", 0) > 0);
		return intent;
	}

	private static String text(PlayVideoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void playsPausesSeeksSnapshotsAndClosesAtTheEnd() throws IOException {
		File video = FilesTest.recording("REC_play.mp4", FilesTest.time(7, 10), 3000);
		PlayVideoActivity a = Robolectric.buildActivity(PlayVideoActivity.class, playFromViewer(video)).setup().get();
		// 3000 ms is shown as a total of 00:00:03, and the indicator reads 1/1 for a single item.
		assertEquals("1/1", text(a, R.id.indicator));
		assertEquals("00:00:03", text(a, R.id.tv_total));
		AppTestSupport.waitFor(() -> "00:00:01".equals(text(a, R.id.tv_status)));

		// Pause holds the time and shows the big play button, which resumes.
		a.findViewById(R.id.menu_pause).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_video_bg).getVisibility());
		String paused = text(a, R.id.tv_status);
		long until = System.currentTimeMillis() + 1300;
		// More than a second of real time passes, enough for a running clock to have moved at
		// least one step, so an unchanged status shows that playback is paused.
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(paused, text(a, R.id.tv_status));

		// A snapshot of the paused picture goes to the app's picture folder.
		a.findViewById(R.id.menu_capture).performClick();
		// Exactly one file is expected in the picture folder after the snapshot, and the toast
		// names that folder with a trailing slash.
		assertEquals(1, FilesTest.folder("image").listFiles().length);
		assertEquals(a.getString(R.string.pic_saved, FilesTest.folder("image").getAbsolutePath() + "/"),
				ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.iv_video_bg).performClick();
		// Clicking the big play button resumes playback and hides it.
		assertEquals(View.GONE, a.findViewById(R.id.iv_video_bg).getVisibility());

		// Dragging the bar back to the start plays from 0 again.
		SeekBar bar = (SeekBar) a.findViewById(R.id.play_controller);
		AppTestSupport.waitFor(() -> "00:00:02".equals(text(a, R.id.tv_status)));
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		// The drag is simulated by calling the bar's listener: progress 0 marked as from the user,
		// then the end of the touch, which seeks back to the start.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		AppTestSupport.waitFor(() -> "00:00:00".equals(text(a, R.id.tv_status)));

		AppTestSupport.waitFor(a::isFinishing);
		// Playback runs to the end, where the status holds the full length and the activity closes
		// itself.
		assertEquals("00:00:03", text(a, R.id.tv_status));
	}

	@Test
	public void fileWithoutLengthKeepsPlaying() throws IOException {
		File video = new File(FilesTest.folder("video"), "REC_bare.mp4");
		Files.write(video.toPath(), "bare".getBytes("UTF-8"));
		PlayVideoActivity a = Robolectric.buildActivity(PlayVideoActivity.class, playFromViewer(video)).setup().get();
		// With no length line the total shows 00:00:00, yet playback keeps counting and the
		// activity does not close.
		assertEquals("00:00:00", text(a, R.id.tv_total));
		AppTestSupport.waitFor(() -> "00:00:01".equals(text(a, R.id.tv_status)));
		assertFalse(a.isFinishing());
	}

	@Test
	public void turnsInPlaceAndBackCloses() throws IOException {
		File video = FilesTest.recording("REC_turn.mp4", FilesTest.time(7, 11), 5000);
		ActivityController<PlayVideoActivity> c = Robolectric.buildActivity(PlayVideoActivity.class, playFromViewer(video)).setup();
		PlayVideoActivity a = c.get();
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		// The same instance after the change shows the activity handles the turn itself rather
		// than being recreated.
		assertSame(a, c.get());
		assertEquals(View.VISIBLE, a.findViewById(R.id.line_playlocalrecord_seekbar_in_title).getVisibility());
		// In landscape the seek bar in the title row is shown and the lower one is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.line_playlocalrecord_seekbar).getVisibility());
		AppTestSupport.waitFor(() -> !"00:00:00".equals(text(a, R.id.tv_status_in_title)));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.iv_back).performClick();
		// The back button finishes the activity.
		assertTrue(a.isFinishing());
	}
}
