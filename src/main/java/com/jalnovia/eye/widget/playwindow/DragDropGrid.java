package com.jalnovia.eye.widget.playwindow;

/** Drag and drop of the cells of a PagedDragDropGrid. */
public final class DragDropGrid {

	private DragDropGrid() {
	}

	/** Told about a long-press drag of a cell (positions are global) and every finger-up. */
	public interface OnGestureDetectorListener {
		void onDeleted(int position);

		void onSwapPosition(int dragged, int target);

		void up();

		void onDraggedStart();

		void onDraggedEnd();
	}
}
