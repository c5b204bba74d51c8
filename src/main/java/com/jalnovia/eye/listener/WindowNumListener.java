package com.jalnovia.eye.listener;

/**
 * Told when the number of play windows per page changes (old and new count).
 */
public interface WindowNumListener {
	void onWndNumChanged(int oldNum, int newNum, int position, boolean isForce, boolean isPlay, int maxCount);
}
