package com.jalnovia.eye.utils;

import android.content.Context;

public class DensityUtil {

	/** dp to px for the current screen density. */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
