/*
 * Integer codes for tree node kinds: directory 0, DVR 1, camera 2.
 */
package com.jalnovia.eye.constants;

public class NodeType {
	/**
	 * 文件夹
	 */
	public static final int DIRECTORY = 0;
	
	/**
	 * DVr
	 */
	public static final int DVR = 1;
	
	/**
	 * Camera
	 */
	public static final int CAMERA = 2;
}
