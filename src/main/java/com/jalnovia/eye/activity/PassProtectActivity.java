/*
 * Settings screen for password protection. Tapping the checkbox opens
 * PasswordProtectSettingActivity when the tap checks it and CancelPassActivity when it unchecks
 * it. The modify row opens ModifyPasswordActivity only while protection is on. onResume reloads
 * the checkbox and row colour from SpUtil, so whatever the child screen saved, or did not save, is
 * what the checkbox shows on return.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.fragment.ConfigFragment;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SpUtil;

public class PassProtectActivity extends Activity implements View.OnClickListener {
	private View mView;
	private ImageView ivBack,ivMenu,ivSave;
	private TextView tvTitle;
	private CheckBox cbPassProtect;
	private LinearLayout llModifyPassProtect;
	private String password,confirmPass;
	private View parentView;
	private TextView tvModify;
	private ConfigFragment parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.i("onCreateView ");
		setContentView(R.layout.fragment_pass_protect_main);
		initView();
		setListener();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_app_title_text);
		tvTitle.setText(getString(R.string.PASSWORD_PROTECT));
		ivBack.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		cbPassProtect = (CheckBox) findViewById(R.id.cb_pass_protect);
		tvModify = (TextView) findViewById(R.id.tv_modify_pass_protect);
		llModifyPassProtect = (LinearLayout) findViewById(R.id.linearlayout_modify_pass_protect);

	}
	@Override
	public void onResume(){
		super.onResume();
		// The modify row is grey while protection is off, matching onClick, which ignores the row
		// then.
		if (SpUtil.getInstance(this).getPasswordProtect()) {
			tvModify.setTextColor(getResources().getColor(R.color.black));
		} else {
			tvModify.setTextColor(getResources().getColor(R.color.gray));
		}
		// Resets the checkbox to the stored value, undoing a toggle the child screen did not
		// confirm, for example when setting is left with Back.
		cbPassProtect.setChecked(SpUtil.getInstance(this).getPasswordProtect());
	}
	private void setListener() {
		ivBack.setOnClickListener(this);
		cbPassProtect.setOnClickListener(this);
		llModifyPassProtect.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.cb_pass_protect:
			// A CheckBox updates its checked state before calling its click listener, so isChecked
			// gives the state the tap has just produced.
			if (cbPassProtect.isChecked()) {
				Intent intent = new Intent(this,PasswordProtectSettingActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,CancelPassActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.linearlayout_modify_pass_protect:
			if (SpUtil.getInstance(this).getPasswordProtect()) {
				Intent intent = new Intent(this,ModifyPasswordActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
