package com.jalnovia.eye.widget.playwindow;

import android.view.ViewGroup;

/** Told when a cell of the grid is tapped. */
public interface OnItemClickListener {
	void onItemClick(ViewGroup parent, int page, int index, int position);
}
