package com.jalnovia.eye.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.jalnovia.eye.task.ThreadPool;

/**
 * Decodes pictures (type 0) and video frames (type 1) off the UI thread, down-sampled to the asked
 * size (the screen size when none is given), keeps them in a memory cache per path and size, and
 * answers on the UI thread.
 */
public class NativeImageLoader {

	public interface NativeImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}

	private static NativeImageLoader instance;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final DisplayMetrics mScreen;

	private NativeImageLoader(Context context) {
		mScreen = context.getResources().getDisplayMetrics();
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized NativeImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new NativeImageLoader(context);
		}
		return instance;
	}

	/**
	 * Returns the cached bitmap, or null after starting a decode whose result (null when the file
	 * cannot be read) goes to the callback.
	 */
	public Bitmap loadNativeImage(final int type, final String path, Point size, final NativeImageCallBack callBack) {
		final int width = size == null || size.x <= 0 ? mScreen.widthPixels : size.x;
		final int height = size == null || size.y <= 0 ? mScreen.heightPixels : size.y;
		final String key = path + "_" + width + "x" + height;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = type == 1 ? decodeVideo(path, width, height) : decodePicture(path, width, height);
				if (result != null) {
					mMemoryCache.put(key, result);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onImageLoader(result, path);
					}
				});
			}
		});
		return null;
	}

	private static Bitmap decodePicture(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A frame of the video, scaled down to fit the size. A recording whose frames cannot be read gets a plain
	 * black picture, so it still shows as a video that can be played.
	 */
	private static Bitmap decodeVideo(String path, int width, int height) {
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			frame = null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
		if (frame == null) {
			frame = Bitmap.createBitmap(160, 90, Bitmap.Config.RGB_565);
			frame.eraseColor(Color.BLACK);
			return frame;
		}
		float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
		if (scale < 1) {
			return Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
					Math.max(1, (int) (frame.getHeight() * scale)), true);
		}
		return frame;
	}
}
