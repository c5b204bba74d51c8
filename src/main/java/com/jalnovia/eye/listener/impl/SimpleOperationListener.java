package com.jalnovia.eye.listener.impl;

import com.jalnovia.eye.fragment.BaseWindowFragment;

/**
 * Told the state of the play controls (record, sound, mic, play, pause, PTZ mode, checked item) so
 * a menu can show it; every callback does nothing unless overridden.
 */
public class SimpleOperationListener {

	public void operateRecord(boolean isRecording) {
	}

	public void operateSound(boolean isOpen) {
	}

	public void operateMic(boolean isOpen) {
	}

	public void operateCloseOrPlay(boolean isPlay) {
	}

	public void operatePauseOrResume(boolean isPause) {
	}

	public void operateCloudMode(BaseWindowFragment.PlayMode mode) {
	}

	public void operateWhichCheck(int which) {
	}
}
