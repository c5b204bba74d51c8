/*
 * Header of a grouped selection list. It holds a device, a title and its Child items, and keeps a
 * count of selected children that Child updates through the add and reduce methods. Each change to
 * the count recomputes the group's checked flag from that count.
 */
package com.jalnovia.eye.entity;

import java.util.ArrayList;

public class Group {

	public Group() {
		this.children = new ArrayList<Child>();
		this.isChecked = false;
	}
	
	public Group(Device d, String title) {
		this();
		this.device = d;
		this.title = title;
	}
	
	/**
	 * 是否选中
	 */
	private boolean isChecked;
	
	private String title;
	
	private Device device;
	
	private ArrayList<Child> children = new ArrayList<Child>();
	
	private int selectedChildCount;

    
    /**  
     * 设置选中状态  
     */  
    public void setChecked(boolean isChecked) {  
        this.isChecked = isChecked;  
    }  
      
    
    /**  
     * 反选  
     */  
    public void toggle() {  
        // Flips only the group's own flag; the children and the count are untouched.
        isChecked = !isChecked;  
    }  
      
    
    /**  
     * 获得是否被选中  
     */  
    public boolean getChecked() {  
        return this.isChecked;  
    }  
    
    public String getTitle() {
    	return this.title;
    }
    
    public void addSelectedChildCount() {
    	this.selectedChildCount ++;
    	checkIsShouldCheck();
    }
    
    public void reduceSelectedChildCount() {
    	this.selectedChildCount --;
    	checkIsShouldCheck();
    }

    /**
     * 判断是否要设置成为选中状态
     */
    private void checkIsShouldCheck() {
    	// Checked only when every child is selected, for example 3 of 3; 2 of 3 or 0 of 3 leaves
    	// it unchecked. With no children and a count of zero, 0 equals 0, so an empty group
    	// becomes checked.
    	if (this.selectedChildCount == this.children.size()) {
    		this.isChecked = true;
    	} else if (this.selectedChildCount > 0 && this.selectedChildCount < this.children.size()) {
    		this.isChecked = false;
    	} else {
    		this.isChecked = false;
    	}
    }

public void setTitle(String title) {
    	this.title = title;
    }


    public int getSelectedChildCount() {
    	return this.selectedChildCount;
    }


    /**
     * Sets the count without recomputing the checked flag.
     */
    public void setSelectedChildCount(int selectedChildCount) {
    	this.selectedChildCount = selectedChildCount;
    }

    public void addChildrenItem(Child item) {
        this.children.add(item);
    }

    /**
     * Replaces the list without resetting the count or the flag.
     */
    public void setChild(ArrayList<Child> children) {
    	this.children = children;
    }
    
    public int getChildrenCount() {
        return this.children.size();
    }

    public Device getDevice() {
    	return device;
    }

	public void setDevice(Device device) {
		this.device = device;
	}

	public Child getChildItem(int index) {
		return this.children.get(index);
	}
}
