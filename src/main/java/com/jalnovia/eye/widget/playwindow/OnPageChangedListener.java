package com.jalnovia.eye.widget.playwindow;

/** Told when the grid shows another page. */
public interface OnPageChangedListener {
	void onPageChanged(PagedDragDropGrid sender, int newPageNumber, int oldPageNumber);
}
