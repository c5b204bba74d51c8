/*
 * Page and item coordinates plus a flat position for an item on a paged view.
 */
package com.jalnovia.eye.entity;

public class ItemPosition {
	public int pageIndex;
	public int itemIndex;
	public int position;
	
	public ItemPosition(int pageIndex,int itemIndex,int position){
		this.pageIndex = pageIndex;
		this.itemIndex = itemIndex;	
		this.position = position;
	}
	
	/**
	 * Reassigns all three values in place, the same as the constructor.
	 */
	public void Init(int pageIndex,int itemIndex,int position){
		this.pageIndex = pageIndex;
		this.itemIndex = itemIndex;	
		this.position = position;		
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ItemPosition){
			// && binds before ||, so two positions match when the page and the index both match,
			// or when the flat position alone matches.
			return (o==this ? true : ((ItemPosition)o).pageIndex==pageIndex&&((ItemPosition)o).itemIndex==itemIndex || ((ItemPosition)o).position==position );
		}
		return false;
	}	
	
    @Override
    public String toString() {
    	return "page=" + pageIndex + ";index="+itemIndex+";position="+position;
    }			
}
