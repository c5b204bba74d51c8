/*
 * Binds the title bar views in initView and routes back and save through onClick. Save compares
 * the typed text exactly, with no trimming, against the number SpUtil holds; only on a match is
 * the protect flag cleared and the screen closed.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.utils.SpUtil;

/**
 * Turns password protection off. The entry must equal the stored number; a wrong entry toasts and
 * the screen stays open.
 */
public class CancelPassActivity extends Activity implements View.OnClickListener {

	private ImageView ivBack, ivSave;
	private EditText etInputPass;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cancel_pass);
		initView();
		setListener();
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		ivSave.setOnClickListener(this);
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivSave = (ImageView) findViewById(R.id.iv_save);
		ivBack.setVisibility(View.VISIBLE);
		ivSave.setVisibility(View.VISIBLE);
		etInputPass = (EditText) findViewById(R.id.et_input_pass_cancel);
		tvTitle = (TextView) findViewById(R.id.tv_app_title_text);
		tvTitle.setText(getString(R.string.PASSWORD_PROTECT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_save:
			String pass = etInputPass.getText().toString();
			if (SpUtil.getInstance(this).getPasswordProtectNumber().equals(pass)) {
				// Only the flag is turned off; the stored number is left as it was.
				SpUtil.getInstance(this).setPasswordProtect(false);
				finish();
			} else {
				// On a mismatch the typed text stays in the field, so the user can correct it and
				// press save again.
				Toast.makeText(this, getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
