package com.jalnovia.eye.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.Player.Core.PlayerClient;
import com.jalnovia.eye.app.AndroidApplication;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	/** Format of the time labels; minute precision. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isMobileAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isWifiAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	/**
	 * The SIM's subscriber id; where the phone gives none (no SIM, no permission), the device's
	 * Android id. Never null.
	 */
	public static String GetIMSI(Context context) {
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			imsi = null;
		}
		if (TextUtils.isEmpty(imsi)) {
			imsi = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imsi == null ? "" : imsi;
	}

	/** Folder where the platform client keeps its configuration. */
	public static String getConfigPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/** The shared platform client, the same as AndroidApplication.getPc(). */
	public static PlayerClient getClient() {
		return AndroidApplication.getInstance().getPc();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Mime type from the file extension; the wildcard type when unknown. */
	public static String getMimeType(String path) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(path);
		String type = null;
		if (!TextUtils.isEmpty(ext)) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		}
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(path);
		}
		return type == null ? "*/*" : type;
	}

	/** True when some activity can handle the intent. */
	public static boolean hasApplication(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static boolean isContains(Integer[] keys, int v) {
		for (Integer k : keys) {
			if (k != null && k == v) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPortait(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isVideoFileUri(String path) {
		return getMimeType(path).startsWith("video/");
	}

	/** A colour matrix that scales the colour channels by 1 + contrast, without an offset. */
	public static ColorMatrix setContrastScaleOnly(float contrast) {
		float scale = contrast + 1.f;
		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] {
				scale, 0, 0, 0, 0,
				0, scale, 0, 0, 0,
				0, 0, scale, 0, 0,
				0, 0, 0, 1, 0 });
		return cm;
	}

	/** Shows the bitmap, fading it in when asked. */
	public static void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean fadeIn) {
		imageView.setImageBitmap(bitmap);
		if (fadeIn) {
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(300);
			imageView.startAnimation(anim);
		}
	}

	public static String date2Str(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/** Parses a date2Str label; null for null or unparsable text. */
	public static Date strToDate(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
