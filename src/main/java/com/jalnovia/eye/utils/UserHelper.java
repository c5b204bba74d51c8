package com.jalnovia.eye.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.Player.Core.PlayerClient;
import com.jalnovia.eye.R;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.handler.LoadHandler;
import com.jalnovia.eye.listener.LoadListener;
import com.jalnovia.eye.task.ThreadPool;

/**
 * Platform account work: log in (and again, with the stored user, when the session is gone),
 * log out, register.
 */
public class UserHelper {
	private static final UserHelper instance = new UserHelper();
	/** The user of the last successful login of this process. */
	private User user;

	private UserHelper() {
	}

	public static UserHelper getInstance() {
		return instance;
	}

	/**
	 * Logs the user in on the shared client against Constants.server/port, local or cloud as
	 * SpUtil.isLocalLogin() says. Blocking: call it off the UI thread.
	 */
	public boolean login(User u, Context context) {
		PlayerClient pc = AndroidApplication.getInstance().getPc();
		boolean ok = SdkApi.login(pc, Constants.server, Constants.port, u.getUsername(), u.getPwd(),
				u.getImsi(), u.getConfigPath(), SpUtil.getInstance(context).isLocalLogin());
		if (ok) {
			user = u;
		}
		return ok;
	}

	/**
	 * True when the shared client is logged in, or logs in again with the stored user (the last
	 * login of this process, else the logged-in user kept in the settings). Blocking.
	 */
	public boolean login(Context context) {
		PlayerClient pc = AndroidApplication.getInstance().getPc();
		if (pc.IsLogin()) {
			return true;
		}
		User u = user;
		if (u == null) {
			SpUtil sp = SpUtil.getInstance(context);
			if (!sp.getIsLogin() || TextUtils.isEmpty(sp.getUserName())) {
				return false;
			}
			u = new User();
			u.setUsername(sp.getUserName());
			u.setPwd(sp.getPassword());
			u.setImsi(Utils.GetIMSI(context));
			u.setConfigPath(Utils.getConfigPath(context));
		}
		return login(u, context);
	}

	/** Ends the session of the shared client and forgets the user. Blocking. */
	public void logout() {
		user = null;
		AndroidApplication.getInstance().getPc().RealseClient();
	}

	/**
	 * Registers the account off the UI thread, on a client of its own. The listener hears
	 * onSuccess, or onFail with the reason as a String, on the calling (UI) thread.
	 */
	public void userRegist(final User u, LoadListener listener, Context context) {
		final Handler handler = new LoadHandler(listener);
		final String failText = context.getString(R.string.REGIST_FAIL);
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				HandlerUtils.sendMsg(handler, 0);
				PlayerClient pc = new PlayerClient();
				int ret = SdkApi.registuser(pc, u.getImsi(), u.getUsername(), u.getPwd(), u.getEmail(), "", "");
				if (ret > 0) {
					HandlerUtils.sendMsg(handler, 1, u);
				} else {
					String error = pc.GetLastError();
					HandlerUtils.sendMsg(handler, -1, TextUtils.isEmpty(error) ? failText : failText + ": " + error);
				}
			}
		});
	}
}
