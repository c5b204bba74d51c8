/*
 * A scan runs on the shared pool, lists the files directly inside both folders, sorts them newest
 * first and cuts them into day sections. The result is handed back through the main-looper
 * handler, so the callback always runs on the UI thread. Each call scans afresh and builds its own
 * list; nothing is kept between scans.
 */
package com.jalnovia.eye.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnovia.eye.R;
import com.jalnovia.eye.entity.GridItem;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.SdCard;
import com.jalnovia.eye.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Scans the app's picture and video folders (storage root + "/" + app_name + "/image/" and
 * "/video/") off the UI thread and answers on the UI thread with a new list: newest first, one
 * section per day.
 */
public class ImageScanner {

	public interface ScanCompleteCallBack {
		void scanComplete(List<GridItem> fileList);
	}

	private final String appName;
	/**
	 * Bound to the main looper, so the post in scanImages lands on the UI thread whichever thread
	 * called it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageScanner(Context context) {
		appName = context.getString(R.string.app_name);
	}

	public void scanImages(final ScanCompleteCallBack callBack) {
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final List<GridItem> list = scan();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.scanComplete(list);
					}
				});
			}
		});
	}

	private List<GridItem> scan() {
		ArrayList<GridItem> list = new ArrayList<GridItem>();
		String root = SdCard.getInstance().getSdCardPath();
		// Without a storage root the scan yields an empty list, and the callback is still called
		// with it.
		if (root == null) {
			return list;
		}
		List<File> files = new ArrayList<File>();
		for (String dir : new String[] { "/image/", "/video/" }) {
			// listFiles gives null when a folder is missing or unreadable, so that folder is just
			// skipped.
			File[] found = new File(root + "/" + appName + dir).listFiles();
			if (found != null) {
				for (File f : found) {
					// Subfolders are left out; only plain files become grid items.
					if (f.isFile()) {
						files.add(f);
					}
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Later modification time sorts first; equal times fall back to the name in
				// reverse order so the order stays fixed.
				int c = Long.compare(b.lastModified(), a.lastModified());
				return c != 0 ? c : b.getName().compareTo(a.getName());
			}
		});
		// Locale.US keeps the day key in plain digits; the day itself follows the device's default
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String lastDay = null;
		// Starts at -1 so the first day becomes section 0; for files on days A, A, B the sections
		// are 0, 0, 1.
		int section = -1;
		for (File f : files) {
			String day = format.format(new Date(f.lastModified()));
			if (!day.equals(lastDay)) {
				lastDay = day;
				section++;
			}
			String path = f.getAbsolutePath();
			// Type 1 marks a video and 0 a picture, the same type values NativeImageLoader takes.
			list.add(new GridItem(path, day, section, Utils.isVideoFileUri(path) ? 1 : 0));
		}
		return list;
	}
}
