package com.jalnovia.eye.widget.playwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;
import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.listener.onLayoutListener;

/**
 * One window of the play grid (the root of item_play): its player container and the device label.
 */
public class PlayCell extends RelativeLayout {
	private onLayoutListener listener;
	private PlayWindow window;
	private ItemPosition position;
	private PlayerCore playerCore;

	public PlayCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutListener(onLayoutListener listener) {
		this.listener = listener;
	}

	public void setWindow(PlayWindow window) {
		this.window = window;
	}

	/** Keeps a copy (the adapter reuses one instance) and shows whether this is the selected window. */
	public void setPosition(ItemPosition pos) {
		position = new ItemPosition(pos.pageIndex, pos.itemIndex, pos.position);
		setBackgroundResource(Constants.selectedPos.position == position.position ? R.color.window_selected
				: R.color.window_unselected);
	}

	public void setPlayerCore(PlayerCore pc) {
		this.playerCore = pc;
	}

	/**
	 * A core keeps drawing into the view it was given, so the player view of the container that
	 * last held this position moves into this cell's container, in place of its fresh one.
	 */
	public void setPlayContainer(RelativeLayout previous, RelativeLayout current) {
		if (previous != null && previous != current && previous.getChildCount() > 0) {
			View playView = previous.getChildAt(0);
			ViewGroup.LayoutParams lp = current.getChildAt(0).getLayoutParams();
			previous.removeView(playView);
			current.removeViewAt(0);
			current.addView(playView, 0, lp);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Constants.playImageViewWidth = w;
	}
}
