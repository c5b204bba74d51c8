package com.jalnovia.eye.handler;

import android.os.Handler;
import android.os.Message;

import com.jalnovia.eye.listener.LoadListener;

/**
 * Turns the load protocol's messages into listener calls on the thread that created it: what 0
 * started, 1 success, -1 failure. The payload is msg.obj, or else the Bundle value "result".
 */
public class LoadHandler extends Handler {
	private final LoadListener listener;

	public LoadHandler(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (listener == null) {
			return;
		}
		Object payload = msg.obj;
		if (payload == null && msg.peekData() != null) {
			payload = msg.peekData().get("result");
		}
		switch (msg.what) {
		case 0:
			listener.onStart();
			break;
		case 1:
			listener.onSuccess(payload);
			break;
		case -1:
			if (payload != null) {
				listener.onFail(payload);
			} else {
				listener.onFail();
			}
			break;
		}
	}
}
