/*
 * Holds the current number of play windows. On each change it passes the old and new counts,
 * together with the caller's position, flags and maximum, to the registered listener.
 */
package com.jalnovia.eye.entity;

import com.jalnovia.eye.listener.WindowNumListener;

public class PlayWindow {
	private int windowNum;

	private WindowNumListener listener;

	public int getWindowNum() {
		return windowNum;
	}

	public void setListener(WindowNumListener listener) {
		this.listener = listener;
	}

	public void setWindowNum(int windowNum,  int position, boolean isForce,boolean isPlay,int maxCount) {
		int tempNum = this.windowNum;
		this.windowNum = windowNum;
		if (listener != null) {
			listener.onWndNumChanged(tempNum, windowNum, position,isForce,isPlay,maxCount);
		}
	}
}
