/*
 * Hosts the app's main screen: a sliding menu (a MenuFragment) beside one content area whose
 * module fragments are created on first use and then kept, hidden and shown again by
 * switchFragment. Menu picks arrive through switchContent, which maps a position to a module or,
 * one past the last module, to exit or logout. Shared state lives in Constants flags: the current
 * slot, whether preview or playback is showing, and the user's choice in the mobile-network
 * warning. A connectivity receiver reads those flags to decide when to warn, and releaseRes resets
 * them and unregisters the receiver.
 */
package com.jalnovia.eye.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.fragment.AlarmFragment;
import com.jalnovia.eye.fragment.BaseWindowFragment;
import com.jalnovia.eye.fragment.ConfigFragment;
import com.jalnovia.eye.fragment.DeviceManagementFragment;
import com.jalnovia.eye.fragment.FileManagerFragment;
import com.jalnovia.eye.fragment.MenuFragment;
import com.jalnovia.eye.fragment.PlaybackFragment;
import com.jalnovia.eye.fragment.PreviewFragment;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.service.GetPushAlarmService;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.simplemenu.XMenu;

import java.io.File;

public class MainActivity extends BaseActivity {

	private BaseFrg previewFrg;
	private BaseFrg playbackFrg;
	private BaseFrg devManagementFrg;
	private BaseFrg alarmFrg;
	private BaseFrg fileManagerFrg;
	private BaseFrg configFrg;
	/**
	 * One slot per menu module, filled lazily by switchFragment; its length (6, or 5 for local
	 * login) also marks where the exit entry begins.
	 */
	private BaseFrg[] contentArr;

	private FragmentManager mFragmentManager = null;
	/**
	 * Slot index last shown; switchContent compares it with a new pick to decide between toggling
	 * the menu and switching.
	 */
	private int lastPos;
	private XMenu mSlidingMenu;
	/**
	 * The fragment currently shown; onKeyDown and logout test its type.
	 */
	private Fragment mContent;
	private MenuFragment menuFragment;
	private OnContentShowCompletedListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.i("savedInstanceState="+savedInstanceState);
		mSlidingMenu = new XMenu(this);
		setContentView(mSlidingMenu);
		initContents();
		configMenu();
		configContent();
		registerReveiver();
	}

	/**
	 * The action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
	 * compares against.
	 */
	private void registerReveiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Mobile data without Wi-Fi warns only while preview or playback is showing and
				// the user has not already chosen to continue; regaining Wi-Fi clears that choice,
				// so the next drop to mobile warns again.
				if (Utils.isNetworkAvailable(context)
						&& Utils.isMobileAvailable(context)
						&& !Utils.isWifiAvailable(context)) {
					if (!Constants.isClickedContinue&&Constants.isInPreviewOrPlaybackModule) {
						showNetworkChangeDialog(context);
					}

				} else if (Utils.isNetworkAvailable(context)
						&& Utils.isWifiAvailable(context)) {
					Constants.isClickedContinue = false;
				}
			}
		}
	};

	private void initContents() {
		// The module fields are still null here, so every slot starts empty. Local login leaves
		// out the alarm module, shifting file manager to 3 and config to 4.
		if (!SpUtil.getInstance(this).isLocalLogin()) {
			contentArr = new BaseFrg[] {previewFrg, playbackFrg,
					devManagementFrg, alarmFrg, fileManagerFrg, configFrg };
		} else {
			contentArr = new BaseFrg[] {previewFrg, playbackFrg,
					devManagementFrg, fileManagerFrg, configFrg};
		}
	}

	private void configContent() {
		// Records slot 0 as the selected menu entry before the preview module is put in the
		// content area.
		Constants.rightMenuLastSelectedPosition = 0;
		mFragmentManager = getSupportFragmentManager();
		switchFragment(0,
				new PreviewFragment());
		mContent = contentArr[0];
		mSlidingMenu.setContent(R.layout.activity_main);
	}

	private void configMenu() {
		menuFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();
		mSlidingMenu.setMenu(R.layout.menu_container);
		// Sizing uses the shorter screen side so the width is the same in both orientations; for
		// example a 1080 by 1920 screen gives 1080 * 3 / 4 = 810.
		int width = Math.min(Constants.sWidth, Constants.sHeight);
		mSlidingMenu.setMenuWidth(width * 3 / 4);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.i("mainresume");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.i("mainonnewintent");
		setIntent(intent);
		// Opens slot 3 whatever the module list is, adding an AlarmFragment only if that slot is
		// still empty, then points the menu selection at 3 and refreshes the menu list.
		switchFragment(3,
				new AlarmFragment());
		mContent = contentArr[3];
		Constants.rightMenuLastSelectedPosition = 3;
		menuFragment.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.i("onSaveInstanceState");
		// Stores the menu fragment in the saved state under the key "mMenu".
		getSupportFragmentManager().putFragment(outState, "mMenu", menuFragment);
	};

	/**
	 * @param index
	 *            0 previewFrg 1 playbackFrg 2 devManagementFrg 3 alarmFrg 4
	 *            fileManagerFrg 5 configFrg
	 * **/
	private void switchFragment(int index, BaseFrg baseFrg) {
		// Slots 0 and 1 are preview and playback in both module lists, so the index alone sets the
		// flag the connectivity receiver checks.
		if(0 == index || 1 == index){
			Constants.isInPreviewOrPlaybackModule = true;
		}else{
			Constants.isInPreviewOrPlaybackModule = false;
		}
		if(!(baseFrg instanceof PlaybackFragment)){
			PlaybackFragment.mIsPictureMode = false;
		}
		Log.i("switchFragment", "switchFragment");
		FragmentTransaction fts = mFragmentManager.beginTransaction();
		// Every existing slot is hidden first, so after the add or show only the chosen one is
		// visible.
		hideFragments(fts);
		// working with fragment,when fragment==null, add it into frameLayout;
		// when the fragment!=null, show it
		if (contentArr[index] == null) {
			// baseFrg is used only when the slot is empty; otherwise the kept instance is shown
			// and the new object is dropped.
			contentArr[index] = baseFrg;
			fts.add(R.id.content_frame, contentArr[index]);
		} else {
			fts.show(contentArr[index]);
		}
		fts.commit();
		lastPos = index;
	}

	public void switchContent(int position) {
		// Positions up to length - 1 are modules; anything from length up is the exit entry, for
		// example 6 with six modules or 5 with local login.
		if (position < contentArr.length) {
			// choose the same fragment in menu, toggle menu automatically
			if (lastPos == position) {
				toggle();
			} else {
				// The two switches differ from case 3 on because local login has no alarm slot.
				if (!SpUtil.getInstance(this).isLocalLogin()) {
					switch (position) {
					case 0:
						switchFragment(position, new PreviewFragment());
						break;
					case 1:
						switchFragment(position, new PlaybackFragment());
						break;
					case 2:
						switchFragment(position, new DeviceManagementFragment());
						break;
					case 3:
						switchFragment(position, new AlarmFragment());
						break;
					case 4:
						switchFragment(position, new FileManagerFragment());
						break;	
					case 5:
						switchFragment(position, new ConfigFragment());
						break;
					}
				} else {
					switch (position) {
					case 0:
						switchFragment(position, new PreviewFragment());
						break;
					case 1:
						switchFragment(position, new PlaybackFragment());
						break;
					case 2:
						switchFragment(position, new DeviceManagementFragment());
						break;
					case 3:
						switchFragment(position, new FileManagerFragment());
						break;
					case 4:
						switchFragment(position, new ConfigFragment());
						break;
					}
				}
				mContent = contentArr[position];
				mSlidingMenu.showContent();
			}

		}

		else {
			// On Jelly Bean and older the app only calls exit; on newer versions it logs out and
			// returns to the login screen.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				exit(new LoadListenerImpl(this,null) {
				});
			} else {
				Constants.isInPreviewOrPlaybackModule = false;
				// The shown window fragment gets onPause called directly before logout starts.
				if (mContent instanceof BaseWindowFragment) {
					mContent.onPause();
				}
				logout( new LoadListenerImpl(this) {

								@Override
								public void onSuccess(Object result) {
									// After a successful logout the stored login flags are
									// cleared, the push alarm service is stopped, notification id
									// 1 is cancelled and LoginActivity is started. Only then does
									// this activity finish, wait 500 ms, release its resources and
									// kill the process.
									MainActivity.sp = SpUtil.getInstance(MainActivity.this.getApplicationContext());
									MainActivity.sp.setIsLogin(false);
									MainActivity.sp.setIsClickedCancel(true);
									MainActivity.sp.setLocalLogin(false);
									Constants.isPcNeedStop = false;
									Intent i = new Intent(MainActivity.this,
											GetPushAlarmService.class);
									MainActivity.this.stopService(i);
									NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(NOTIFICATION_SERVICE);
									manager.cancel(1);
									Intent intent = new Intent(
											MainActivity.this,
											LoginActivity.class);
									MainActivity.this.startActivity(intent);
									MainActivity.this.finish();
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									MainActivity.this.releaseRes();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}
						);
			}
		}
	}

	/* hide fragments for reuse */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		for (int i = 0; i < contentArr.length; i++) {
			if (contentArr[i] != null) {
				fragmentTransaction.hide(contentArr[i]);
			}
		}
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	/**
	 * Puts the given fragment into slot 0, in place of the one there, and shows it. Anything other
	 * than a PreviewFragment throws a RuntimeException.
	 */
	public void switchPreviewFragment(BaseFrg frg) {
		if (!(frg instanceof PreviewFragment)) {
			throw new RuntimeException("this fragment is not PreviewFragment!");
		}
		Constants.rightMenuLastSelectedPosition = 0;
		Constants.isInPreviewOrPlaybackModule = true;
		FragmentTransaction fts = mFragmentManager.beginTransaction();
		hideFragments(fts);
		// The old preview instance is removed rather than hidden, so slot 0 always holds exactly
		// the fragment passed in.
		if (contentArr[0] != null) {
			fts.remove(contentArr[0]);
		}
		contentArr[0] = frg;
		mContent = contentArr[0];
		fts.add(R.id.content_frame, mContent).show(mContent).commit();
		menuFragment.getAdapter().notifyDataSetChanged();
		lastPos = 0;
	}

	private void releaseRes() {
		Constants.isPcNeedStop = false;
		Constants.isFromHelpFrag = false;
		// The receiver registered in onCreate is unregistered here, so this runs from both the
		// logout callback and onDestroy.
		unregisterReceiver(mReceiver);
		Constants.isCliekedCancel = false;
		Constants.isClickedContinue = false;
		Constants.isInPreviewOrPlaybackModule = false;
		if (Constants.downloadDir != null) {
			File file = new File(Constants.downloadDir);
			File[] files = file.listFiles();
			// listFiles() returns null when the directory does not exist
			if (files != null) {
				// Only entries directly inside the download folder are deleted; File.delete does
				// not remove a folder that still has contents.
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.i("come to onDestroy!");
		releaseRes();
		// Kills the process after cleanup, so static Constants state does not outlive the
		// activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public BaseFrg getFrg(int position) {
		// Returns null for a position outside the slots and also for a slot not opened yet.
		if (position < 0 || position >= contentArr.length) {
			return null;
		} else {
			return contentArr[position];
		}
	}

	/**
	 * Notifies the single listener set by setOnContentShowCompletedListener, if any; setting
	 * another replaces it.
	 */
	public void onClosed() {
		if (listener != null) {
			listener.onShowCompleted();
		}
	}

	public boolean isMenuShowing() {
		return mSlidingMenu.isMenuShowing();
	}
	
	/**
	 * Static and non-null while a warning dialog is open, so repeated connectivity broadcasts do
	 * not stack dialogs; every button and cancel path sets it back to null.
	 */
	private static AlertDialog.Builder builder = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ivMenu = (ImageView) findViewById(R.id.iv_menu);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivSave = (ImageView) findViewById(R.id.iv_save);
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In the config module, Back first pops its child back stack; when one entry is left,
			// the title is reset to the settings title before popping.
			if (mContent instanceof ConfigFragment) {
				int count = mContent.getChildFragmentManager()
						.getBackStackEntryCount();
				if (count > 0) {
					if (count == 1) {
						initAppTitle(getString(R.string.localesetting_menu));
							mContent.getChildFragmentManager()
									.popBackStack();
					}
					mContent.getChildFragmentManager().popBackStack();
					return true;
				}
			}
			// Otherwise Back closes an open menu, or else asks to exit; any other key goes to the
			// superclass.
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.toggle();
			} else {
				exit(new LoadListenerImpl(this,null) {
				});
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void setOnContentShowCompletedListener(
			OnContentShowCompletedListener listener) {
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	public static void showNetworkChangeDialog(Context context) {
		if (builder == null) {
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.network_to_mobile_warning);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							builder = null;

						}
					});
			// The negative button carries the ok label and records that the user chose to continue
			// on mobile data, both in general and for preview.
			builder.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
							Constants.isClickedContinue = true;
							Constants.isClickedContinueInPreview = true;
						}
					});
			// The positive button carries the cancel label and sets only the cancel flag.
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					builder = null;
					Constants.isCliekedCancel = true;
				}
			});
			builder.create().show();
		}
	}


	public static interface OnContentShowCompletedListener {
		void onShowCompleted();
	}
}
