package com.jalnovia.eye.widget.playwindow;

/**
 * Supplies the pages of a PagedDragDropGrid: how many pages, rows and columns, and the cell for
 * each position.
 */
public interface PagedDragDropGridAdapter {

	int pageCount();

	int itemCountInPage(int page);

	/** The cell for the item; convertView is always null, so a fresh cell is made. */
	PlayCell view(int page, int itemIdx, int globalPos, PlayCell convertView);

	int rowCount();

	int columnCount();

	/** True when a dragged cell may be dropped on the delete zone. */
	boolean showRemoveDropZone();

	/** Called once every cell of a build has been added. */
	void onViewLoadCompleted();

	void swapItems(int page, int item1, int item2);

	void moveItemToPreviousPage(int page, int item);

	void moveItemToNextPage(int page, int item);

	void deleteItem(int page, int item);

	/** Where the delete zone sits; 1 is the top of the grid. */
	int deleteDropZoneLocation();

	void printLayout();
}
