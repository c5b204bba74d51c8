package com.jalnovia.eye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import com.Player.Core.PlayerClient;
import com.jalnovia.eye.activity.LoginActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.app.SdkApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared test steps: waiting on the main looper, a platform account, and a login up to the main screen. */
public class AppTestSupport {

	/** Main screens started by earlier tests: paused before the next login, so their status loops end. */
	private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

	/** Runs the main looper until cond holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Registers an account on the platform stand-in the way the register screen does (SdkApi.registuser). */
	public static void register(String user, String pwd, String email) {
		int ret = SdkApi.registuser(new PlayerClient(), "test-imsi", user, pwd, email, user, "");
		if (ret <= 0) {
			throw new AssertionError("register " + user + " failed: " + ret);
		}
	}

	/** Cloud login through the launcher's login screen; returns the started MainActivity, set up and visible. */
	public static MainActivity loginToMain(String user, String pwd) {
		pauseEarlierMains();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(user);
		((EditText) login.findViewById(R.id.et_pwd_login)).setText(pwd);
		login.findViewById(R.id.bt_login).performClick();
		return toMain(login);
	}

	/** Guest login (bt_free_log) through the launcher's login screen; returns the started MainActivity. */
	public static MainActivity guestToMain() {
		pauseEarlierMains();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_free_log).performClick();
		return toMain(login);
	}

	private static MainActivity toMain(LoginActivity login) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class))
				.setup();
		mains.add(main);
		return main.get();
	}

	/** Waits for a started activity of the class and returns its intent. */
	public static Intent started(Class<?> cls) {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(cls.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The intent after a trip through a Parcel, as Android hands it to the started screen. */
	public static Intent parcel(Intent in) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent out = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return out;
	}

	/** Also mounts external storage, as on a device, so that the main screens' folders lie under it. */
	private static void pauseEarlierMains() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (ActivityController<MainActivity> main : mains) {
			if (!main.get().isFinishing()) {
				main.pause();
			}
		}
		mains.clear();
	}
}
