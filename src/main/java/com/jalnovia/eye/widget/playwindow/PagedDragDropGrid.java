/*
 * Lays out the adapter's cells as pages of rows by columns, one view width per page, and shows a
 * page by scrolling to it. dispatchTouchEvent drives the touch state: a move past the slop
 * scrolls, a still tap reports the cell, and a long press runs longPress. longPress starts a drag
 * that endDrag finishes as a delete, a swap or nothing. cells holds every cell by global position,
 * and posAt, onLayout and the listeners all index into it.
 */
package com.jalnovia.eye.widget.playwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of rows x columns of cells side by side; the page shown is the scroll position. All cells
 * of all pages are built at once from the adapter. A horizontal drag or fling changes the page, a
 * tap selects a cell, and while paging is allowed a long press drags a cell onto another (swap)
 * or onto the delete zone at the top.
 */
public class PagedDragDropGrid extends ViewGroup {
	private PagedDragDropGridAdapter adapter;
	/**
	 * Item i of page p sits at p * itemCountInPage(p) + i; with 4 per page, item 1 of page 2 is at
	 * 9.
	 */
	private final List<View> cells = new ArrayList<View>();
	private int currentPage;
	private boolean scrollAble = true;
	private boolean isPopDeleteView;
	private GestureDetector gestureScanner;
	private OnItemClickListener itemClickListener;
	private OnPageChangedListener pageChangedListener;
	private DragDropGrid.OnGestureDetectorListener gestureListener;

	private final int touchSlop;
	private float downX, downY;
	private int downScrollX;
	private boolean moved;
	private View draggedCell;
	/**
	 * -1 when the touch did not start on a cell, which also makes a pending longPress do nothing.
	 */
	private int draggedPos = -1;
	private boolean dragging;
	private final Paint deleteZonePaint = new Paint();

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Acts only if the finger stayed within the slop, the touch hit a cell and paging is
			// on.
			if (draggedPos >= 0 && !moved && scrollAble) {
				dragging = true;
				draggedCell = cells.get(draggedPos);
				// Raised so it is drawn above its neighbours while it follows the finger.
				draggedCell.setTranslationZ(10);
				// The dragged cell becomes the selected one, which decides whether it may be deleted.
				if (itemClickListener != null) {
					int count = adapter.itemCountInPage(currentPage);
					itemClickListener.onItemClick(PagedDragDropGrid.this, currentPage, draggedPos - currentPage * count,
							draggedPos);
				}
				if (gestureListener != null) {
					gestureListener.onDraggedStart();
				}
				invalidate();
			}
		}
	};

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		deleteZonePaint.setColor(Color.argb(160, 200, 0, 0));
		setWillNotDraw(false);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public void setAdapterOnly(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
	}

	public void notifyDataSetChanged() {
		notifyDataSetChanged(true);
	}

	/** Rebuilds every cell of every page, then tells the adapter. */
	public void notifyDataSetChanged(boolean isPlay) {
		removeAllViews();
		cells.clear();
		// Clearing the drag state turns a longPress still posted for an old cell into a no-op.
		dragging = false;
		draggedPos = -1;
		for (int page = 0; page < adapter.pageCount(); page++) {
			int count = adapter.itemCountInPage(page);
			for (int i = 0; i < count; i++) {
				View cell = adapter.view(page, i, page * count + i, null);
				cells.add(cell);
				addView(cell);
			}
		}
		// Before the first layout the width is 0; onSizeChanged realigns the scroll later.
		scrollTo(currentPage * getWidth(), 0);
		adapter.onViewLoadCompleted();
	}

	/** The cell at the global position, or null past the last page. */
	public View getChildAtPos(int globalPos) {
		return globalPos >= 0 && globalPos < cells.size() ? cells.get(globalPos) : null;
	}

	public int currentPage() {
		return currentPage;
	}

	/** Shows the page without telling the page listener. */
	public void restoreCurrentPage(int page) {
		currentPage = page;
		scrollTo(page * getWidth(), 0);
	}

	public void scrollToPage(int page, boolean animate) {
		// With 3 pages, page 5 becomes 2 and -1 becomes 0; scrollTo runs even when the page is
		// unchanged.
		int last = adapter == null ? 0 : adapter.pageCount() - 1;
		page = Math.max(0, Math.min(page, last));
		scrollTo(page * getWidth(), 0);
		if (page != currentPage) {
			int old = currentPage;
			currentPage = page;
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(this, page, old);
			}
		}
	}

	/** A fling to the left shows the next page, to the right the previous one. */
	public boolean ScrollRightOrLeft(float velocityX) {
		// False tells the caller the fling was not used.
		if (!scrollAble) {
			return false;
		}
		scrollToPage(velocityX < 0 ? currentPage + 1 : currentPage - 1, true);
		return true;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.pageChangedListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnGestureDetectorListener(DragDropGrid.OnGestureDetectorListener listener) {
		this.gestureListener = listener;
	}

	/** Whether the selected window may be dropped on the delete zone. */
	public void setIsPopDeleteView(boolean isPopDeleteView) {
		this.isPopDeleteView = isPopDeleteView;
	}

	/** The detector gets the touches while paging is allowed (double tap, fling). */
	public void setGestrureScanner(GestureDetector gestureScanner) {
		this.gestureScanner = gestureScanner;
	}

	public void setScrollAble(boolean scrollAble) {
		this.scrollAble = scrollAble;
	}

	private boolean deleteAllowed() {
		// The zone is drawn, and accepts drops, only while all three hold.
		return isPopDeleteView && adapter.showRemoveDropZone() && adapter.deleteDropZoneLocation() == 1;
	}

	private int deleteZoneHeight() {
		return getHeight() / 5;
	}

	/** Global position of the cell of the current page under the point, or -1. */
	private int posAt(float x, float y) {
		// Coordinates are relative to the view, not the scrolled content, so only cells of the
		// current page can be hit.
		if (adapter == null || getWidth() == 0 || getHeight() == 0 || x < 0 || y < 0 || x >= getWidth()
				|| y >= getHeight()) {
			return -1;
		}
		// Example: width 800, 2 columns, x 500 gives column 1; height 600, 2 rows, y 100 gives row
		// 0; on page 1 with 4 per page the result is 4 + 0 + 1 = 5.
		int col = (int) (x * adapter.columnCount() / getWidth());
		int row = (int) (y * adapter.rowCount() / getHeight());
		int count = adapter.itemCountInPage(currentPage);
		int pos = currentPage * count + row * adapter.columnCount() + col;
		return pos < cells.size() ? pos : -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the grid's own handling, but only while paging is
		// allowed.
		if (scrollAble && gestureScanner != null) {
			gestureScanner.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downScrollX = getScrollX();
			moved = false;
			dragging = false;
			draggedPos = posAt(ev.getX(), ev.getY());
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// Jitter inside the slop is ignored until the first real move; after that, moved stays
			// true for the rest of the gesture.
			if (!moved && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
				break;
			}
			moved = true;
			if (dragging) {
				draggedCell.setTranslationX(dx);
				draggedCell.setTranslationY(dy);
			} else {
				removeCallbacks(longPress);
				if (scrollAble && adapter != null) {
					int max = (adapter.pageCount() - 1) * getWidth();
					// The content follows the finger between 0 and the start of the last page,
					// without changing currentPage: from scroll 800, a finger 300 px to the left
					// gives 1100.
					scrollTo(Math.max(0, Math.min(max, downScrollX - (int) dx)), 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			// A cancel ends a drag without a drop and never counts as a tap.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (dragging) {
				endDrag(up, ev.getX(), ev.getY());
			} else if (up && !moved && draggedPos >= 0 && itemClickListener != null) {
				int count = adapter.itemCountInPage(currentPage);
				itemClickListener.onItemClick(this, currentPage, draggedPos - currentPage * count, draggedPos);
			}
			if (gestureListener != null) {
				gestureListener.up();
			}
			break;
		default:
			break;
		}
		// Children still get the event, but the grid returns true so it keeps receiving the whole
		// gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}

	private void endDrag(boolean drop, float x, float y) {
		int dragged = draggedPos;
		View cell = draggedCell;
		dragging = false;
		draggedCell = null;
		cell.setTranslationX(0);
		cell.setTranslationY(0);
		cell.setTranslationZ(0);
		invalidate();
		if (gestureListener == null) {
			return;
		}
		if (drop) {
			// The delete zone wins over a swap; y is in view coordinates, so the zone is the top
			// fifth of the visible area.
			if (deleteAllowed() && y < deleteZoneHeight()) {
				gestureListener.onDeleted(dragged);
			} else {
				int target = posAt(x, y);
				if (target >= 0 && target != dragged) {
					gestureListener.onSwapPosition(dragged, target);
				}
			}
		}
		// Sent after a drop or a cancel, whether or not anything was deleted or swapped.
		gestureListener.onDraggedEnd();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && deleteAllowed()) {
			// The canvas uses scrolled content coordinates, so the rectangle is shifted by the
			// scroll to stay over the page shown, and it is drawn after the children so it covers
			// them.
			canvas.drawRect(getScrollX(), 0, getScrollX() + getWidth(), deleteZoneHeight(), deleteZonePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (adapter != null && adapter.columnCount() > 0 && adapter.rowCount() > 0) {
			// Integer division drops the remainder: 1081 px with 2 columns gives cells 540 wide.
			int cw = MeasureSpec.makeMeasureSpec(width / adapter.columnCount(), MeasureSpec.EXACTLY);
			int ch = MeasureSpec.makeMeasureSpec(height / adapter.rowCount(), MeasureSpec.EXACTLY);
			for (View cell : cells) {
				cell.measure(cw, ch);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null || adapter.columnCount() <= 0 || adapter.rowCount() <= 0) {
			return;
		}
		int width = r - l;
		int cw = width / adapter.columnCount();
		int ch = (b - t) / adapter.rowCount();
		int index = 0;
		// Page p starts at p * width; cell i sits in column i % columns and row i / columns, so
		// with 2 columns cell 3 is at column 1, row 1.
		for (int page = 0; index < cells.size(); page++) {
			int count = adapter.itemCountInPage(page);
			for (int i = 0; i < count && index < cells.size(); i++, index++) {
				int x = page * width + (i % adapter.columnCount()) * cw;
				int y = (i / adapter.columnCount()) * ch;
				cells.get(index).layout(x, y, x + cw, y + ch);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the current page aligned after any change of width.
		scrollTo(currentPage * w, 0);
	}
}
