package com.jalnovia.eye.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnovia.eye.R;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;
import com.jalnovia.eye.widget.PTZView;
import com.jalnovia.eye.widget.VerticalMenuLayout;

/**
 * The preview's toolbar (child fragment of PreviewFragment): snapshot, record, sound, talk, PTZ,
 * digital zoom, stop or play all, and below them the window counts or, in PTZ mode, the lens
 * buttons. Its listener keeps the icons in step with the selected window.
 */
public class BottomMenuPanel extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private PreviewFragment parent;
	private View mView;
	private ImageView ivRecord, ivSound, ivTalk, ivZoom, ivAll;
	private LinearLayout lWindow, lDirection;
	/** Some window plays, so the all button stops. */
	private boolean isPlaying;
	/** Window count to go back to when PTZ or digital zoom ends. */
	private int windowNumBeforeMode = 4;

	private final SimpleOperationListener operationListener = new SimpleOperationListener() {
		@Override
		public void operateRecord(boolean isRecording) {
			ivRecord.setImageResource(isRecording ? R.drawable.live_btn_record_pre : R.drawable.selector_bottom_record);
		}

		@Override
		public void operateSound(boolean isOpen) {
			ivSound.setImageResource(isOpen ? R.drawable.live_btn_listen_pre : R.drawable.selector_bottom_sound);
		}

		@Override
		public void operateMic(boolean isOpen) {
			ivTalk.setImageResource(isOpen ? R.drawable.live_btn_talk_pre : R.drawable.selector_bottom_talk);
		}

		@Override
		public void operateCloseOrPlay(boolean isPlay) {
			isPlaying = isPlay;
			ivAll.setImageResource(isPlay ? R.drawable.selector_bottom_window_all_close
					: R.drawable.selector_bottom_window_all_play);
		}

		/** Checks the count's button and shows that many windows. */
		@Override
		public void operateWhichCheck(int which) {
			VerticalMenuLayout.checkWindow(mView, which);
			if (parent.mPlayWindow.getWindowNum() != which) {
				parent.selectWindow(which);
			}
		}

		/** The selected window no longer plays: PTZ or digital zoom ends. */
		@Override
		public void operateCloudMode(BaseWindowFragment.PlayMode mode) {
			exitMode();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.bottom_menu, container, false);
		parent = (PreviewFragment) getParentFragment();
		ivRecord = (ImageView) mView.findViewById(R.id.menu_record);
		ivSound = (ImageView) mView.findViewById(R.id.menu_sound);
		ivTalk = (ImageView) mView.findViewById(R.id.menu_talk);
		ivZoom = (ImageView) mView.findViewById(R.id.menu_digitalZoom);
		ivAll = (ImageView) mView.findViewById(R.id.bt_all_close);
		lWindow = (LinearLayout) mView.findViewById(R.id.menu_second_home);
		lDirection = (LinearLayout) mView.findViewById(R.id.menu_second_direction);
		int[] buttons = { R.id.menu_capture, R.id.menu_record, R.id.menu_sound, R.id.menu_talk, R.id.menu_cloud,
				R.id.menu_digitalZoom, R.id.bt_all_close };
		for (int id : buttons) {
			mView.findViewById(id).setOnClickListener(this);
		}
		for (int id : VerticalMenuLayout.WINDOW_IDS) {
			mView.findViewById(id).setOnClickListener(this);
		}
		for (int id : VerticalMenuLayout.LENS_IDS) {
			mView.findViewById(id).setOnTouchListener(this);
		}
		VerticalMenuLayout.checkWindow(mView, parent.mPlayWindow.getWindowNum());
		parent.setOperationListener(operationListener);
		parent.setBottomLayout((RelativeLayout) mView);
		parent.setFunctionLayout((RelativeLayout) mView.findViewById(R.id.function_layout));
		parent.setWindowLayout(lWindow);
		parent.setDirectionLayout(lDirection);
		return mView;
	}

	/** This panel opens no popup windows, so there is nothing to close. */
	public void dimissPopupWindow() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.menu_capture) {
			parent.capture();
		} else if (id == R.id.menu_record) {
			parent.record();
		} else if (id == R.id.menu_sound) {
			parent.OpenOrCloseSound(false);
		} else if (id == R.id.menu_talk) {
			parent.OpenOrCloseMic();
		} else if (id == R.id.menu_cloud) {
			if (parent.isPTZMode()) {
				exitMode();
			} else {
				enterMode(BaseWindowFragment.PlayMode.PTZ);
			}
		} else if (id == R.id.menu_digitalZoom) {
			if (parent.isZoomMode()) {
				exitMode();
			} else {
				enterMode(BaseWindowFragment.PlayMode.DigitalZoom);
			}
		} else if (id == R.id.bt_all_close) {
			if (isPlaying) {
				parent.setIsAllStop(true);
				parent.stopAll(true, false);
			} else {
				parent.setIsAllStop(false);
				parent.playAll();
			}
		} else {
			for (int i = 0; i < VerticalMenuLayout.WINDOW_IDS.length; i++) {
				if (id == VerticalMenuLayout.WINDOW_IDS[i]) {
					operationListener.operateWhichCheck(VerticalMenuLayout.WINDOW_NUMS[i]);
					parent.mVerticalOperationListener.operateWhichCheck(VerticalMenuLayout.WINDOW_NUMS[i]);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			parent.excuteCommand(v, false);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			parent.excuteCommand(v, true);
		}
		return true;
	}

	/** PTZ or digital zoom on the selected window, shown alone; only while it plays. */
	private void enterMode(BaseWindowFragment.PlayMode mode) {
		if (!parent.isOtherMode() || !parent.isPlaying()) {
			return;
		}
		windowNumBeforeMode = parent.mPlayWindow.getWindowNum();
		if (mode == BaseWindowFragment.PlayMode.PTZ && parent.ptzView == null) {
			parent.ptzView = new PTZView(getActivity());
		}
		parent.setPlayMode(mode);
		lWindow.setVisibility(View.GONE);
		if (mode == BaseWindowFragment.PlayMode.PTZ) {
			lDirection.setVisibility(View.VISIBLE);
			parent.attachPTZView();
		} else {
			ivZoom.setImageResource(R.drawable.live_btn_dzoom_pre);
		}
		VerticalMenuLayout.checkWindow(mView, 1);
		parent.mVerticalOperationListener.operateWhichCheck(1);
		// Also when one window is shown already: the rebuild puts the PTZ overlay or the zoom on it.
		parent.selectWindow(1);
	}

	/** Back to the normal mode and the window count from before. */
	private void exitMode() {
		if (parent.isOtherMode()) {
			return;
		}
		if (parent.isPTZMode()) {
			parent.dettachPTZView();
		}
		parent.setPlayMode(BaseWindowFragment.PlayMode.Other);
		lDirection.setVisibility(View.GONE);
		lWindow.setVisibility(View.VISIBLE);
		ivZoom.setImageResource(R.drawable.selector_bottom_dzoom);
		operationListener.operateWhichCheck(windowNumBeforeMode);
		parent.mVerticalOperationListener.operateWhichCheck(windowNumBeforeMode);
	}
}
