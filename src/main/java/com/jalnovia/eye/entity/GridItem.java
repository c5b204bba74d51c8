package com.jalnovia.eye.entity;

import java.io.Serializable;

/**
 * One saved picture or video of the file manager. Items of the same day share a section (the
 * header id) and the time label shown in that header.
 */
public class GridItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;
	private String time;
	private int section;
	/** 0 picture, 1 video. */
	private int type;

	public GridItem(String path, String time, int section, int type) {
		this.path = path;
		this.time = time;
		this.section = section;
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
	}

	public int getSection() {
		return section;
	}

	public int getType() {
		return type;
	}
}
