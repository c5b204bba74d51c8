package com.jalnovia.eye.listener;

/**
 * Told while a scrolling menu moves, and when it stops.
 */
public interface OnMenuScrollListener {
	void onScroll(int scrollX);

	void onScrollCompeleted();
}
