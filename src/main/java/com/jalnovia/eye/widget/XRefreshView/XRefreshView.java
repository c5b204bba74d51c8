package com.jalnovia.eye.widget.XRefreshView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;

/**
 * Pull-to-refresh container around one list. A pull down while the list is at its top, or
 * startRefresh(), shows a "loading" line above the list and calls the listener's onRefresh();
 * stopRefresh() hides it. The line belongs to this container, so the list gets no extra rows and
 * its positions keep indexing the caller's data.
 */
public class XRefreshView extends LinearLayout {

	private SimpleXRefreshListener mListener;
	private TextView mHeader;
	private float mDownY;
	private final int mTouchSlop;

	public XRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setText(R.string.xrefreshview_header_hint_loading);
		mHeader.setPadding(0, mTouchSlop, 0, mTouchSlop);
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setXRefreshViewListener(SimpleXRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * true starts one refresh at once, as if the user had pulled.
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		if (autoRefresh) {
			startRefresh();
		}
	}

	/**
	 * Shows the loading line and calls onRefresh().
	 */
	public void startRefresh() {
		mHeader.setVisibility(View.VISIBLE);
		mListener.onRefresh();
	}

	public void stopRefresh() {
		mHeader.setVisibility(View.GONE);
	}

	/**
	 * A downward drag is taken over only while the list cannot scroll further up.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			View list = getChildAt(getChildCount() - 1);
			return ev.getY() - mDownY > mTouchSlop && !list.canScrollVertically(-1);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - mDownY > mTouchSlop) {
			startRefresh();
		}
		return true;
	}

	/**
	 * Callbacks of the view; onRefresh() is the one callers override.
	 */
	public static class SimpleXRefreshListener {
		public void onRefresh() {
		}
	}
}
