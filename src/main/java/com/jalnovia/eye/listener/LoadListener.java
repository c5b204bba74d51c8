package com.jalnovia.eye.listener;

/**
 * Callbacks of a background job: started, succeeded (with an optional result), failed (with an
 * optional reason).
 */
public interface LoadListener {
	void onStart();

	void onSuccess(Object result);

	void onFail();

	void onFail(Object info);
}
