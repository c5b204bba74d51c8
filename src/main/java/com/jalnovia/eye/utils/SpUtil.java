/*
 * Reads and writes the app's settings as named keys in one private SharedPreferences file. Each
 * instance wraps the preferences of the application context, so callers can create one wherever
 * they hold any Context. Every setter writes with commit(), which saves the change to disk before
 * returning, so it briefly blocks the calling thread, and the next get sees the new value at once.
 * Missing keys fall back to defaults: empty text, false, or 5 for the cloud step.
 */
package com.jalnovia.eye.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file. String getters never return null.
 */
public class SpUtil {
	/**
	 * Name of the preferences file; every key below lives in it, and renaming it would leave
	 * settings saved earlier unread.
	 */
	private static final String FILE = "eye_settings";
	private final SharedPreferences sp;

	private SpUtil(Context context) {
		// MODE_PRIVATE makes the file readable only by this app.
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** A light wrapper; the platform keeps one SharedPreferences per file, so all instances agree. */
	public static SpUtil getInstance(Context context) {
		// Holds the application context rather than the caller's, so keeping an instance does not
		// keep a short-lived Activity alive.
		return new SpUtil(context.getApplicationContext());
	}

	public String getUserName() {
		return sp.getString("user_name", "");
	}

	public void setUserName(String value) {
		sp.edit().putString("user_name", value).commit();
	}

	public String getLocalUserName() {
		return sp.getString("local_user_name", "");
	}

	public void setLocalUserName(String value) {
		sp.edit().putString("local_user_name", value).commit();
	}

	public String getPassword() {
		return sp.getString("password", "");
	}

	public void setPassword(String value) {
		sp.edit().putString("password", value).commit();
	}

	/**
	 * Stored under the key remember_pass; saved values are found by this key string, not by the
	 * method name.
	 */
	public boolean getRemenberPass() {
		return sp.getBoolean("remember_pass", false);
	}

	public void setRemenberPass(boolean value) {
		sp.edit().putBoolean("remember_pass", value).commit();
	}

	public boolean getAutoLogin() {
		return sp.getBoolean("auto_login", false);
	}

	public void setAutoLogin(boolean value) {
		sp.edit().putBoolean("auto_login", value).commit();
	}

	public String getEditViewPassword() {
		return sp.getString("edit_view_password", "");
	}

	public void setEditViewPassword(String value) {
		sp.edit().putString("edit_view_password", value).commit();
	}

	public String getEditViewName() {
		return sp.getString("edit_view_name", "");
	}

	public void setEditViewName(String value) {
		sp.edit().putString("edit_view_name", value).commit();
	}

	public String getServerAddress() {
		return sp.getString("server_address", "");
	}

	public void setServerAddress(String value) {
		sp.edit().putString("server_address", value).commit();
	}

	public String getServerPort() {
		return sp.getString("server_port", "");
	}

	public void setServerPort(String value) {
		sp.edit().putString("server_port", value).commit();
	}

	/**
	 * UserHelper's login passes this flag through to choose local or cloud login.
	 */
	public boolean isLocalLogin() {
		return sp.getBoolean("local_login", false);
	}

	public void setLocalLogin(boolean value) {
		sp.edit().putBoolean("local_login", value).commit();
	}

	/**
	 * UserHelper.login(Context) logs in again from the stored name and password only when this is
	 * true and the stored user name is not empty.
	 */
	public boolean getIsLogin() {
		return sp.getBoolean("is_login", false);
	}

	public void setIsLogin(boolean value) {
		sp.edit().putBoolean("is_login", value).commit();
	}

	public boolean getIsClickedCancel() {
		return sp.getBoolean("is_clicked_cancel", false);
	}

	public void setIsClickedCancel(boolean value) {
		sp.edit().putBoolean("is_clicked_cancel", value).commit();
	}

	/**
	 * False until a has_load_device value has been stored.
	 */
	public boolean hasLoadDevice() {
		return sp.getBoolean("has_load_device", false);
	}

	/**
	 * Defaults to 5 when no cloud_step value has been stored.
	 */
	public int getCloudStep() {
		return sp.getInt("cloud_step", 5);
	}

	public boolean getIsNeedVersionUpdate() {
		return sp.getBoolean("need_version_update", false);
	}

	public void setIsNeedVersionUpdate(boolean value) {
		sp.edit().putBoolean("need_version_update", value).commit();
	}

	public String getVersionName() {
		return sp.getString("version_name", "");
	}

	public void setVersionName(String value) {
		sp.edit().putString("version_name", value).commit();
	}

	public void setVersionFeature(String value) {
		sp.edit().putString("version_feature", value).commit();
	}

	public void setVersionTime(String value) {
		sp.edit().putString("version_time", value).commit();
	}

	public void setApkSize(String value) {
		sp.edit().putString("apk_size", value).commit();
	}

	public String getApkName() {
		return sp.getString("apk_name", "");
	}

	public void setApkName(String value) {
		sp.edit().putString("apk_name", value).commit();
	}

	public boolean getPasswordProtect() {
		return sp.getBoolean("password_protect", false);
	}

	public void setPasswordProtect(boolean value) {
		sp.edit().putBoolean("password_protect", value).commit();
	}

	public String getPasswordProtectNumber() {
		return sp.getString("password_protect_number", "");
	}

	public void setPasswordProtectNumber(String value) {
		sp.edit().putString("password_protect_number", value).commit();
	}

	public void setVideoDir(String value) {
		sp.edit().putString("video_dir", value).commit();
	}

	public void setImageDir(String value) {
		sp.edit().putString("image_dir", value).commit();
	}

}
