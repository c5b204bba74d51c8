/*
 * Selection modes: single choice, multiple choice, or another mode.
 */
package com.jalnovia.eye.constants;

public enum ChoiceMode {
	/**
	 * 单选
	 */
	SINGLE,
	/**
	 * 多选
	 */
	MULTIPLE,
	
	OTHER
}
