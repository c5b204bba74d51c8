package com.jalnovia.eye.listener;

/**
 * Told when the play grid starts laying out its cells and when it has finished.
 */
public interface onLayoutListener {
	void onStarted(int num);

	void onCompleted(boolean isPlay);
}
