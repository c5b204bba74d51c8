/*
 * Robolectric tests that drive the file manager screen end to end. Each test first writes picture
 * or recording files into the app's storage folders with fixed modification times, so the screen's
 * first scan already sees them. It then logs a fresh user in through openFiles and checks the grid
 * cells, the edit-mode title counts, the share intent or the picture viewer. openFiles stores the
 * activity it reaches in the static field main, and later steps such as menu taps and dialog
 * lookups read it, so openFiles must run before any of them.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.eye.activity.ImagePagerActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.fragment.FileManagerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 12, jobs 1-4: the files row of the menu, its grid, selection, share and the picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Before
	public void setUp() {
		// External storage is reported as mounted before each test, because the folders below are
		// built under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app's folder "image" or "video" under the storage root, as PlayVideoActivity builds it. */
	static File folder(String sub) {
		// The path is the storage root, then the app-name string, then sub. mkdirs runs on every
		// call, so the folder exists before a file is written, and calling it again on an existing
		// folder changes nothing.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/" + sub + "/");
		dir.mkdirs();
		return dir;
	}

	/**
	 * clear() first zeroes every field, including seconds and milliseconds, so only the day and
	 * hour vary within a fixed month and year. For example, time(2, 10) and time(2, 11) differ by
	 * exactly 3,600,000 ms and sort in that order.
	 */
	static long time(int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MAY, day, hour, 0);
		return c.getTimeInMillis();
	}

	/**
	 * The 64x48 bitmap is compressed as a real JPEG at quality 80, so the file holds decodable
	 * image data for thumbnails.
	 */
	static File picture(String name, long modified) throws IOException {
		File f = new File(folder("image"), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		// The time is set after close, because the write itself would otherwise leave the current
		// time. The tests expect the grid to place files by this value, not by their names.
		f.setLastModified(modified);
		return f;
	}

	/** A recording as the SDK stand-in's SetSnapVideo leaves it (its documented file form). */
	static File recording(String name, long modified, int lengthMs) throws IOException {
		File f = new File(folder("video"), name);
		FileOutputStream out = new FileOutputStream(f);
		// The body is a marker line followed by the length in milliseconds. PlayVideoTest writes
		// 3000 here and expects a total shown as 00:00:03.
		out.write(("STANDIN-RECORDING\n" + lengthMs + "\n").getBytes("UTF-8"));
		out.close();
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Holds the activity from the most recent openFiles call. It is static so the helpers and the
	 * tests share it, and each call replaces it.
	 */
	private static MainActivity main;

	/** Logs in and taps the files row of the menu (row 5 of the cloud menu). */
	private static FileManagerFragment openFiles(String user) {
		AppTestSupport.register(user, "filespw1", user + "@example.com");
		main = AppTestSupport.loginToMain(user, "filespw1");
		ListView lv = (ListView) main.findViewById(R.id.menu_list);
		// The row view comes from the adapter at position 5, and position and id are both 5, as a
		// real tap would pass them.
		lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, 5);
		// Menu row 5 shows fragment slot 4. The wait ends only once that slot holds a visible
		// FileManagerFragment, so callers can read its view at once.
		AppTestSupport.waitFor(() -> main.getFrg(4) instanceof FileManagerFragment && main.getFrg(4).isVisible());
		return (FileManagerFragment) main.getFrg(4);
	}

	private static GridView grid(FileManagerFragment f) {
		return (GridView) f.getView().findViewById(R.id.file_grid);
	}

	/** Waits until the grid shows the given cells: a date for a header row, a file for its cell, null for empty cells. */
	private static void waitForCells(FileManagerFragment f, Object... cells) {
		// A match needs the child count to equal the number of expected cells, so an extra
		// trailing row fails it as surely as a missing one.
		GridView g = grid(f);
		AppTestSupport.waitFor(() -> {
			if (g.getChildCount() != cells.length) {
				return false;
			}
			for (int i = 0; i < cells.length; i++) {
				View v = g.getChildAt(i);
				TextView header = (TextView) v.findViewById(R.id.header);
				View image = v.findViewById(R.id.grid_item);
				// A String must equal the header text, and a File must equal the image view's tag
				// by absolute path. A null cell needs a view that has neither a header nor an
				// image, which is how filler cells are told apart from real ones.
				boolean ok = cells[i] instanceof String ? header != null && cells[i].equals(header.getText().toString())
						: cells[i] instanceof File ? image != null && ((File) cells[i]).getAbsolutePath().equals(image.getTag())
						: header == null && image == null;
				if (!ok) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * In edit mode the title reads the menu name followed by the selected count in parentheses,
	 * which the tests compare against.
	 */
	private static String title(FileManagerFragment f) {
		return ((TextView) f.getView().findViewById(R.id.tv_app_title_text)).getText().toString();
	}

	private static void click(FileManagerFragment f, int id) {
		f.getView().findViewById(id).performClick();
	}

	private static void confirm() {
		// Only the most recently shown AlertDialog is pressed, so this must run right after the
		// click that opened the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
	}

	@Test
	public void gridShowsFilesUnderTheirDateNewestFirst() throws IOException {
		// The day-1 file has a name shaped like a timestamp, yet it is still placed by its day-1
		// modification time.
		File older = picture("20240501090000000.jpeg", time(1, 9));
		File pic = picture("IMG_1.jpg", time(2, 10));
		File video = recording("REC_1.mp4", time(2, 11), 2000);
		FileManagerFragment f = openFiles("files_browse");
		// 3 columns: a header row per date, then its files; the day's last row is filled up.
		waitForCells(f, "2024-05-02", null, null, video, pic, null, "2024-05-01", null, null, older);
		GridView g = grid(f);
		// Only the video carries the video mark, once the thumbnails are in.
		AppTestSupport.waitFor(() -> g.getChildAt(3).findViewById(R.id.iv_video_bg).getVisibility() == View.VISIBLE);
		// Cells 4 and 9 are the two pictures, counted from the layout checked above.
		assertEquals(View.GONE, g.getChildAt(4).findViewById(R.id.iv_video_bg).getVisibility());
		assertEquals(View.GONE, g.getChildAt(9).findViewById(R.id.iv_video_bg).getVisibility());
	}

	@Test
	public void emptiedFolderShowsEmptyGrid() throws IOException {
		File only = picture("e.jpg", time(6, 12));
		FileManagerFragment f = openFiles("files_empty");
		waitForCells(f, "2024-05-06", null, null, only);
		// Deleting from disk alone leaves the grid as it was; only the later rescan removes the
		// cell.
		assertTrue(only.delete());
		// Away to the settings row and back: the shown file manager scans again.
		ListView lv = (ListView) main.findViewById(R.id.menu_list);
		lv.performItemClick(lv.getAdapter().getView(6, null, lv), 6, 6);
		lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, 5);
		// Both counts must reach zero, so an emptied day leaves no header row behind, not only no
		// file cells.
		AppTestSupport.waitFor(() -> grid(f).getAdapter().getCount() == 0 && grid(f).getChildCount() == 0);
	}

	@Test
	public void selectDeleteAndSelectAll() throws IOException {
		File a = picture("a.jpg", time(3, 12));
		File b = picture("b.jpg", time(3, 11));
		File c = recording("c.mp4", time(3, 10), 1000);
		FileManagerFragment f = openFiles("files_delete");
		// The times are 12:00, 11:00 and 10:00 on one day, so the order is a, b, c, and cell 4 is
		// b.
		waitForCells(f, "2024-05-03", null, null, a, b, c);
		String name = main.getString(R.string.filemanager_menu);

		// Edit mode with nothing selected: delete and share are unavailable.
		click(f, R.id.iv_file_edit);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_edit).getVisibility());
		assertEquals(name + "(0)", title(f));
		assertFalse(f.getView().findViewById(R.id.iv_file_delete).isEnabled());
		assertFalse(f.getView().findViewById(R.id.iv_file_share).isEnabled());

		// The selection marker on cell 4 appears only after edit mode is on. Clicking the image
		// then toggles selection instead of opening the viewer.
		AppTestSupport.waitFor(() -> grid(f).getChildAt(4).findViewById(R.id.iv_item_select).getVisibility() == View.VISIBLE);
		grid(f).getChildAt(4).findViewById(R.id.grid_item).performClick();
		assertEquals(name + "(1)", title(f));
		assertTrue(f.getView().findViewById(R.id.iv_file_delete).isEnabled());
		click(f, R.id.iv_file_delete);
		confirm();
		// After the delete is confirmed, the selection count returns to 0 and delete is disabled
		// again.
		assertFalse(b.exists());
		waitForCells(f, "2024-05-03", null, null, a, c);
		assertEquals(name + "(0)", title(f));
		assertFalse(f.getView().findViewById(R.id.iv_file_delete).isEnabled());

		// Select all, then again to clear.
		click(f, R.id.iv_all_select_file);
		// The two files left are a and c. A second tap on select-all clears the selection instead
		// of reselecting.
		assertEquals(name + "(2)", title(f));
		click(f, R.id.iv_all_select_file);
		assertEquals(name + "(0)", title(f));
		assertFalse(f.getView().findViewById(R.id.iv_file_delete).isEnabled());

		// Leave edit mode, then a long press enters it with the pressed file selected.
		click(f, R.id.iv_file_eidt_cancel);
		assertEquals(View.GONE, f.getView().findViewById(R.id.ll_edit).getVisibility());
		GridView g = grid(f);
		// The grid's long-click listener is invoked directly on cell 3, which is a, the first file
		// cell.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(3), 3, 3);
		assertEquals(name + "(1)", title(f));
		click(f, R.id.iv_all_select_file);
		assertEquals(name + "(2)", title(f));
		click(f, R.id.iv_file_delete);
		confirm();
		assertFalse(a.exists());
		assertFalse(c.exists());
		// With every file of the day deleted, the header row goes too.
		AppTestSupport.waitFor(() -> g.getAdapter().getCount() == 0 && g.getChildCount() == 0);
	}

	@Test
	public void shareSendsTheSelectedFiles() throws IOException {
		File pic = picture("s.jpg", time(4, 12));
		File video = recording("s.mp4", time(4, 11), 1000);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "other.app";
		chooser.activityInfo.name = "other.app.Share";
		FileManagerFragment f = openFiles("files_share");
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("file/*"), chooser);
		waitForCells(f, "2024-05-04", null, null, pic, video);
		click(f, R.id.iv_file_edit);
		click(f, R.id.iv_all_select_file);
		click(f, R.id.iv_file_share);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The list follows grid order: pic at 12:00 comes before video at 11:00.
		assertEquals(Arrays.asList(Uri.fromFile(pic), Uri.fromFile(video)), uris);
	}

	@Test
	public void viewerSwipesAndDeletesBackToTheGrid() throws IOException {
		File first = picture("v1.jpg", time(5, 12));
		File second = picture("v2.jpg", time(5, 11));
		FileManagerFragment f = openFiles("files_view");
		waitForCells(f, "2024-05-05", null, null, first, second);
		GridView g = grid(f);
		// Outside edit mode, a click on cell 3, the newer picture, starts ImagePagerActivity.
		g.performItemClick(g.getChildAt(3), 3, 3);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());

		// Android hands the viewer a copy of the list, not the grid's own list, which a rescan empties.
		ActivityController<ImagePagerActivity> viewer = Robolectric.buildActivity(ImagePagerActivity.class, AppTestSupport.parcel(open)).setup();
		ImagePagerActivity pager = viewer.get();
		TextView indicator = (TextView) pager.findViewById(R.id.indicator);
		// The indicator shows the 1-based page number over the item count.
		assertEquals("1/2", indicator.getText().toString());
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
		AppTestSupport.waitFor(() -> "2/2".equals(indicator.getText().toString()));

		pager.findViewById(R.id.iv_file_delete).performClick();
		confirm();
		// Only the page being shown is deleted, and the viewer finishes afterwards.
		assertFalse(second.exists());
		assertTrue(first.exists());
		assertTrue(pager.isFinishing());
		// The viewer's result is passed to main by hand, because the two activities are built
		// separately. The grid then rescans and shows only the file that remains.
		shadowOf(main).receiveResult(open, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		waitForCells(f, "2024-05-05", null, null, first);
	}
}
