package com.jalnovia.eye.utils;

import com.Player.Source.TVideoFile;

import java.util.Calendar;

/**
 * Times of a record file. The SDK's months are 1-based.
 */
public class VideoUtil {

	public static Calendar getFileStartTime(TVideoFile file) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(file.syear, file.smonth - 1, file.sday, file.shour, file.sminute, file.ssecond);
		return c;
	}

	public static Calendar getFileEndTime(TVideoFile file) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(file.eyear, file.emonth - 1, file.eday, file.ehour, file.eminute, file.esecond);
		return c;
	}

	/** Length of the file in ms. */
	public static long GetLen(TVideoFile file) {
		return getFileEndTime(file).getTimeInMillis() - getFileStartTime(file).getTimeInMillis();
	}
}
