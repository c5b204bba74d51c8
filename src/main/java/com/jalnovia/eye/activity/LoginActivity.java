package com.jalnovia.eye.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.fragment.LoginFragment;
import com.jalnovia.eye.utils.SpUtil;

/**
 * The launcher: shows LoginFragment in relativlayout_login. At start the saved server replaces the
 * default one, the password protect number is asked for while protection is on, and then the
 * stored user is logged in when auto login is ticked and the last session was not ended by logout.
 */
public class LoginActivity extends BaseActivity {

	private Dialog passDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		SpUtil sp = SpUtil.getInstance(this);
		if (sp.getServerAddress().length() > 0) {
			Constants.server = sp.getServerAddress();
		}
		if (sp.getServerPort().length() > 0) {
			Constants.port = Integer.parseInt(sp.getServerPort());
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.relativlayout_login, new LoginFragment()).commit();
			if (sp.getPasswordProtect()) {
				showPassProtect();
			} else {
				// Runs once LoginFragment has its views and has restored the fields.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						autoLogin();
					}
				});
			}
		}
	}

	/** Logs in with the restored name and password, as the login button does. */
	private void autoLogin() {
		SpUtil sp = SpUtil.getInstance(this);
		if (isFinishing() || !sp.getAutoLogin() || sp.getIsClickedCancel()) {
			return;
		}
		EditText etName = (EditText) findViewById(R.id.et_username);
		EditText etPwd = (EditText) findViewById(R.id.et_pwd_login);
		if (etName != null && etPwd != null && etName.getText().length() > 0
				&& etPwd.getText().length() > 0) {
			findViewById(R.id.bt_login).performClick();
		}
	}

	/** Asks for the password protect number until it is right; cancel leaves the app. */
	private void showPassProtect() {
		View view = getInflater().inflate(R.layout.passprotect, null);
		((TextView) view.findViewById(R.id.tv_title_passprotect)).setText(R.string.enter_pass);
		final EditText etPass = (EditText) view.findViewById(R.id.et_pass_protect_alert);
		Button btOk = (Button) view.findViewById(R.id.pass_protect_ok_alert2);
		Button btCancel = (Button) view.findViewById(R.id.pass_protect_cancel_alert2);
		passDialog = new Dialog(this, R.style.CustomDialogTheme);
		passDialog.setContentView(view);
		passDialog.setCancelable(false);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = SpUtil.getInstance(LoginActivity.this).getPasswordProtectNumber();
				if (etPass.getText().toString().equals(number)) {
					passDialog.dismiss();
					autoLogin();
				} else {
					etPass.setText("");
					toast(R.string.PASS_ERROR);
				}
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passDialog.dismiss();
				finish();
			}
		});
		passDialog.show();
	}
}
