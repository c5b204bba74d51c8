/*
 * send reads the name and rejects an empty field, reads the IMSI on the UI thread, then calls
 * SdkApi on a pool thread with the shared platform client. The reply is taken back to the UI
 * thread: a non-empty string is the address the mail went to, and null or empty means failure.
 */
package com.jalnovia.eye.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.Utils;

/**
 * Asks the platform to mail a password reset for the account name (extra "username" prefills it)
 * and tells where the mail went.
 */
public class FindPassWordActivity extends BaseActivity {

	private EditText etName;
	private Button btSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass_word);
		initAppTitle(getString(R.string.loss_password), 1);
		etName = (EditText) findViewById(R.id.et_find_username);
		btSend = (Button) findViewById(R.id.bt_send_to_email);
		String name = getIntent().getStringExtra("username");
		if (name != null) {
			etName.setText(name);
		}
		btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		// The name is not trimmed, so only a fully empty field is rejected; spaces are sent as
		// typed.
		final String name = getText(etName);
		if (name.length() == 0) {
			toast(R.string.input_username);
			return;
		}
		// Read before leaving the UI thread and captured as final together with the name for the
		// worker.
		final String imsi = Utils.GetIMSI(this);
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final String email = SdkApi.SendResetPasswordEmail(
						AndroidApplication.getInstance().getPc(), name, imsi);
				// Toasts must be shown on the main thread, hence the hop back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (email != null && email.length() > 0) {
							toast(getString(R.string.email_has_sent, email));
						} else {
							toast(R.string.sent_fail);
						}
					}
				});
			}
		});
	}
}
