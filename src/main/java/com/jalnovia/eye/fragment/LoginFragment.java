/*
 * A login screen that fills the name and password fields, keeps the remember-password and
 * auto-login choices in SpUtil preferences, and hands a User to the inherited login(). The User is
 * built from the fields plus the device IMSI and config path. onCreateView first finds the views,
 * reads IMSI and config path, and attaches listeners; only then does it fill the fields, from the
 * arguments after a registration or otherwise from preferences. onDestroyView saves the typed
 * text, so returning from RegisterFragment restores it. The guest button logs in with fixed
 * credentials, and the settings icon edits the server address and port.
 */
package com.jalnovia.eye.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.FindPassWordActivity;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.UserHelper;
import com.jalnovia.eye.utils.Utils;

public class LoginFragment extends BaseFrg implements View.OnTouchListener {

	private Button btLogin, btFreeLog, btLossPass;
	private EditText etName, etPwd;
	private CheckBox cbRemenberPass, cbAutoLog;
	private String configPath;
	private View mview;
	private ImageView ivBack, ivSetting;
	private UserHelper userService = UserHelper.getInstance();
	private String username;
	private String imsi;
	private String version;
	private String pwd;
	private TextView tvVersion;
	private Dialog alertDialog;
	private LinearLayout ll_dialog2;
	private EditText etAddress, etPort;
	private String serverAddress;
	private String serverPort;
	private TextView tvAlertTitle;
	private Button btAlertOk, btAlertCancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mview = inflater.inflate(R.layout.fragment_login, container, false);
		mview.setOnTouchListener(this);

		initAppTitle(mview, getString(R.string.login), 8);
		initView();
		initData();
		// Listeners are attached before the checkboxes are set below, so those setChecked calls
		// also run the listeners and write the same values back to SpUtil. Unchecking an already
		// unchecked box fires nothing.
		setListener();
		Bundle bundle = getArguments();
		if (null != bundle) {
			// After a registration the arguments carry the new username and password, which
			// replace anything stored.
			boolean isFromeRegister = bundle.getBoolean("isFromeRegister");
			if (isFromeRegister) {
				etName.setText(bundle.getString("username"));
				etPwd.setText(bundle.getString("password"));
			}
		} else {
			String uname = SpUtil.getInstance(getActivity()).getUserName();
			String localUname = SpUtil.getInstance(getActivity())
					.getLocalUserName();
			// When the stored name is the guest name that freeLog uses, the separately kept local
			// name is shown instead.
			if (uname.equals("nologinuser"))
				etName.setText(localUname);
			else
				etName.setText(uname);
			if (SpUtil.getInstance(getActivity()).getRemenberPass()) {
				String upwd = SpUtil.getInstance(getActivity()).getPassword();
				cbRemenberPass.setChecked(true);
				// When coming back from RegisterFragment, the stored password is skipped because
				// the edit-view text saved in onDestroyView overwrites both fields just below.
				if (!RegisterFragment.isFromLogintoRegister) {
					etPwd.setText(upwd);
				}
				cbAutoLog.setChecked(SpUtil.getInstance(getActivity())
						.getAutoLogin());
			} else {
				cbRemenberPass.setChecked(false);
				cbAutoLog.setChecked(SpUtil.getInstance(getActivity())
						.getAutoLogin());
			}
			if (RegisterFragment.isFromLogintoRegister) {
				etPwd.setText(SpUtil.getInstance(getActivity())
						.getEditViewPassword());
				etName.setText(SpUtil.getInstance(getActivity())
						.getEditViewName());
			}

		}
		return mview;

	}

	@Override
	public void onDestroyView() {
		// Saves whatever is typed before the view goes away. onCreateView reads it back when
		// RegisterFragment.isFromLogintoRegister is set.
		SpUtil.getInstance(getActivity()).setEditViewPassword(
				etPwd.getText().toString());
		SpUtil.getInstance(getActivity()).setEditViewName(
				etName.getText().toString());
		super.onDestroyView();
	}

	private void initData() {
		imsi = Utils.GetIMSI(getActivity());
		configPath = Utils.getConfigPath(getActivity());
	}

	private void setListener() {

		cbRemenberPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The two boxes keep each other consistent. Unchecking remember unchecks
				// auto-login, whose listener then clears that preference, and checking auto-login
				// checks remember. Auto-login is therefore never left on while remember is off.
				if (isChecked) {
					SpUtil.getInstance(getActivity()).setRemenberPass(true);

				} else {
					SpUtil.getInstance(getActivity()).setRemenberPass(false);
					cbAutoLog.setChecked(false);
				}

			}
		});

		cbAutoLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SpUtil.getInstance(getActivity()).setAutoLogin(true);
					cbRemenberPass.setChecked(true);
				} else {
					SpUtil.getInstance(getActivity()).setAutoLogin(false);
				}

			}
		});

		btFreeLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				freeLog();

			}
		});

		btLossPass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindPassWordActivity.class);
				String name = etName.getText().toString();
				intent.putExtra("username", name);
				startActivity(intent);
			}
		});

		// The register button of the title opens RegisterFragment; Back returns here.
		mview.findViewById(R.id.bt_to_regist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.relativlayout_login, new RegisterFragment())
						.addToBackStack(null).commit();
			}
		});

		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A normal login clears the local-login flag, which MenuFragment reads to choose
				// between the full and the guest menu.
				SpUtil.getInstance(getActivity()).setLocalLogin(false);
				username = etName.getText().toString();
				pwd = etPwd.getText().toString();
				// The username is checked first, so an empty name gives one toast even when the
				// password is also empty.
				if (isEmpty(username)) {
					toast(getString(R.string.input_username));
				} else if (isEmpty(pwd)) {
					toast(getString(R.string.input_pwd));
				} else {
					User u = new User();
					u.setUsername(username);
					u.setPwd(pwd);
					u.setImsi(imsi);
					u.setConfigPath(configPath);
					login(u);
				}
			}

		});
		ivSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlertDialog();
			}

			/**
			 * set server address and port
			 */
			private void showAlertDialog() {
				LinearLayout dialogView = (LinearLayout) getInflater().inflate(
						R.layout.alertdialog2, null);
				tvAlertTitle = (TextView) dialogView
						.findViewById(R.id.tv_title_alert2);
				etAddress = (EditText) dialogView
						.findViewById(R.id.et_address_alert2);
				etPort = (EditText) dialogView.findViewById(R.id.et_port_alert2);
				String addressInput = SpUtil.getInstance(getActivity())
						.getServerAddress();
				// An empty stored address or port falls back to the default held in Constants.
				etAddress.setText(addressInput.length() == 0 ? Constants.server
						: addressInput);
				String portInput = SpUtil.getInstance(getActivity())
						.getServerPort();
				etPort.setText(portInput.length() == 0 ? String
						.valueOf(Constants.port) : portInput);
				btAlertOk = (Button) dialogView.findViewById(R.id.bt_ok_alert2);
				btAlertCancel = (Button) dialogView
						.findViewById(R.id.bt_cancel_alert2);

				btAlertCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();

					}
				});

				btAlertOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						serverAddress = etAddress.getText().toString();

						if (serverAddress.length() == 0) {
							toast(getString(R.string.empty_address));
						} else {
							// The address is applied and stored before the port is checked. A
							// rejected port keeps the dialog open, but the new address stays in
							// effect.
							Constants.server = serverAddress;
							SpUtil.getInstance(getActivity()).setServerAddress(
									serverAddress);
							serverPort = etPort.getText().toString();
							LogUtils.i("serverPort" + serverPort);
							if (serverPort.length() == 0) {
								toast(getString(R.string.empty_port));
							} else {
								// A port text that does not parse as an int is asked for again,
								// like an empty one.
								try {
									Constants.port = Integer.parseInt(serverPort);
								} catch (NumberFormatException e) {
									toast(getString(R.string.empty_port));
									return;
								}
								SpUtil.getInstance(getActivity()).setServerPort(
										serverPort);
								alertDialog.dismiss();
							}
						}

					}
				});

				alertDialog = new Dialog(getActivity(),
						R.style.CustomDialogTheme);

				alertDialog.setContentView(dialogView);
				Window window = alertDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				WindowManager windowManager = getActivity()
						.getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				int screenWidth = display.getWidth();
				int screenHeight = display.getHeight();
				lp.x = 0;
				// Integer math places and sizes the dialog from the screen. On a 1080×1920 screen,
				// y = -384 moves it up, width = 864 and height = 1920*28/100 = 537.
				lp.y = -screenHeight / 5;
				lp.width = screenWidth * 4 / 5;
				lp.height = screenHeight * 28 / 100;
				window.setAttributes(lp);
				alertDialog.show();

			}
		});

	}

	private void freeLog() {
		// Guest login sets the local-login flag and sends the fixed "nologinuser" name and
		// password through the same login() path.
		SpUtil.getInstance(getActivity()).setLocalLogin(true);
		User u = new User();
		username = "nologinuser";
		pwd = "nologinuser";
		u.setUsername(username);
		u.setPwd(pwd);
		u.setImsi(imsi);
		u.setConfigPath(configPath);
		login(u);
	}

	private void initView() {
		etName = (EditText) mview.findViewById(R.id.et_username);
		etPwd = (EditText) mview.findViewById(R.id.et_pwd_login);
		cbRemenberPass = (CheckBox) mview
				.findViewById(R.id.cb_login_remember_psw);
		cbAutoLog = (CheckBox) mview.findViewById(R.id.cb_login_auto_login);
		btFreeLog = (Button) mview.findViewById(R.id.bt_free_log);
		btLossPass = (Button) mview.findViewById(R.id.bt_loss_password);
		btLogin = (Button) mview.findViewById(R.id.bt_login);
		ivSetting = (ImageView) mview.findViewById(R.id.iv_setting);
		ivBack = (ImageView) mview.findViewById(R.id.iv_back);
		ivBack.setVisibility(View.GONE);
		// On API 16 and below the auto-login box is hidden and the preference is forced off.
		// Listeners are not attached yet, so this write is direct.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			cbAutoLog.setVisibility(View.INVISIBLE);
			SpUtil.getInstance(getActivity()).setAutoLogin(false);
		}
	}

}
