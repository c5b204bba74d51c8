/*
 * Selectable leaf of a grouped device list. It wraps a Device and tracks its checked state. On a
 * toggle it asks an OnDeviceSelectedListener to accept the selection, then updates the
 * selected-child count of every parent Group it was added to. A selection the listener refuses is
 * rolled back to unchecked.
 */
package com.jalnovia.eye.entity;

import com.jalnovia.eye.listener.OnDeviceSelectedListener;
import com.jalnovia.eye.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class Child {
	/**
	 * 是否被选中
	 */
	private boolean isChecked = false;

	private String userid;
	private Device device;
	/**
	 * 父元素
	 */
	private List<Group> parents = new ArrayList<Group>();
	
	private OnDeviceSelectedListener listener;
	
	public Child() {
	}

	public Child(Device d) {
		this();
		this.device = d;
	}

	public boolean isChecked() {
		return this.isChecked;
	}

	public void setUserid(String uid) {
		this.userid = uid;
	}
	
	public List<Group> getParent() {
		return parents;
	}
	
	/**
	 * Ignores a group that is already present, so each group is counted once per change of this
	 * child.
	 */
	public void addParent(Group g) {
		if (!parents.contains(g)) {
			parents.add(g);
		}
	}
	
	/**
	 * Acts only when the state really changes. The second flag lets callers set the state
	 * silently, without notifying the listener or the parent counts.
	 */
	public void setChecked(boolean isChecked, boolean isExecuteListener) {
		if (this.isChecked != isChecked) {
			this.isChecked = isChecked;
			if (listener != null  && isExecuteListener) {
				doSelect(isChecked);
			}
		}
	}
	
	/**
	 * 主动选择（会有回调）
	 */
	public void toggle() {
		isChecked = !isChecked;
		if (listener != null) {
			doSelect(isChecked);
		}
	}

	/**
	 * Expects a listener to be set, which both callers check first. When deselecting, isSucceed
	 * stays false, so the field ends unchecked.
	 */
	public void doSelect(boolean isChecked){
		boolean isSucceed = false;
		if (isChecked) {
			isSucceed = listener.onSelectedListener(device);
		} else {
			listener.onUnSelectedListener(device);
		}
		// A refused selection (the listener returned false) reverts to unchecked and adds nothing
		// to the parent counts.
		if (!isSucceed) {
			this.isChecked = false;
		}
		for (Group g : parents) {
			if (g != null) {
				if (isChecked) {
					if (isSucceed) {
						g.addSelectedChildCount();
					}
				} else {
					g.reduceSelectedChildCount();
				}
			} else {
				LogUtils.e("parent == null");
			}
		}
	}

	public boolean getChecked() {
		return this.isChecked;
	}
	
	public String getUserid() {
		return this.userid;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public OnDeviceSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnDeviceSelectedListener listener) {
		this.listener = listener;
	}
	
}
