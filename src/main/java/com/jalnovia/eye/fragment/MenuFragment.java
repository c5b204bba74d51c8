/*
 * Builds the side menu list. Signed-in users get eight entries, and local (guest) login gets seven
 * entries without alarm management; both lists contain one blank separator entry. On API 16 and
 * below the last label reads as exit rather than logout. An asynchronous version check sets or
 * clears a marker icon on the settings row through the icon arrays handed to MenuAdapter. Item
 * clicks skip the separator and pass MainActivity an index that counts as if the separator were
 * absent.
 */
package com.jalnovia.eye.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.adapter.MenuAdapter;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.utils.VersionUpdate;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	private MainActivity activity;
	private ListView lv;
	private View mView;
	private MenuAdapter adapter;
	/**
	 * Index of the blank "" entry with icon 0: 4 in the full list and 3 in the guest list. It is
	 * static, so every instance shares the last value set.
	 */
	private static int specialPosition;

	private String[] name;
	private String[] nameFreeLog;
	private int icon[] = { R.drawable.main_btn_liveview,
			R.drawable.main_btn_playback, R.drawable.main_btn_device,
			R.drawable.main_btn_alarm, 0, R.drawable.main_btn_file,
			R.drawable.main_btn_setting, R.drawable.mian_btn_logout };
	private int iconFreeLog[] = { R.drawable.main_btn_liveview,
			R.drawable.main_btn_playback, R.drawable.main_btn_device,
			0, R.drawable.main_btn_file,
			R.drawable.main_btn_setting, R.drawable.mian_btn_logout };

	/**
	 * Per-row marker icons, sized to match the two lists. Only the second-to-last slot (local
	 * settings) is ever written, in checkSettingIcon.
	 */
	private int[] iconVersionNew = new int[8];
	private int[] iconFreeLogVersionNew = new int[7];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.menu_fragment, null);

		// The isLocalLogin flag that LoginFragment sets picks the separator index. It must match
		// the position of "" in whichever name array initView uses.
		specialPosition = SpUtil.getInstance(getActivity()).isLocalLogin() ? 3
				: 4;

		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			name = new String[] { getString(R.string.real_preview_menu),
					getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu),
					getString(R.string.alarmmanager_menu), "",
					getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu),
					getString(R.string.sideber_exit) };
		} else {
			name = new String[] { getString(R.string.real_preview_menu),
					getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu),
					getString(R.string.alarmmanager_menu), "",
					getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu),
					getString(R.string.userlogout_menu) };
		}
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			nameFreeLog = new String[] { getString(R.string.real_preview_menu),
					getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu),
					"", getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu),
					getString(R.string.sideber_exit) };
		} else {
			nameFreeLog = new String[] { getString(R.string.real_preview_menu),
					getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu),
					"", getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu),
					getString(R.string.userlogout_menu) };
		}

		judgeIsUpdateVersion(getActivity());

		initView();
		initMenu();
		return mView;
	}

	private void judgeIsUpdateVersion(final Context context) {
		// get current version
		final int currentVersionCode = Utils.getAppVersionCode(context);
		VersionUpdate.getInstance().resolveJsonFileIsSuccess(
				new LoadListenerImpl() {
					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						// An update is flagged only when the server's version code is higher and
						// the apk file name starts with the app name. On success and on failure
						// alike, checkSettingIcon refreshes the marker from the stored flag.
						if (VersionUpdate.mVersionCode > currentVersionCode
								&& VersionUpdate.mApkFileName
								.startsWith(context.getResources()
										.getString(R.string.app_name))) {
							SpUtil.getInstance(context).setApkName(
									VersionUpdate.mApkFileName);
							SpUtil.getInstance(context)
									.setIsNeedVersionUpdate(true);
							checkSettingIcon();
						} else {
							SpUtil.getInstance(context)
									.setIsNeedVersionUpdate(false);
							checkSettingIcon();
						}
					}

					@Override
					public void onFail() {
						super.onFail();
						checkSettingIcon();
					}

				}, context);
	}

	private void checkSettingIcon() {
		// The menu's own view keeps its context when the answer comes after the fragment is detached.
		if (!SpUtil.getInstance(mView.getContext()).getIsNeedVersionUpdate()) {
			// Index length - 2 is the settings row in both lists: 6 of 8 and 5 of 7. A value of 0
			// means no marker is drawn there.
			iconVersionNew[iconVersionNew.length - 2] = 0;
			iconFreeLogVersionNew[iconFreeLogVersionNew.length - 2] = 0;
		} else {
			iconVersionNew[iconVersionNew.length - 2] = R.drawable.icon_arrowlistright_new;
			iconFreeLogVersionNew[iconFreeLogVersionNew.length - 2] = R.drawable.icon_arrowlistright_new;
		}
		adapter.notifyDataSetChanged();
	}

	private void initMenu() {
		lv.setAdapter(adapter);
	}

	private void initView() {
		if (!SpUtil.getInstance(getActivity()).isLocalLogin()) {
			lv = (ListView) mView.findViewById(R.id.menu_list);
			adapter = new MenuAdapter(getActivity(), name, icon,
					iconVersionNew, specialPosition);
			lv.setOnItemClickListener(this);
		} else {
			lv = (ListView) mView.findViewById(R.id.menu_list);
			adapter = new MenuAdapter(getActivity(), nameFreeLog, iconFreeLog,
					iconFreeLogVersionNew, specialPosition);
			lv.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// The host activity is looked up lazily on the first click and then reused.
		if (activity == null) {
			activity = (MainActivity) getActivity();
		}
		// the item at specialPosition is a blank separator and is not clickable
		if (position < specialPosition || position > specialPosition) {
			Constants.rightMenuLastSelectedPosition = position;
			if (position > specialPosition) {
				activity.switchContent(position - 1);
			} else {
				activity.switchContent(position);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Exposes the adapter so other code can refresh the menu rows.
	 */
	public MenuAdapter getAdapter() {
		return adapter;
	}
}
