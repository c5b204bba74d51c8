/*
 * Keeps one grid page's items in insertion order, in a list that getItems hands out for direct
 * change as well.
 */
package com.jalnovia.eye.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The items of one page of the play grid. */
public class Page {
	private List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	public List<Item> getItems() {
		return items;
	}

	public void swapItems(int item1, int item2) {
		Collections.swap(items, item1, item2);
	}

	/**
	 * Returns the removed item; deleteItem discards it; both throw on an out-of-range index.
	 */
	public Item removeItem(int item) {
		return items.remove(item);
	}

	public void deleteItem(int item) {
		items.remove(item);
	}
}
