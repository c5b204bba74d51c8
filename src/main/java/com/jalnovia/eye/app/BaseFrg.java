package com.jalnovia.eye.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.service.GetPushAlarmService;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.UserHelper;
import com.jalnovia.eye.utils.Utils;

/**
 * Base of the app's fragments: the title bar (layout app_title), toasts, small helpers and the
 * platform login.
 */
public class BaseFrg extends Fragment {
	protected ImageView ivMenu;
	protected ImageView ivDevice;
	protected ImageView ivAddDev;
	protected ImageView ivFileEdit;
	protected ImageView ivFileEditCancel;

	/** Title icons shown by each mode of initAppTitle. */
	private static final int[] TITLE_ICONS = { R.id.iv_back, R.id.iv_menu, R.id.iv_setting, R.id.iv_save,
			R.id.iv_right, R.id.iv_device, R.id.iv_file_edit, R.id.iv_file_eidt_cancel, R.id.iv_add_dev,
			R.id.bt_to_regist };

	/**
	 * Binds the title icons in root, sets the title and shows the icons of the mode: 1 menu; 2 none;
	 * 3 menu and device; 5 menu and add-device; 6 menu and file-edit; 7 file-edit-cancel;
	 * 8 settings and register; other modes none. Callers set the listeners.
	 */
	public void initAppTitle(View root, String title, int type) {
		ivMenu = (ImageView) root.findViewById(R.id.iv_menu);
		ivDevice = (ImageView) root.findViewById(R.id.iv_device);
		ivAddDev = (ImageView) root.findViewById(R.id.iv_add_dev);
		ivFileEdit = (ImageView) root.findViewById(R.id.iv_file_edit);
		ivFileEditCancel = (ImageView) root.findViewById(R.id.iv_file_eidt_cancel);
		TextView tvTitle = (TextView) root.findViewById(R.id.tv_app_title_text);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
		int[] shown;
		switch (type) {
		case 1:
			shown = new int[] { R.id.iv_menu };
			break;
		case 3:
			shown = new int[] { R.id.iv_menu, R.id.iv_device };
			break;
		case 5:
			shown = new int[] { R.id.iv_menu, R.id.iv_add_dev };
			break;
		case 6:
			shown = new int[] { R.id.iv_menu, R.id.iv_file_edit };
			break;
		case 7:
			shown = new int[] { R.id.iv_file_eidt_cancel };
			break;
		case 8:
			shown = new int[] { R.id.iv_setting, R.id.bt_to_regist };
			break;
		default:
			shown = new int[0];
			break;
		}
		for (int id : TITLE_ICONS) {
			View v = root.findViewById(id);
			if (v != null) {
				boolean visible = false;
				for (int s : shown) {
					visible |= s == id;
				}
				v.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void toast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	public boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	public LayoutInflater getInflater() {
		return LayoutInflater.from(getActivity());
	}

	public String format(String format, Object... args) {
		return String.format(format, args);
	}

	/** Touches on the fragment's background close the soft keyboard. */
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return true;
	}

	/**
	 * Logs the user in off the UI thread (local or cloud, as SpUtil.isLocalLogin() says). On success
	 * the user is stored and the main screen replaces this one; on failure the reason is toasted.
	 */
	public void login(final User user) {
		final Activity activity = getActivity();
		final Context context = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final boolean ok = UserHelper.getInstance().login(user, context);
				final String error = ok ? null : Utils.getClient().GetLastError();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							onLogin(activity, user);
						} else {
							String text = activity.getString(R.string.loginfail);
							Toast.makeText(activity, TextUtils.isEmpty(error) ? text : text + ": " + error,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	private static void onLogin(Activity activity, User user) {
		SpUtil sp = SpUtil.getInstance(activity);
		boolean local = sp.isLocalLogin();
		sp.setUserName(user.getUsername());
		if (!local) {
			// The guest login keeps the last account's name and password for the login fields.
			sp.setLocalUserName(user.getUsername());
			if (sp.getRemenberPass()) {
				sp.setPassword(user.getPwd());
			}
		}
		sp.setIsLogin(true);
		// A login by hand: the next start may log in automatically again.
		sp.setIsClickedCancel(false);
		if (!local) {
			// Alarm push service of the cloud account.
			activity.startService(new Intent(activity, GetPushAlarmService.class));
		}
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}
}
