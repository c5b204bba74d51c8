/*
 * Eagerly created singleton that reports whether external storage is mounted and gives its root
 * path.
 */
package com.jalnovia.eye.utils;

import android.os.Environment;

/**
 * SD卡
 */
public class SdCard {
	/**
	 * 单例
	 */
	private static SdCard instance = new SdCard();

	private SdCard() {}

	/**
	 * 获取SD卡工具箱实例
	 * 
	 * @return
	 */
	public static SdCard getInstance() {
		return instance;
	}

	/**
	 * 获取SD卡根目录
	 * 
	 * @return
	 */
	public String getSdCardPath() {
		if (isAvailable()) {
			// Null when storage is not mounted, so callers must check before building paths from
			// it.
			return Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		return null;
	}

	/**
	 * 检查SD卡是否可用
	 * 
	 * @return
	 */
	public boolean isAvailable() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
