package com.jalnovia.eye.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's adapter over a StickyGridHeadersSimpleAdapter. Each group starts on a new row with a
 * header cell as wide as the grid, followed by empty cells to the end of that row; the last row of
 * a group is completed with empty cells. positionMap maps the grid position of every item cell to
 * the item's index in the wrapped adapter; header and empty cells have no entry.
 */
public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

	private static final int ITEM = 0;
	private static final int HEADER = 1;
	private static final int FILLER = 2;

	public final SparseArray<Integer> positionMap = new SparseArray<Integer>();

	private final Context mContext;
	private final StickyGridHeadersGridView mGridView;
	private final StickyGridHeadersSimpleAdapter mDelegate;
	/** Per grid position: {kind, index in the wrapped adapter}. */
	private final List<int[]> mCells = new ArrayList<int[]>();
	/** The view last handed out, the height an empty cell of the same row takes. */
	private View mLastView;

	public StickyGridHeadersBaseAdapterWrapper(Context context, StickyGridHeadersGridView gridView,
			StickyGridHeadersSimpleAdapter delegate) {
		mContext = context;
		mGridView = gridView;
		mDelegate = delegate;
		delegate.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				build();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				build();
				notifyDataSetInvalidated();
			}
		});
		build();
	}

	private void build() {
		mCells.clear();
		positionMap.clear();
		int columns = mGridView.getColumnCount();
		int count = mDelegate.getCount();
		for (int i = 0; i < count; i++) {
			if (i == 0 || mDelegate.getHeaderId(i) != mDelegate.getHeaderId(i - 1)) {
				while (mCells.size() % columns != 0) {
					mCells.add(new int[] { FILLER, i - 1 });
				}
				mCells.add(new int[] { HEADER, i });
				for (int c = 1; c < columns; c++) {
					mCells.add(new int[] { FILLER, i });
				}
			}
			positionMap.put(mCells.size(), i);
			mCells.add(new int[] { ITEM, i });
		}
	}

	@Override
	public int getCount() {
		return mCells.size();
	}

	@Override
	public Object getItem(int position) {
		int[] cell = mCells.get(position);
		return cell[0] == ITEM ? mDelegate.getItem(cell[1]) : null;
	}

	@Override
	public long getItemId(int position) {
		int[] cell = mCells.get(position);
		return cell[0] == ITEM ? mDelegate.getItemId(cell[1]) : -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] cell = mCells.get(position);
		return cell[0] == ITEM && mDelegate.isEnabled(cell[1]);
	}

	@Override
	public int getViewTypeCount() {
		return mDelegate.getViewTypeCount() + 2;
	}

	@Override
	public int getItemViewType(int position) {
		int[] cell = mCells.get(position);
		if (cell[0] == ITEM) {
			return mDelegate.getItemViewType(cell[1]);
		}
		return mDelegate.getViewTypeCount() + (cell[0] == HEADER ? 0 : 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] cell = mCells.get(position);
		View view;
		if (cell[0] == ITEM) {
			view = mDelegate.getView(cell[1], convertView, parent);
		} else if (cell[0] == HEADER) {
			HeaderCell holder = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(mContext);
			View old = holder.getChildCount() > 0 ? holder.getChildAt(0) : null;
			View header = mDelegate.getHeaderView(cell[1], old, holder);
			if (header != old) {
				holder.removeAllViews();
				holder.addView(header);
			}
			view = holder;
		} else {
			FillerCell filler = convertView instanceof FillerCell ? (FillerCell) convertView : new FillerCell(mContext);
			filler.reference = mLastView;
			view = filler;
		}
		mLastView = view;
		return view;
	}

	/** Holds a header view and takes the grid's whole inner width. */
	static class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (getParent() instanceof View) {
				View grid = (View) getParent();
				if (grid.getMeasuredWidth() > 0) {
					width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
				}
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/** An empty cell as high as the cell before it in its row. */
	static class FillerCell extends View {
		View reference;

		FillerCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					reference == null ? 0 : reference.getMeasuredHeight());
		}
	}
}
