package com.jalnovia.eye.utils;

import android.os.Handler;
import android.os.Message;

/**
 * Sends the load protocol's messages: what 0 started, 1 success (payload in obj), -1 failure.
 */
public class HandlerUtils {

	public static void sendMsg(Handler h, int what) {
		h.sendEmptyMessage(what);
	}

	public static void sendMsg(Handler h, int what, Object obj) {
		Message msg = h.obtainMessage(what, obj);
		h.sendMessage(msg);
	}
}
