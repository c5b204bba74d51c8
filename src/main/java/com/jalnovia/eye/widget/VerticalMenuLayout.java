package com.jalnovia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnovia.eye.R;
import com.jalnovia.eye.fragment.PreviewFragment;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;

/**
 * The preview's menu in landscape (full screen): the window-count buttons, or the PTZ lens buttons
 * while in PTZ mode.
 */
public class VerticalMenuLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/** Window-count buttons, their counts and their unchecked and checked icons. */
	public static final int[] WINDOW_IDS = { R.id.bt_one, R.id.bt_four, R.id.bt_nine, R.id.bt_sixteen };
	public static final int[] WINDOW_NUMS = { 1, 4, 9, 16 };
	private static final int[] WINDOW_OFF = { R.drawable.selector_bottom_window_one,
			R.drawable.selector_bottom_window_four, R.drawable.selector_bottom_window_nine,
			R.drawable.selector_bottom_window_sixteen };
	private static final int[] WINDOW_ON = { R.drawable.live_btn_1_pre, R.drawable.live_btn_4_pre,
			R.drawable.live_btn_9_pre, R.drawable.live_btn_16_pre };
	/** PTZ lens buttons; a press sends the command, the release stops it. */
	public static final int[] LENS_IDS = { R.id.add_aperture, R.id.reduce_aperture, R.id.add_focal_length,
			R.id.reduce_focal_length, R.id.add_focus, R.id.reduce_focus };

	private PreviewFragment fragment;
	private final View lWindow, lDirection;

	private final SimpleOperationListener operationListener = new SimpleOperationListener() {
		@Override
		public void operateWhichCheck(int which) {
			checkWindow(VerticalMenuLayout.this, which);
		}
	};

	public VerticalMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.menu_vertical, this);
		lWindow = findViewById(R.id.menu_second_home);
		lDirection = findViewById(R.id.menu_second_direction);
		for (int id : WINDOW_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : LENS_IDS) {
			findViewById(id).setOnTouchListener(this);
		}
	}

	/** Shows the window-count button of n as checked. */
	public static void checkWindow(View root, int n) {
		for (int i = 0; i < WINDOW_IDS.length; i++) {
			((ImageView) root.findViewById(WINDOW_IDS[i])).setImageResource(
					WINDOW_NUMS[i] == n ? WINDOW_ON[i] : WINDOW_OFF[i]);
		}
	}

	public SimpleOperationListener getOperationListener() {
		return operationListener;
	}

	public void attachFragment(PreviewFragment fragment) {
		this.fragment = fragment;
	}

	/** This menu opens no popup windows, so there is nothing to close. */
	public void dimissPopupWindow() {
	}

	/** PTZ mode: the lens buttons. */
	public void showDirection() {
		lWindow.setVisibility(View.GONE);
		lDirection.setVisibility(View.VISIBLE);
	}

	/** Digital zoom: neither group. */
	public void hiddenRight() {
		lWindow.setVisibility(View.GONE);
		lDirection.setVisibility(View.GONE);
	}

	/** Normal mode: the window-count buttons. */
	public void showWindows() {
		lWindow.setVisibility(View.VISIBLE);
		lDirection.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < WINDOW_IDS.length; i++) {
			if (v.getId() == WINDOW_IDS[i]) {
				checkWindow(this, WINDOW_NUMS[i]);
				fragment.selectWindow(WINDOW_NUMS[i]);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			fragment.excuteCommand(v, false);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			fragment.excuteCommand(v, true);
		}
		return true;
	}
}
