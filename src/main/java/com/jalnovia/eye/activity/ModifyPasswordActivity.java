/*
 * Changes the password-protect number kept in SpUtil: the user must enter the current one, then
 * the new one twice. Constants.modifypassprotectFrg is true from onCreate until onDestroy. Back
 * and a successful save both finish the activity, and on every other outcome the screen stays open
 * and a toast explains why.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.fragment.ConfigFragment;
import com.jalnovia.eye.utils.SpUtil;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener{
	private EditText etOld,etNew,etConfirm;
	private ImageView ivBack,ivSave;
	private TextView tvTitle;
	private ConfigFragment parent;
	private String oldPass,newPass,newPassConifrm;
	private Button btCreateNew;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_modify_password);
		initView();
		setListener();
		Constants.modifypassprotectFrg = true;
	}

	private void setListener() {
		ivBack.setOnClickListener(this);
		ivSave.setOnClickListener(this);
	}

	private void initView() {
		etOld = (EditText) findViewById(R.id.et_input_old_pass);
		etNew = (EditText) findViewById(R.id.et_input_new_pass);
		// The confirm field uses the ID of the password-protect confirm box in this layout.
		etConfirm = (EditText) findViewById(R.id.et_confirm_new_pass_protect);
		ivSave = (ImageView) findViewById(R.id.iv_save);
		 ivBack = (ImageView) findViewById(R.id.iv_back);
		ivSave.setVisibility(View.VISIBLE);
		ivBack.setVisibility(View.VISIBLE);
		tvTitle = (TextView) findViewById(R.id.tv_app_title_text);
		tvTitle.setText(getString(R.string.PASSWORD_PROTECT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			ivBack.setVisibility(View.VISIBLE);
			ivSave.setVisibility(View.GONE);
			finish();
			break;
		case R.id.iv_save:
			oldPass = etOld.getText().toString();
			newPass = etNew.getText().toString();
			newPassConifrm = etConfirm.getText().toString();
			// Checks run in order: old password non-empty and equal to the stored number, then new
			// non-empty, then confirmation non-empty, then both new entries equal. Only the first
			// failure is reported, with its toast.
			if(!TextUtils.isEmpty(oldPass)&&SpUtil.getInstance(this).getPasswordProtectNumber().equals(oldPass)){
			if(TextUtils.isEmpty(newPass)){
				Toast.makeText(this, getString(R.string.input_pwd), Toast.LENGTH_SHORT).show();
			}else {
				if(TextUtils.isEmpty(newPassConifrm)){
					Toast.makeText(this, getString(R.string.input_pwd), Toast.LENGTH_SHORT).show();
				}else {
					if(newPassConifrm.equals(newPass)){
						// Saving turns protection on as well as storing the new number, so a
						// successful change always leaves protection enabled.
						SpUtil.getInstance(this).setPasswordProtect(true);
						SpUtil.getInstance(this).setPasswordProtectNumber(newPass);
						ivBack.setVisibility(View.VISIBLE);
						ivSave.setVisibility(View.GONE);
						finish();
					}else {
						Toast.makeText(this,getString(R.string.different_password), Toast.LENGTH_SHORT).show();
					}
				}
			}
			}else {
				Toast.makeText(this, getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Constants.modifypassprotectFrg = false;
	}

}
