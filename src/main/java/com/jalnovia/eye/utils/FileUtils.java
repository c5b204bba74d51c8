package com.jalnovia.eye.utils;

import java.io.File;

public class FileUtils {

	/** Makes the folder and all its parents. */
	public static boolean mkdir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes every entry in the folder; true when the folder ends up empty (or is missing). */
	public static boolean delAllFile(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return !dir.exists();
		}
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					ok &= delAllFile(f.getPath());
				}
				ok &= f.delete();
			}
		}
		return ok;
	}

	/** True when the folder is missing or has no entries. */
	public static boolean isEmpty(String dir) {
		String[] list = new File(dir).list();
		return list == null || list.length == 0;
	}
}
