/*
 * Horizontal scroller that passes each change of its horizontal scroll offset to one optional
 * listener, after the base class has handled the change.
 */
package com.jalnovia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.jalnovia.eye.listener.OnMenuScrollListener;

/**
 * Horizontal scroll view for a menu row; tells its listener the scroll position.
 */
public class MenuScrollPanel extends HorizontalScrollView {

	private OnMenuScrollListener listener;

	public MenuScrollPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(OnMenuScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			// Only the new left offset in pixels is passed on; the vertical offsets are not
			// forwarded.
			listener.onScroll(l);
		}
	}
}
