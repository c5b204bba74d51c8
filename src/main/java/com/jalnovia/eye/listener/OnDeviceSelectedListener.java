package com.jalnovia.eye.listener;

import com.jalnovia.eye.entity.Device;

/**
 * Asked when a device is selected (may refuse by returning false) and told when it is unselected.
 */
public interface OnDeviceSelectedListener {
	boolean onSelectedListener(Device device);

	void onUnSelectedListener(Device device);
}
