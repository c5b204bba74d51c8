/*
 * Registration screen: it validates four text fields, sends a User to the UserHelper singleton,
 * and on success replaces itself with a LoginFragment prefilled with the new credentials, which it
 * also stores through SpUtil. The second button skips registration by turning on local login and
 * logging in as a fixed placeholder user carrying the device IMSI and config path. initData must
 * run before either button is used, since both flows read imsi or configPath.
 */
package com.jalnovia.eye.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.UserHelper;
import com.jalnovia.eye.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 用户注册 */
public class RegisterFragment extends BaseFrg implements View.OnTouchListener {
	private View mview;
	private EditText etName;
	private EditText etPwd;
	private EditText etEmail;
	private EditText etConfirmPass;
	private Button btFreeLog;
	private Button btRegister;
	private UserHelper userService = UserHelper.getInstance();
	private String username;
	private String pwd;
	private String confirmPass;
	private String email;
	private String configPath;
	private String imsi;
	/**
	 * Static and only ever set to true here, in onDestroyView.
	 */
	public static boolean isFromLogintoRegister = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mview = inflater.inflate(R.layout.fragment_register, container, false);
		mview.setOnTouchListener(this);
		// initView has to precede setListener, which attaches to the buttons it finds.
		initAppTitle(mview, getString(R.string.regist), 9);
		initView();
		initData();
		setListener();
		return mview;
	}

	// 初始化sim卡id和路径
	private void initData() {
		// 获取sim卡id
		imsi = Utils.GetIMSI(getActivity());
		// 获取配置文件路径
		configPath = Utils.getConfigPath(getActivity());
	}

	// 初始化控件
	private void initView() {
		etName = (EditText) mview.findViewById(R.id.et_username_register);
		etPwd = (EditText) mview.findViewById(R.id.et_pwd_register);
		etConfirmPass = (EditText) mview
				.findViewById(R.id.et_pwd_confirm_register);
		etEmail = (EditText) mview.findViewById(R.id.et_email_register);
		btRegister = (Button) mview.findViewById(R.id.bt_regist_in_regist);
		btFreeLog = (Button) mview.findViewById(R.id.bt_free_log_register);
	}

	private void setListener() {
		btFreeLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				freeLog();
			}
		});
		btRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	/**
	 * 匿名登录
	 */
	private void freeLog() {
		//设置本地登陆
		SpUtil sputil = SpUtil.getInstance(getActivity());
		// Local login is switched on before the placeholder user is handed to login.
		sputil.setLocalLogin(true);
		// 登录
		User u = new User();
		// Username and password are the same fixed literal.
		u.setUsername("nologinuser");
		u.setPwd("nologinuser");
		u.setImsi(imsi);
		u.setConfigPath(configPath);
		login(u);
	}

	/**
	 * 注册
	 */
	private void regist() {
		username = etName.getText().toString();
		pwd = etPwd.getText().toString();
		confirmPass = etConfirmPass.getText().toString();
		email = etEmail.getText().toString();
		// Checks run in order and the first failure shows its toast and stops: a five-character
		// password reports its length before the confirmation is even read, and a mismatch is
		// reported only once the email is non-empty.
		if (isEmpty(username)) {
			toast(getString(R.string.input_username));
		} else if (isEmpty(pwd)) {
			toast(getString(R.string.input_pwd));
		} else if (pwd.length() < 6) {
			toast(getString(R.string.pwd_length));
		} else if (isEmpty(confirmPass)) {
			toast(getString(R.string.input_confirm_pass));
		} else if (isEmpty(email)) {
			toast(getString(R.string.input_email));
		} else if (!pwd.equals(confirmPass)) {
			toast(getString(R.string.different_password));
		} else {
			// 邮箱验证
			Pattern pattern = Pattern
					.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
			Matcher matcher = pattern.matcher(email);
			if (!matcher.matches()) {
				toast(getString(R.string.email_error));
			} else {

				// 注册
				User user = new User();
				user.setImsi(imsi);
				user.setUsername(username);
				user.setPwd(pwd);
				user.setEmail(email);

				try {
					userService.userRegist(user,
							new LoadListenerImpl(getActivity()) {
								@Override
								public void onSuccess(Object result) {
									super.onSuccess(result);
									// 显示账户
									LoginFragment loginFragment = new LoginFragment();
									Bundle bundle = new Bundle();
									// LoginFragment receives the keys "username",
									// "isFromeRegister" and "password" spelled exactly as here.
									bundle.putString("username", username);
									// 标记从注册界面回来的
									bundle.putBoolean("isFromeRegister", true);
									bundle.putString("password", pwd);
									loginFragment.setArguments(bundle);
									getActivity().getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.relativlayout_login,
													loginFragment).commit();

									// 保存用户名到SharePreferences
									SpUtil spuit = SpUtil
											.getInstance(getActivity());
									// Username and password are saved only after the login screen
									// has been swapped in.
									spuit.setLocalUserName(username);
									// 保存用户名密码到SharePreferences
									spuit.setPassword(pwd);
									toast(new StringBuilder(
											getString(R.string.keep_your_account))
											.append("\n")
											.append(getString(R.string.username))
											.append(username)
											.append(" ")
											.append(getString(R.string.pwd_register))
											.append(pwd).toString());
								}

								@Override
								public void onFail(Object info) {
									super.onFail();
									// The failure info is cast to String and shown as the toast
									// text.
									String result = (String) info;
									toast(result);
								}
							}, getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					toast(getString(R.string.REGIST_FAIL));
				}
				// Runs as soon as userRegist returns or throws, not inside the success or failure
				// callbacks.
				AndroidApplication.getInstance().getPc().RealseClient();
			}
		}

	}

	@Override
	public void onDestroyView() {
		// The flag is set before the superclass tears the view down.
		isFromLogintoRegister = true;
		super.onDestroyView();
	}
}
