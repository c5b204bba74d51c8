package com.jalnovia.eye.listener.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.jalnovia.eye.listener.LoadListener;

/**
 * Base listener whose callbacks subclasses override. Given a Context, it shows a progress dialog
 * from the start until success or failure. Everything it keeps is private, so that nothing here
 * hides the locals and outer members that subclasses' bodies use.
 */
public class LoadListenerImpl implements LoadListener {
	private Context mContext;
	private String mMessage;
	private ProgressDialog mDialog;

	public LoadListenerImpl() {
	}

	public LoadListenerImpl(Context context) {
		this.mContext = context;
	}

	public LoadListenerImpl(Context context, String message) {
		this.mContext = context;
		this.mMessage = message;
	}

	@Override
	public void onStart() {
		if (mContext instanceof Activity && !((Activity) mContext).isFinishing() && mDialog == null) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mMessage);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	@Override
	public void onSuccess(Object result) {
		dismissDialog();
	}

	@Override
	public void onFail() {
		dismissDialog();
	}

	/** A failure with a reason; by default handled as a plain failure. */
	@Override
	public void onFail(Object info) {
		onFail();
	}

	private void dismissDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}
}
