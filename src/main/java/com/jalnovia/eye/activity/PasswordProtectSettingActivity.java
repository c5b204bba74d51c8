/*
 * Sets a new password-protect number: the user types it twice, and on a match it is stored in
 * SpUtil, protection is switched on and the activity finishes. Constants.passprotectSettingFrg is
 * true from onCreate until onDestroy. Back finishes without saving, so PassProtectActivity's
 * onResume sets its checkbox back to the stored state.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SpUtil;

public class PasswordProtectSettingActivity extends Activity implements
		View.OnClickListener {

	private ImageView ivBack, ivSave;
	private EditText etInputPassProtect, etConfirmPassProtect;
	private TextView tvTitle;
	private String passProtect;
	private String confirmPassProtect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_setting_pass_protect);
		initView();
		setListener();
		Constants.passprotectSettingFrg = true;
		LogUtils.i("popBackStack onCreate");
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
		etInputPassProtect = (EditText) findViewById(R.id.et_input_pass);
		etConfirmPassProtect = (EditText) findViewById(R.id.et_confirm_pass);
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
			passProtect = etInputPassProtect.getText().toString();
			confirmPassProtect = etConfirmPassProtect.getText().toString();
			// Checks run in order: first entry non-empty, confirmation non-empty, then equal. An
			// empty field shows the enter-password toast and a mismatch shows the
			// different-password toast, each leaving the screen open.
			if (TextUtils.isEmpty(passProtect)) {
				Toast.makeText(this, getString(R.string.input_pwd),
						Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(confirmPassProtect)) {
					Toast.makeText(this, getString(R.string.input_pwd),
							Toast.LENGTH_SHORT).show();
				} else {
					if (passProtect.equals(confirmPassProtect)) {
						// Both values are written before finish, so the stored state is already
						// updated when the parent screen resumes and reads it.
						SpUtil.getInstance(this).setPasswordProtect(true);
						SpUtil.getInstance(this).setPasswordProtectNumber(
								passProtect);
						ivBack.setVisibility(View.GONE);
						ivSave.setVisibility(View.GONE);
						finish();
					} else {
						Toast.makeText(this,
								getString(R.string.different_password),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Constants.passprotectSettingFrg = false;
	}
}
