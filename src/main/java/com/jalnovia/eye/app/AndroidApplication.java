package com.jalnovia.eye.app;

import android.app.Application;

import com.Player.Core.PlayerClient;
import com.jalnovia.eye.entity.Device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the one platform client every screen shares, and the device maps the
 * device-tree walk fills (by device id and by device name).
 */
public class AndroidApplication extends Application {
	private static AndroidApplication instance;
	public static Map<String, Device> deviceMap = Collections.synchronizedMap(new HashMap<String, Device>());
	public static Map<String, Device> namedeviceMap = Collections.synchronizedMap(new HashMap<String, Device>());

	private PlayerClient pc;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AndroidApplication getInstance() {
		return instance;
	}

	public synchronized PlayerClient getPc() {
		if (pc == null) {
			pc = new PlayerClient();
		}
		return pc;
	}
}
