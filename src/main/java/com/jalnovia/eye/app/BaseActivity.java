package com.jalnovia.eye.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.listener.LoadListener;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.UserHelper;

/**
 * Base of the app's activities: the title bar (layout app_title), toasts, small view helpers,
 * exit and logout.
 */
public class BaseActivity extends FragmentActivity {
	protected static SpUtil sp;
	protected ImageView ivMenu, ivBack, ivSave, ivRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Constants.sWidth = dm.widthPixels;
		Constants.sHeight = dm.heightPixels;
	}

	/**
	 * Sets the title and shows the title icons of the mode: 1 back (closes the screen), 7 back and
	 * right, 8 back and save; other modes none. Callers set the other listeners.
	 */
	public void initAppTitle(String title, int type) {
		initAppTitle(title);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		ivSave = (ImageView) findViewById(R.id.iv_save);
		ivMenu = (ImageView) findViewById(R.id.iv_menu);
		setVisible(ivMenu, false);
		setVisible(ivBack, type == 1 || type == 7 || type == 8);
		setVisible(ivRight, type == 7);
		setVisible(ivSave, type == 8);
		if (type == 1 && ivBack != null) {
			ivBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Sets the text of the title bar on screen. Hidden fragments keep their own title bars in the
	 * hierarchy, so the shown one is looked for.
	 */
	public void initAppTitle(String title) {
		TextView tv = findShownTitle(getWindow().getDecorView());
		if (tv == null) {
			tv = (TextView) findViewById(R.id.tv_app_title_text);
		}
		if (tv != null) {
			tv.setText(title);
		}
	}

	private TextView findShownTitle(View v) {
		if (v.getId() == R.id.tv_app_title_text && v.isShown()) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView tv = findShownTitle(g.getChildAt(i));
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	private static void setVisible(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public boolean isEmpty(EditText et) {
		return et.getText().toString().length() == 0;
	}

	public String getText(TextView tv) {
		return tv.getText().toString();
	}

	public void setText(TextView tv, String text) {
		tv.setText(text);
	}

	public LayoutInflater getInflater() {
		return LayoutInflater.from(this);
	}

	public String format(String format, Object... args) {
		return String.format(format, args);
	}

	/** Asks to confirm (isExit); OK tells the listener and closes the screen. */
	public void exit(final LoadListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.isExit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onSuccess(null);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Logs the shared platform client out off the UI thread, then tells the listener on it. */
	public void logout(final LoadListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				UserHelper.getInstance().logout();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(null);
					}
				});
			}
		});
	}
}
