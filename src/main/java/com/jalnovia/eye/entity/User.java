/*
 * Plain holder of five account values set and read through accessors; nothing is checked, and each
 * field stays null until its setter runs.
 */
package com.jalnovia.eye.entity;

/**
 * A platform account and what the login needs with it.
 */
public class User {
	private String username;
	/**
	 * Kept exactly as passed to setPwd; this class does no encoding.
	 */
	private String pwd;
	private String imsi;
	private String configPath;
	private String email;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getConfigPath() {
		return configPath;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
