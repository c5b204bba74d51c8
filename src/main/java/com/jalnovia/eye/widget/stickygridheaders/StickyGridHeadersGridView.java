package com.jalnovia.eye.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose adapter (a StickyGridHeadersSimpleAdapter) is shown with a full-width header row
 * before each group of items. Item click and long-click listeners get the adapter's item index;
 * scroll listeners get the grid's own positions (see getAdapterWrapper().positionMap).
 */
public class StickyGridHeadersGridView extends GridView {

	private StickyGridHeadersBaseAdapterWrapper mAdapterWrapper;
	/** Set from the layout through setNumColumns while GridView is constructed, so no initializer. */
	private int mRequestedColumns;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		mRequestedColumns = numColumns;
	}

	int getColumnCount() {
		return mRequestedColumns > 0 ? mRequestedColumns : 1;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapterWrapper = new StickyGridHeadersBaseAdapterWrapper(getContext(), this,
				(StickyGridHeadersSimpleAdapter) adapter);
		super.setAdapter(mAdapterWrapper);
	}

	public StickyGridHeadersBaseAdapterWrapper getAdapterWrapper() {
		return mAdapterWrapper;
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer index = mAdapterWrapper.positionMap.get(position);
				if (index != null) {
					listener.onItemClick(parent, view, index, id);
				}
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Integer index = mAdapterWrapper.positionMap.get(position);
				return index != null && listener.onItemLongClick(parent, view, index, id);
			}
		});
	}
}
