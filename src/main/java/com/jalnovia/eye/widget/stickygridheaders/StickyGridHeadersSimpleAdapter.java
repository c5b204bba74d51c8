package com.jalnovia.eye.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a StickyGridHeadersGridView: items next to each other with the same header id share
 * one header row, made by getHeaderView for the first item of the group.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
