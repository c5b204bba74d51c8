package com.jalnovia.eye.listener;

/**
 * Told the count and the values of the selected items whenever the selection changes.
 */
public interface OnItemSelectorListener {
	void onItemSelected(int selected, Object value);
}
