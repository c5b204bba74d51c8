/*
 * Runs the live-preview screen: a paged grid of play windows, each keyed by a global position that
 * maps to a Device in the static mDeviceList and a PlayerCore in pcList, which mPlayer holds. A
 * change in window count reaches onWndNumChanged and onStarted. These rebuild the adapter and call
 * preparePcList to create or clear cores for the shown page. They then queue handler message 564,
 * which keeps re-posting itself until onCompleted sets isCompleted and startPlay can issue the
 * play calls. A StateThread started in onResume polls core states every 500 ms and posts them to
 * the handler, whose case 0 redraws each window's overlay through handleAccordingState and
 * reconnects failed windows on a back-off schedule. Touch and gesture listeners change pages, swap
 * or delete windows and send PTZ commands to the selected core mPC, while onPause and stopAll stop
 * the cores on executorService and finish on the handler with message 291.
 */
package com.jalnovia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.DevicesListActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.adapter.PlayAdapter;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.app.StopRunnable;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.listener.WindowNumListener;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;
import com.jalnovia.eye.listener.onLayoutListener;
import com.jalnovia.eye.sqlite.DbService;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.utils.DeviceManager;
import com.jalnovia.eye.utils.FileUtils;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.CircleFlowIndicator;
import com.jalnovia.eye.widget.MyImageView;
import com.jalnovia.eye.widget.PTZView;
import com.jalnovia.eye.widget.VerticalMenuLayout;
import com.jalnovia.eye.widget.photoview.PhotoViewAttacher;
import com.jalnovia.eye.widget.playwindow.DragDropGrid;
import com.jalnovia.eye.widget.playwindow.OnItemClickListener;
import com.jalnovia.eye.widget.playwindow.OnPageChangedListener;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;
import com.jalnovia.eye.widget.playwindow.PlayCell;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as PlayWindow's listener in onCreateView and handed to PlayAdapter as this; its
 * overridden callbacks onWndNumChanged, onStarted, onCompleted and clearMore are where the grid
 * layout drives core setup.
 */
public class PreviewFragment extends BaseWindowFragment implements
		WindowNumListener, onLayoutListener, View.OnClickListener {

	/**
	 * Keys are global window positions across all pages. The field is static, so the chosen
	 * devices outlive a recreated fragment, and updateDeviceListAndpcList may replace the map
	 * object when it renumbers, so read it through this field rather than through a kept
	 * reference.
	 */
	public static ConcurrentHashMap<Integer, Device> mDeviceList = new ConcurrentHashMap<Integer, Device>();// key
	/**
	 * Set once the user has stopped every window; the handler's case 0 uses it with the continue
	 * flags to resume through playAll, showState labels ready windows as stopped while it is set,
	 * and onResume and onActivityResult clear the device list when it is set.
	 */
	public static boolean mAllStop = false;
	// 父容器
	private View mView;
	// 底部菜单对象
	private BottomMenuPanel bottomMenu;

	// 水平垂直菜单
	private VerticalMenuLayout mVerticalMenu;
	private View bottomMenuLayout;

	private RelativeLayout mFunctionLayout;
	private LinearLayout lWindow, lDirection;
	private ChoiceMode mChoiceMode;

	/**
	 * PTZ command bytes passed to SetPtz through ExcuteCloudCommand; MD_STOP is sent when a button
	 * is released or a PTZ drag ends.
	 */
	public final byte MD_STOP = 0x00;
	public final byte MD_UP = 0x09;

	public final byte MD_DOWN = 0x0a;

	public final byte MD_LEFT = 0x0b;

	public final byte MD_RIGHT = 0x0c;

	public final byte ACTION_ZOOMADD = 0x06;

	public final byte ACTION_ZOOMReduce = 0x05;

	public final byte ACTION_FOCUSADD = 0x07;

	public final byte ACTION_FOCUSReduce = 0x08;

	public final byte ACTION_Circle_Add = 0x0d;

	public final byte ACTION_Circle_Reduce = 0x0e;

	// 用于停止所有通道的Runnable Array
	private StopRunnable[] stopRunnables = new StopRunnable[32];
	/**
	 * One snapshot TimerTask per global position, scheduled by setChannelImage; tasks move with
	 * their window in swapTimeList and are cancelled in deleteWindow or when the position is
	 * replayed.
	 */
	private LinkedHashMap<Integer, TimerTask> taskList = new LinkedHashMap<Integer, TimerTask>();
	/**
	 * Created lazily by setChannelImage; stopAll cancels it and sets it to null because a
	 * cancelled java.util.Timer cannot schedule again, so the next play makes a fresh one.
	 */
	private Timer timer;
	/** The state thread that onResume started last; an older one ends at its next pass. */
	private StateThread stateThread;
	/**
	 * The child container where onCreateView adds BottomMenuPanel; initView also looks it up as
	 * bottomMenuLayout.
	 */
	private int contentId = R.id.menu_layout_container;
	/** 同时显示的最大窗口数量限制 */
	@SuppressWarnings("unused")
	private int limited = Integer.MAX_VALUE;

	/**
	 * isRestart is set by onCreateView and cleared by onActivityResult, so the onResume that
	 * follows a device choice skips its own window refresh (onActivityResult already ran
	 * setWindowNum) and only sets the flag back. isCloudCommondExcute marks that a PTZ drag sent a
	 * direction, so the finger lift sends MD_STOP.
	 */
	private boolean isRestart = false, isCloudCommondExcute = false;// 页面刚start时设置

	/**
	 * Matched in onActivityResult; the chooser answers with result code 200 for a multiple choice
	 * and 201 for a single one.
	 */
	private final int requestCode = 100; // 多个选择设备

	public PreviewFragment() {
		super();
	}

	/**
	 * Window count in force before the switch to one window; backToLastWindowState restores it and
	 * onWndNumChanged uses it as the page size when refreshing in single-window mode. It starts at
	 * -1.
	 */
	private int lastWindowNum = -1;// 上个窗口数
	/**
	 * Counts failure reports per position; dealPlayFail reconnects only at counts 0, 10, 40 and
	 * 120, which at the 500 ms polling rate is about 0, 5, 20 and 60 seconds of continued failure,
	 * and a playing report (state 2) deletes the entry.
	 */
	private SparseIntArray reTryList = new SparseIntArray();

	/**
	 * Positions the user stopped or deleted; while such a window reports state 1,
	 * handleAccordingState shows the stopping label instead of connecting. playAll and
	 * onActivityResult clear entries, and swapWindow moves them with their window.
	 */
	private SparseBooleanArray isNeedStopList = new SparseBooleanArray();// 是否是已重播的数量

	private GestureDetector gestureScanner;
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that builds the
	 * fragment. Message 0 carries a state report (arg1 state, arg2 position, fps and kbps in the
	 * data bundle), 1 the all-stopped flag, 291 the end of stopAll, 564 and 837 the wait-then-play
	 * sequence, and 1638 the cloud-mode reset.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by StateThread when, in PTZ or zoom mode, the selected core is missing or not
			// playing, and by onPause in zoom mode; it passes the current playMode to the menu
			// listener.
			case 1638:
				operationListener.operateCloudMode(playMode);
				break;

			case 0:

				Bundle bundle = msg.getData();
				// Reports are dropped while preparePcList or a drag is rearranging windows,
				// because positions and grid children are changing under them.
				if (!isChangeWindow) {
					int position = msg.arg2;
					handleAccordingState(getActivity(), msg.arg1, position);

					// Audio and the sound and mic buttons are re-synced for the selected window on
					// every report, not just on selection.
					int globalPos = getGlobalPos(mCurrentPos, false);
					openAudio(globalPos);

					correctSoundAndMicStatus();

					// A cancel flag set elsewhere stops everything once; mAllStop guards against a
					// second stopAll from the next report, and the flag is cleared.
					if (Constants.isCliekedCancel) {
						if (!mAllStop) {
							stopAll(true, false);
							mAllStop = true;
						}
						Constants.isCliekedCancel = false;
					}
					// Resumes only after all stop conditions hold and this report is a stop state
					// (4), so playAll runs after cores have stopped; clearing the preview flag and
					// mAllStop keeps later reports from running it again.
					if (Constants.isClickedContinue && Constants.isClickedContinueInPreview
							&& mAllStop && msg.arg1 == 4) {

						playAll();
						mAllStop = false;
						Constants.isClickedContinueInPreview = false;

					}

					// Only the selected window's frame rate and bit rate reach the speed label.
					if (position == globalPos) {
						int framerate = bundle.getInt("fps", 0);
						int bitrate = bundle.getInt("kbps", 0);
						setSpeed(framerate, bitrate);
					}
				}
				break;
			case 1:

				// StateThread's summary: true when every polled core reports state 0 or 4 and
				// devices exist; both the bottom and vertical menus get the same close-or-play
				// state.
				boolean isAllStop = (Boolean) msg.obj;
				if (isAllStop) {
					operationListener.operateCloseOrPlay(false);// 此时全部停止按钮可能被点击
					mVerticalOperationListener.operateCloseOrPlay(false);
				} else {

					operationListener.operateCloseOrPlay(true);// 此时全部停止按钮可能被点击
					mVerticalOperationListener.operateCloseOrPlay(true);
				}
				break;

			case 291:

				boolean canReplay = msg.getData().getBoolean("canReplay");
				boolean isStop = msg.getData().getBoolean("isStop");
				// Second half of stopAll, on the main thread after the worker has queued every
				// core to stop. With canReplay false the devices are dropped too. With isStop
				// false (a user stop rather than onPause) the grid is rebuilt from page 0 while
				// the fragment is still attached.
				mPlayer.clearAll();
				if (!canReplay) {
					mDeviceList.clear();
				}
				LogUtils.i("handler StopAllCompleted");
				if (!isStop && isAdded()) {
					mPlayWindow.setWindowNum(mPlayWindow.getWindowNum(), 0,
							true, false, -1);
				}
				break;

			// Re-posts itself with no delay until onCompleted sets isCompleted, then consumes the
			// flag and posts 837 once; onStarted removes queued copies so only one such loop runs.
			case 564:
				if (isCompleted) {
					handler.sendEmptyMessage(837);
					isCompleted = false;
				} else {
					handler.sendEmptyMessage(564);
				}

				break;
			// Reached only through the 564 loop, so startPlay runs after the grid has finished
			// laying out its cells.
			case 837:
				long startTiime = System.currentTimeMillis();
				startPlay();

				LogUtils.i("test spend startPlay="
						+ (System.currentTimeMillis() - startTiime));

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private int lastPosition = -1;
	private boolean isDoubleTaped = false;
	private boolean isChangeWindow = false;
	private boolean isCompleted = false;
	private boolean isPlay = false;

	/**
	 * Order matters: stale cores are cleared before updateDeviceListAndpcList may create cores for
	 * devices passed in the arguments, and mPlayWindow must exist before initView builds the
	 * adapter with it and before setListener wires the grid that initView finds.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.i("previewcreate");
		Constants.isInPreviewOrPlaybackModule = true;
		isRestart = true;
		mView = inflater.inflate(R.layout.fragment_preview, null);
		initAppTitle(mView, getString(R.string.real_preview_menu), 3);
		mPlayer.clearAll();// 处理开启新页面时先前页面的PlayerCore的实例未清空问题，会导致重复连接

		// 更新缓存的本地数据
		updateDeviceListAndpcList();
		mPlayWindow = new PlayWindow();// 显示的数量和内容
		mPlayWindow.setListener(this);
		mPlayWindow.setWindowNum(4, 0, false, true, -1);// 默认4窗口，不刷新，第一次

		initView();

		setListener();

		// The bottom menu is a child fragment inside contentId; it is committed after the view is
		// built, and setFullScreen later calls it through the bottomMenu field.
		bottomMenu = new BottomMenuPanel();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(contentId, bottomMenu);
		ft.commit();

		return mView;

	}

	/**
	 * Must run after initView, since every listener here is attached to mPagedDragDropGrid or the
	 * title icons found there.
	 */
	private void setListener() {
		ivMenu.setOnClickListener(this);
		ivDevice.setOnClickListener(this);
		// 画面点击回调监听
		mPagedDragDropGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(ViewGroup parent, int page, int index,
					int position) {
				itemClick(parent, page, index, position);
			}
		});
		// 画面长按触摸回调监听
		mPagedDragDropGrid
				.setOnGestureDetectorListener(new DragDropGrid.OnGestureDetectorListener() {
					@Override
					public void onDeleted(int position) {
						deleteWindow(position);
					}

					@Override
					public void onSwapPosition(int dragged, int target) {
						swapWindow(dragged, target);
					}

					@Override
					public void up() {
						// Lift from the grid's own gesture handling: a PTZ direction that was sent
						// is stopped; the flag itself is cleared by the touch listener below.
						if (isCloudCommondExcute) {

							ExcuteCloudCommand(MD_STOP);
						}
					}

					@Override
					public void onDraggedStart() {
						// isChangeWindow also pauses handler updates and StateThread polling for
						// the length of the drag.
						isChangeWindow = true;
					}

					@Override
					public void onDraggedEnd() {
						isChangeWindow = false;
					}
				});
		mPagedDragDropGrid.setOnTouchListener(new View.OnTouchListener() {
			private int mTouchSlop;
			int oldScrollX;
			boolean specialEventUsed;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns whether the event is consumed. MOVE events are passed on so the grid can
				// scroll, and UP or CANCEL decides between the gesture result and snapping to a
				// page.
				boolean eventUsed = true;
				int action = event.getAction();
				// Only in PTZ mode does the shared gesture detector see the events here; the
				// result is remembered for the UP event, and outside PTZ mode it is reset.
				if (isPTZMode()) {
					if (gestureScanner != null) {
						specialEventUsed = gestureScanner.onTouchEvent(event);

					}
				} else {
					if (specialEventUsed) {
						specialEventUsed = false;
					}
				}

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					LogUtils.i("parent ontouch down currentPage="
							+ mPagedDragDropGrid.currentPage());

					break;
				case MotionEvent.ACTION_MOVE:
					LogUtils.i("parent ontouch move scrollX = " + oldScrollX);
					eventUsed = false;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					LogUtils.i("parent ontouch up or cancel");
					// Ends a PTZ movement begun in MySimpleGesture.onScroll and hides the
					// direction arrows once the finger leaves.
					if (isCloudCommondExcute) {
						ExcuteCloudCommand(MD_STOP);
						isCloudCommondExcute = false;
					}
					// 松开屏幕后，重置方向按钮
					if (ptzView != null) {
						ptzView.gone();
					}

					if (isDoubleTaped) {// 解决双击事件第二次DOWN不滚动问题
						isDoubleTaped = false;
						eventUsed = false;
					} else {
						// When the detector consumed the sequence, or isOtherMode() is false, its
						// result is returned and no page snap happens.
						if (specialEventUsed || !isOtherMode()) {
							eventUsed = specialEventUsed;
							break;
						}
						int scrollX = mPagedDragDropGrid.getScrollX();

						if (playMode == PlayMode.Other) {
							// 上一次完成滚动时的页面X坐标
							if (mTouchSlop == 0) {
								// Read once, on first need, because it needs the attached
								// activity's context.
								mTouchSlop = ViewConfiguration.get(
										getActivity()).getScaledTouchSlop();
							}
							// Left edge of the current page; a drag past it by at least the touch
							// slop moves one page. Example: sWidth 1080, currentPage 1, slop 24
							// and scrollX 1120 give 1120 - 1080 = 40 >= 24, so the grid goes to
							// its current page plus one; a smaller drag snaps back to the same
							// page.
							oldScrollX = currentPage * Constants.sWidth;
							int page = mPagedDragDropGrid.currentPage();
							if ((scrollX - oldScrollX) >= mTouchSlop) {
								page = page + 1;
							} else if ((oldScrollX - scrollX) >= mTouchSlop) {
								page = page - 1;

							}
							// 滑动到目标页
							mPagedDragDropGrid.scrollToPage(page, true);
						}
					}
					break;
				default:
					eventUsed = false;
					break;
				}

				return eventUsed;
			}
		});

		// 翻页回调监听
		mPagedDragDropGrid
				.setOnPageChangedListener(new OnPageChangedListener() {

					@Override
					public void onPageChanged(PagedDragDropGrid sender,
							int newPageNumber, int oldPageNumber) {
						// In single-window mode each page is one window, so the page number is
						// also the shown position and is kept as lastPosition.
						indicator.setCurrentPage(newPageNumber);
						int numColumns = mPlayWindow.getWindowNum();
						if (numColumns == 1) {
							lastPosition = newPageNumber;
						}
						currentPage = newPageNumber;
						LogUtils.i("onPageChanged page=" + currentPage
								+ "lastPosition=" + lastPosition);
						// Selection moves to the first window of the new page before cores are
						// prepared for it.
						mCurrentPos = 0;

						changeSelectedWndBGColor(currentPage * numColumns);

						// 清除将销毁的playerCore实例
						preparePcList(numColumns, true);
						// 移除先前页面的定时器，因为此时currentPage已经是新页面的当前页了
						removeCallBack(numColumns);
						// isCompleted is set before posting 564 so the loop goes straight to
						// startPlay, since a page change triggers no new layout completion.
						isCompleted = true;
						isPlay = true;
						handler.sendEmptyMessage(564);

					}
				});
	}

	/**
	 * Two steps. Devices whose parent id is gone from AndroidApplication.deviceMap are dropped,
	 * and the rest renumbered from 0. Then a "devicelist" argument, if present, replaces the
	 * devices in list order, with a core made for each position.
	 */
	private void updateDeviceListAndpcList() {

		// 如果设备已删除，对应的PlayCore也要删除,根据设备的父Id去匹配父设备，如果父设备不存在，则移除该设备
		Integer[] key = new Integer[mDeviceList.keySet().size()];
		// Keys are copied to an array first so removals inside the loop do not run over the live
		// key set.
		mDeviceList.keySet().toArray(key);
		Arrays.sort(key);
		boolean hasDelete = false;
		for (Integer k : key) {
			Device d = mDeviceList.get(k);
			if (d != null) {
				String parentId = d.getParentDevId();
				if (parentId != null) {
					Device parent = AndroidApplication.deviceMap.get(parentId);
					if (parent == null) {
						mDeviceList.remove(k);
						hasDelete = true;
					}

				}
			}
		}
		// Renumbers in the map's iteration order into a new map. Example: keys 0, 1 and 3 with 1
		// dropped leave 0 and 3, which become 0 and 1. pcList is not renumbered here.
		if (hasDelete) {
			Set<Integer> keys = mDeviceList.keySet();
			ConcurrentHashMap<Integer, Device> tempDevList = new ConcurrentHashMap<Integer, Device>();
			for (Integer position : keys) {
				tempDevList.put(tempDevList.size(), mDeviceList.get(position));
			}
			mDeviceList = tempDevList;
		}

		// onResume also calls this method, so the arguments are cleared below to stop the same
		// list being applied on every resume.
		Bundle bundle = getArguments();
		if (bundle != null) {

			@SuppressWarnings("unchecked")
			List<Device> devicelist = (List<Device>) bundle
					.getSerializable("devicelist");

			if (devicelist != null) {// 页面重启时，赋给设备实例
				mAllStop = false;
				for (int i = 0; i < devicelist.size(); i++) {
					// Clearing on the first element means an empty list leaves the current devices
					// in place, with only mAllStop reset.
					if (i == 0) {
						mDeviceList.clear();
					}
					Device device = devicelist.get(i);
					mDeviceList.put(i, device);
					pcList = mPlayer.getPlayer();
					PlayerCore pc = pcList.get(i);
					if (pc == null) {

						synchronized (pcList) {
							pcList.put(i, new PlayerCore(getActivity()));
						}
					}
				}
			}
		}
		if (bundle != null) {
			bundle.clear();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		AndroidApplication ua = AndroidApplication.getInstance();
		PlayerClient pc = ua.getPc();
		if (SpUtil.getInstance(getActivity()).isLocalLogin()) {
			DeviceManager.dlist = SdkApi.GetDevList(pc, 0, null, true);
			if (DeviceManager.dlist.size() == 0) {
				// make a demo
				Device bean = new Device(false, null, "Demo",
						"203.0.113.10", 5813, 1009, 4, "admin", "", 2);
				DeviceHelper.getInstance().addDevice(bean,
						new LoadListenerImpl() {

							@Override
							public void onSuccess(Object result) {
								super.onSuccess(result);
							}

							@Override
							public void onFail() {

							}
						}, getActivity(), 1);
			}
		}
	}

	/**
	 * The host injects these layouts; setFullScreen needs bottomLayout and mFunctionLayout to be
	 * set before it is called.
	 */
	public void setBottomLayout(RelativeLayout view) {
		this.bottomLayout = view;
	}

	public void setFunctionLayout(RelativeLayout lFunction) {
		this.mFunctionLayout = lFunction;
	}

	public void setWindowLayout(LinearLayout lWindow) {
		this.lWindow = lWindow;
	}

	public void setDirectionLayout(LinearLayout lDirection) {
		this.lDirection = lDirection;

	}

	/**
	 * The gesture detector is shared with the grid through setGestrureScanner, so the grid and the
	 * touch listener in setListener feed the same detector.
	 */
	private void initView() {
		mVerticalMenu = (VerticalMenuLayout) mView
				.findViewById(R.id.menu_vertical);
		mVerticalOperationListener = mVerticalMenu.getOperationListener();
		mVerticalMenu.attachFragment(this);

		titleLayout = (ViewGroup) mView.findViewById(R.id.include_app_title);

		bottomMenuLayout = mView.findViewById(contentId);

		// 设置显示适配器
		mPlayAdapter = new PlayAdapter(getActivity(), mPlayWindow,
				mPagedDragDropGrid, mDeviceList, mPlayer, this, true, 1);
		mPagedDragDropGrid = ((PagedDragDropGrid) mView
				.findViewById(R.id.gv_windows));

		mPagedDragDropGrid.setAdapter(mPlayAdapter);
		gestureScanner = new GestureDetector(getActivity(),
				new MySimpleGesture());
		mPagedDragDropGrid.setGestrureScanner(gestureScanner);
		indicator = (CircleFlowIndicator) mView.findViewById(R.id.indicator);
	}

	/**
	 * 开启云台手势监控
	 * 
	 */
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		private int downX, downY;

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			doubleTap(event);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			LogUtils.i("distanceX=" + distanceX + ";distanceY=" + distanceY);
			boolean isSpecial = false;
			// Only a one-finger drag in PTZ mode steers the camera. GestureDetector reports
			// distance as previous minus current position, so distanceX <= 0 means the finger
			// moved right. Example: x going from 100 to 130 gives -30 and sends MD_RIGHT. Every
			// scroll event sends the command again.
			if (e1.getPointerCount() == 1 && playMode == PlayMode.PTZ) {

				// Whichever axis moved more wins, with a tie going to horizontal; only the
				// matching arrow of ptzView animates.
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					if (distanceX <= 0) {
						ExcuteCloudCommand(MD_RIGHT);
						ptzView.startAnim(PTZView.Type.Right);
						ptzView.stopAnim(PTZView.Type.Top);
						ptzView.stopAnim(PTZView.Type.Left);
						ptzView.stopAnim(PTZView.Type.Bottom);
					} else {
						ExcuteCloudCommand(MD_LEFT);
						ptzView.startAnim(PTZView.Type.Left);
						ptzView.stopAnim(PTZView.Type.Top);
						ptzView.stopAnim(PTZView.Type.Right);
						ptzView.stopAnim(PTZView.Type.Bottom);
					}

				} else {
					if (distanceY <= 0) {
						ExcuteCloudCommand(MD_DOWN);
						ptzView.startAnim(PTZView.Type.Bottom);
						ptzView.stopAnim(PTZView.Type.Top);
						ptzView.stopAnim(PTZView.Type.Left);
						ptzView.stopAnim(PTZView.Type.Right);
					} else {
						ExcuteCloudCommand(MD_UP);
						ptzView.startAnim(PTZView.Type.Top);
						ptzView.stopAnim(PTZView.Type.Bottom);
						ptzView.stopAnim(PTZView.Type.Left);
						ptzView.stopAnim(PTZView.Type.Right);
					}

				}

				// Marks that a direction was sent, so touch-up or up() sends MD_STOP.
				isCloudCommondExcute = true;
				isSpecial = true;

			} else {
				isSpecial = super.onScroll(e1, e2, distanceX, distanceY);

			}
			return isSpecial;

		}

		@Override
		public boolean onFling(MotionEvent evt1, MotionEvent evt2,
				float velocityX, float velocityY) {
			// With several windows the grid decides from velocityX whether to change page; in
			// single-window mode the fling is consumed without scrolling.
			boolean isSpecial = true;
			LogUtils.i("velocityX=" + velocityX);
			// 单窗口模式时，滑动无效
			if (mPlayWindow.getWindowNum() != 1) {
				isSpecial = mPagedDragDropGrid.ScrollRightOrLeft(velocityX);
			} else {
				LogUtils.i("Gesture velocityX=" + velocityX + ";velocityY");
			}

			return isSpecial;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// 单击无效
			LogUtils.i("onSingleTapConfirmed");
			return true;
		}

		/**
		 * Makes the selected window's core mPC. Outside PTZ mode a double tap asks both menus for
		 * one window, or, when already single, for lastWindowNum again; the menus' callbacks carry
		 * out the switch.
		 */
		public void doubleTap(MotionEvent event) {
			downX = (int) event.getX();
			downY = (int) event.getY();

			LogUtils.i("onDoubleTap mCurrentPos" + mCurrentPos);

			mPC = pcList.get(getGlobalPos(mCurrentPos, false));

			if (playMode != PlayMode.PTZ) {
				if (mPlayWindow.getWindowNum() != 1) {
					operationListener.operateWhichCheck(1);
					mVerticalOperationListener.operateWhichCheck(1);
				} else {
					backToLastWindowState();
				}
			}
			// Read by the touch listener so the UP that ends the double tap is not consumed and
			// the grid can still scroll.
			isDoubleTaped = true;
		}
	};

	/** 停止画面对应的定时器以及移除 */
	private void removeCallBack(int numColumns) {
		// Cancels pending stop runnables for the windows of the page now shown, so a stop queued
		// for those positions earlier does not run; indexes of 32 and up have no stopRunnables
		// slot.
		for (int i = 0; i < numColumns; i++) {
			int index = currentPage * numColumns + i;
			if (index < 32) {
				StopRunnable stopRunnable = stopRunnables[index];
				if (stopRunnable != null && stopRunnable.isRunning) {
					Log.d("removeCallbacks", "removeCallbacks:"
							+ (currentPage * numColumns + i));
					mPlayer.handler.removeCallbacks(stopRunnable);
					stopRunnable.isRunning = false;
				}
			}
		}

	}

	/**
	 * Stops the core at position through its stored callback; stopRunnables has 32 slots, so a core
	 * past them stops at once.
	 */
	private void clearCoreAt(int position) {
		if (position < 32) {
			mPlayer.clearAtPos(position, stopRunnables[position]);
		} else {
			mPlayer.clearAtPos(position);
		}
	}

	/** 画面点击回调 */
	protected void itemClick(ViewGroup parent, int page, int index,
			final int position) {

		// Updates mCurrentPos to the tapped index inside the page and, when the selection changed,
		// refreshes the highlight and the sound, mic and record buttons from the core's state.
		if (position < limited) {// 空白处不能选中
			mPC = pcList.get(position);
			if (mPC == null) {
				setSpeed(0, 0);
			}
			// The long-press delete view is offered only for a window whose core exists, is not
			// stopped (state 4) and has a DeviceNo.
			if (mPC == null || mPC.PlayCoreGetCameraPlayerState() == 4
					|| TextUtils.isEmpty(mPC.DeviceNo)) {
				mPagedDragDropGrid.setIsPopDeleteView(false);
			} else {
				mPagedDragDropGrid.setIsPopDeleteView(true);

			}
			mCurrentPos = index;
			ItemPosition itemPos = new ItemPosition(page, index, position);
			// Buttons are recomputed only when the tap selects a different window.
			if (!(Constants.selectedPos.equals(itemPos))) {

				changeSelectedWndBGColor(position);
				Device device = mDeviceList.get(position);
				if (mPC == null || device != null && device.isStop()) {
					// 无数据或者停止播放时，声音，对讲无效
					operationListener.operateSound(false);
					operationListener.operateMic(false);
					operationListener.operateRecord(false);
				} else {
					if (mPC != null) {
						if (mPC.GetIsVoicePause()) {
							operationListener.operateSound(false);

						} else {
							operationListener.operateSound(true);

						}
					}
					if (mPC != null) {
						if (mPC.GetIsPPT()) {
							operationListener.operateMic(true);
						} else {
							operationListener.operateMic(false);
						}
					}

					if (mPC != null) {
						if (mPC.GetIsSnapVideo()) {
							operationListener.operateRecord(true);
						} else {
							operationListener.operateRecord(false);
						}
					}
				}

			}

		}
	}

	/** 删除画面 */
	protected void deleteWindow(int position) {
		// Order: the snapshot task is cancelled, recording stops, and the device is marked stopped
		// so dealPlayFail and startPlay do not restart it. Then the core is cleared, the cell is
		// drawn as stopped and the position is flagged as stopping. Keep-screen-on is dropped once
		// no core remains.
		TimerTask task = taskList.get(position);
		task.cancel();
		PlayerCore recordePc = recorderCores.get(position);
		if (recordePc != null && recordePc.GetIsSnapVideo()) {
			LogUtils.i("preview deletepos=" + position);
			recordePc.SetSnapVideo(false);
			removeRecordeStatusIcon(position, true);
		}
		setDeviceStop(position, true);
		mPlayer.clearAtPos(position);
		RelativeLayout rl = getPlayItemViewGroup(position);
		dealStop(rl, position);
		isNeedStopList.put(position, true);
		setSpeed(0, 0);
		if (mPlayer.getPlayer().size() == 0) {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** 请求交换任务 */
	protected void swapWindow(int dragged, int targetGlobalPos) {
		// The core swap holds the pcList lock that StateThread takes when copying; every other
		// per-position record (tasks, devices, recording cores, audio and stop flags) is then
		// swapped to match.
		synchronized (pcList) {
			mPlayer.swap(dragged, targetGlobalPos);// 交换完成后对player里的pc符合不能改动
		}
		swapTimeList(dragged, targetGlobalPos);
		int windowNum = mPlayWindow.getWindowNum();
		LogUtils.i("dragged=" + dragged + ";target = " + targetGlobalPos
				+ "mCurrentPos=" + mCurrentPos + "currentPage" + currentPage
				+ "windowNum=" + windowNum);

		// Selection follows the dragged window. Example: windowNum 4, currentPage 1 and target 6
		// give mCurrentPos 6 - 4 = 2.
		mCurrentPos = targetGlobalPos - (currentPage * windowNum);
		Constants.selectedPos = new ItemPosition(currentPage, mCurrentPos,
				targetGlobalPos);
		// 重置device
		Device device = mDeviceList.get(dragged);
		Device targetDevice = mDeviceList.get(targetGlobalPos);
		// A missing entry stays missing after the swap. Example: device at 5 and none at 6: 5 is
		// removed and 6 gets the device.
		if (targetDevice != null) {
			mDeviceList.put(dragged, targetDevice);
		} else {
			mDeviceList.remove(dragged);
		}
		if (device != null) {
			mDeviceList.put(targetGlobalPos, device);
		} else {
			mDeviceList.remove(targetGlobalPos);
		}

		// 重置recorderCores
		if (recorderCores.size() > 0) {
			PlayerCore draggedPc = recorderCores.get(dragged);
			PlayerCore targetPc = recorderCores.get(targetGlobalPos);
			if (targetPc != null && draggedPc != null) {
				recorderCores.put(targetGlobalPos, draggedPc);
				recorderCores.put(dragged, targetPc);

			} else if (targetPc == null && draggedPc != null) {
				recorderCores.put(targetGlobalPos, draggedPc);
				recorderCores.remove(dragged);

			} else if (targetPc != null && draggedPc == null) {
				recorderCores.remove(targetGlobalPos);
				recorderCores.put(dragged, targetPc);
			}

		}

		boolean draggedAudio = audioList.get(dragged, false);
		boolean targeAudio = audioList.get(targetGlobalPos, false);
		audioList.put(dragged, targeAudio);
		audioList.put(targetGlobalPos, draggedAudio);

		boolean draggedStop = isNeedStopList.get(dragged, false);
		boolean targeStop = isNeedStopList.get(targetGlobalPos, false);
		isNeedStopList.put(dragged, targeStop);
		isNeedStopList.put(targetGlobalPos, draggedStop);

		mPagedDragDropGrid.notifyDataSetChanged(true);

	}

	private void swapTimeList(int dragged, int targetGlobalPos) {
		// A position with no task ends up mapped to null rather than absent.
		TimerTask draggedTask = taskList.get(dragged);
		TimerTask targetTask = taskList.get(targetGlobalPos);
		taskList.put(dragged, targetTask);
		taskList.put(targetGlobalPos, draggedTask);
	}

	/**
	 * 切换全屏与非全屏布局
	 */
	@Override
	public void setFullScreen(boolean isFull) {
		// bottomLayout's first child is the menu bar. Full screen shows the vertical menu and
		// hides the title, hides the function bar and makes the bottom bar clear over a tinted
		// menu. Leaving full screen reverses this and restores the fixed second-menu height. Both
		// menus then re-check the current window count.
		RelativeLayout menuLayout = (RelativeLayout) bottomLayout.getChildAt(0);
		if (isFull) {
			mVerticalMenu.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);// 隐藏顶部
			setAlpha(bottomLayout, true, true);// 底部菜单透明
			bottomLayout.getBackground().setAlpha(0);
			menuLayout.setBackgroundColor(Color.parseColor("#322D28"));
			// Alpha 100 of 255 leaves the tint about 39 percent opaque.
			menuLayout.getBackground().setAlpha(100);
			mFunctionLayout.setBackgroundColor(Color.TRANSPARENT);

			setAbove(tvSpeed, false);// 设置速度控件在最底层
			setAbove(indicator, false);// 设置底部指示器控件在最底层
			RelativeLayout.LayoutParams fParams = (RelativeLayout.LayoutParams) mFunctionLayout
					.getLayoutParams();
			fParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			mFunctionLayout.setVisibility(View.GONE);
			bottomMenu.dimissPopupWindow();
		} else {// 非全屏=主界面时
			bottomMenuLayout.setVisibility(View.VISIBLE);
			mFunctionLayout.setVisibility(View.VISIBLE);
			mVerticalMenu.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);// 显示顶部
			tvSpeed.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			setAlpha(bottomLayout, false, true);// 底部菜单不透明
			setAlpha(mFunctionLayout, false, false);
			menuLayout.setBackgroundColor(Color.TRANSPARENT);
			setAbove(tvSpeed, true);// 设置速度控件在最顶层
			setAbove(indicator, true);// 设置底部指示器控件在最顶层
			RelativeLayout.LayoutParams fParams = (RelativeLayout.LayoutParams) mFunctionLayout
					.getLayoutParams();
			fParams.height = getResources().getDimensionPixelOffset(
					R.dimen.second_menu_height);
			mVerticalMenu.dimissPopupWindow();
		}
		operationListener.operateWhichCheck(mPlayWindow.getWindowNum());
		mVerticalOperationListener.operateWhichCheck(mPlayWindow.getWindowNum());

	}

	/**
	 * 云台命令处理
	 * 
	 * @param view
	 *            放大，缩小
	 * @param isEnd 是否结束操作（发送停止命令）
	 */
	public void excuteCommand(View view, boolean isEnd) {
		// A press swaps the button to its highlighted drawable and sends the lens command; the
		// release swaps to the white drawable and sends MD_STOP.
		switch (view.getId()) {
		case R.id.add_aperture:
			if (isEnd) {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_largaperture_white, MD_STOP);
			} else {
				ExcuteCloudCommand(view, R.drawable.live_btn_largaperture_pre,
						ACTION_Circle_Add);
			}
			break;
		case R.id.reduce_aperture:
			if (isEnd) {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_samallaperture_white, MD_STOP);
			} else {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_samallaperture_pre,
						ACTION_Circle_Reduce);
			}
			break;
		case R.id.add_focal_length:
			if (isEnd) {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_largefocallength_white, MD_STOP);
			} else {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_largefocallength_pre,
						ACTION_ZOOMADD);
			}
			break;
		case R.id.reduce_focal_length:
			if (isEnd) {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_smallfocallength_white, MD_STOP);
			} else {
				ExcuteCloudCommand(view,
						R.drawable.live_btn_smallfocallength_pre,
						ACTION_ZOOMReduce);
			}
			break;
		case R.id.add_focus:
			if (isEnd) {
				ExcuteCloudCommand(view, R.drawable.live_btn_farfocus_white,
						MD_STOP);
			} else {
				ExcuteCloudCommand(view, R.drawable.live_btn_farfocus_pre,
						ACTION_FOCUSReduce);
			}
			break;
		case R.id.reduce_focus:
			if (isEnd) {
				ExcuteCloudCommand(view, R.drawable.live_btn_nearfocus_white,
						MD_STOP);
			} else {
				ExcuteCloudCommand(view, R.drawable.live_btn_nearfocus_pre,
						ACTION_FOCUSADD);
			}
			break;

		default:
			break;
		}
	}

	public void ExcuteCloudCommand(byte cmd) {
		// Sends only when a core is selected and GetPlayerState() returns 1; the step size comes
		// from the saved cloud-step setting.
		if (mPC != null && mPC.GetPlayerState() == 1) {
			int cloudStep = SpUtil.getInstance(getActivity()).getCloudStep();
			mPC.SetPtz(cmd, cloudStep);
			LogUtils.i("发送云台命令：" + cmd);
		}
	}

	/**
	 * 云台命令处理
	 * 
	 * @param view
	 *            被按下的按钮
	 * @param cmd 云台命令
	 **/
	public void ExcuteCloudCommand(View view, int resID, byte cmd) {
		// The icon changes even when the command is not sent.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageResource(resID);
		}
		ExcuteCloudCommand(cmd);
	}

	public void backToLastWindowState() {
		// Asks both menus for the count saved by onWndNumChanged when the view went to one window.
		operationListener.operateWhichCheck(lastWindowNum);
		mVerticalOperationListener.operateWhichCheck(lastWindowNum);
	}

	public void attachPTZView() {
		// isAttach is read by onCompleted, which moves ptzView into the selected cell after each
		// layout.
		isAttach = true;

	}

	public void dettachPTZView() {
		// Removes ptzView from the selected cell found through getGlobalPos.
		isAttach = false;
		// remove other changed layout
		ViewGroup llGroup = (ViewGroup) mPagedDragDropGrid
				.getChildAtPos(getGlobalPos(mCurrentPos, false));
		llGroup.removeView(ptzView);
	}

	/** 添加设备时的点击处理 */
	public void selectDevice(ChoiceMode mode) {
		// A multiple choice starts from page 0. The current map is passed as the preselection
		// extra, and isSelectingDev makes onPause stop only recording, not every window, while the
		// chooser is open.
		if (mode == ChoiceMode.MULTIPLE) {
			restoreFirstPage();
		}
		mChoiceMode = mode;
		Intent intent = new Intent(getActivity(), DevicesListActivity.class);
		intent.putExtra("choiceMode", mode);
		intent.putExtra("selectDevs", mDeviceList);
		startActivityForResult(intent, requestCode);
		isSelectingDev = true;

	}

	private boolean isSelectingDev = false;

	/** 单个选择设备的添加请求 */
	@Override
	public void selectSingleDevice(int currentPos) {

		// Called from a window's add button. The chooser opens only when that window has no core
		// or its core reports state 4 or 0, and any device still there is cleared first.
		mCurrentPos = currentPos;
		int globalPos = getGlobalPos(currentPos, false);
		changeSelectedWndBGColor(globalPos);
		int state = 0;
		PlayerCore pc = pcList.get(globalPos);
		if (pc != null) {
			state = pc.PlayCoreGetCameraPlayerState();
			LogUtils.i("playstate=" + state);
		}
		if (pc == null || state == 4 || state == 0) {// 第一次加载时
			Device dev = mDeviceList.get(globalPos);
			if (dev != null) {
				mPlayer.clearPlayerAtPos(globalPos);
				mDeviceList.remove(globalPos);
			}
			selectDevice(ChoiceMode.SINGLE);

		}
	}

	public String handleAccordingState(Context con, int state, int position) {
		// Returns the label shown, or null when there is no context, no cell for the position, or
		// state 7. Each state picks the overlay drawn in the cell, and showState then writes the
		// label; unknown states keep the connect_fail label and take the retry path.
		String des = null;
		if (con == null) {
			des = "con==null";
		} else {
			des = con.getString(R.string.connect_fail);// 显示加载图标，对连接失败、空闲状态显示添加按钮

			RelativeLayout rl = getPlayItemViewGroup(position);
			if (rl == null) {

				des = null;
			} else {
				switch (state) {
				case 0:
					des = con.getString(R.string.ready);
					dealReady(rl, position);
					break;
				case 1:
					// Stopping label for positions the user stopped, while their core still
					// reports 1.
					if (isNeedStopList.get(position, false)) {
						des = con.getString(R.string.preview_stopping);
					} else {
						des = con.getString(R.string.connecting);
					}
					dealConnecting(rl, position);
					break;
				case 2:
					// Clearing the retry count lets a later failure start the back-off from 0
					// again.
					reTryList.delete(position);
					des = con.getString(R.string.playing);
					hiddenAddButton(rl);
					hiddenPBar(rl);
					hiddenRefreshButton(rl, position);
					break;
				case 3:
					des = con.getString(R.string.connect_fail);
					dealPlayFail(rl, position);
					break;
				case 4:
					des = con.getString(R.string.stop);
					dealStop(rl, position);
					break;
				case 7:// 窗口切换时状态，显示空白
					des = null;
					break;
				case -9:// 网络不可用
					des = con.getString(R.string.networkerro);
					dealPlayFail(rl, position);
					break;
				case -101:// 用户/密码错误
					des = con
							.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
					// Credential and access errors show the refresh button but schedule no
					// automatic reconnect.
					dealPlayFailWithoutReConnect(rl, position);
					break;
				case -102:// 用户/密码错误
					des = con
							.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
					dealPlayFailWithoutReConnect(rl, position);
					break;
				case -111:// 拒绝访问
					des = con
							.getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
					dealPlayFailWithoutReConnect(rl, position);
					break;

				case -151:// 不支持流模式
					des = con.getString(R.string.notSupportStream);
					dealPlayFail(rl, position);
					break;
				default:
					dealPlayFail(rl, position);
					break;
				}
				showState(position, des, rl, state);
			}

		}
		return des;
	}

	/** 处于ready状态 */
	public void dealReady(RelativeLayout rl, int position) {
		// The recording icon is removed only for positions that are in recorderCores.
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		showAddButton(position, rl);
		hiddenPBar(rl);
		hiddenRefreshButton(rl, position);

	}

	/** 处于停止状态 */
	public void dealStop(RelativeLayout rl, int position) {
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, true);
		}
		// A cell without its preview image keeps its current buttons.
		ImageView mPreViewImage = (ImageView) rl
				.findViewById(R.id.preview_image_id);

		if (mPreViewImage != null) {
			mPreViewImage.setScaleType(ImageView.ScaleType.FIT_XY);
			mPreViewImage.setBackgroundColor(getResources().getColor(
					R.color.black));
			mPreViewImage.setImageBitmap(null);

			showAddButton(position, rl);
			hiddenPBar(rl);
			hiddenRefreshButton(rl, position);
		}

	}

	public void dealPlayFail(RelativeLayout rl, int position) {

		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		hiddenPBar(rl);
		hiddenAddButton(rl);
		showRefreshButton(rl, position);
		// Runs for each failure report. A missing or stopped device returns before the count
		// moves, and the count rises on each report whether or not a reconnect starts.
		int retryCount = reTryList.get(position, 0);
		PlayerCore pc = pcList.get(position);
		LogUtils.d("position=" + position + ";retryCount=" + retryCount);
		Device device = mDeviceList.get(position);

		if (device == null || device.isStop()) {
			return;
		}
		// Example: reports every 500 ms reach counts 0, 10, 40 and 120 after about 0, 5, 20 and 60
		// s; past 120 no further attempt is made until state 2 resets the count.
		boolean flag = (retryCount == 0 || retryCount == 10 || retryCount == 40 || retryCount == 120);
		if (pc != null && flag) {
			startReConnectThread(position, handler, pc, device);

		}
		retryCount++;

		reTryList.put(position, retryCount);

	}

	/** 画面开始重连 */
	public void startReConnectThread(final int position, final Handler handler,
			final PlayerCore pc, final Device device) {
		// pc.Stop() runs on a new thread, off the main thread; the replay is posted to handler and
		// is skipped once the fragment has no activity.
		new Thread() {
			@Override
			public void run() {
				Log.d("setPlayParams", position + "画面先停止连接,  再重新播放");
				pc.Stop();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							Log.d("setPlayParams", position + "画面重新连接");
							setPlayParams(position, pc, device);
						}
					}
				});
				super.run();
			}
		}.start();

	}

	public void dealPlayFailWithoutReConnect(RelativeLayout rl, int position) {
		// Same overlay as dealPlayFail without the retry; the refresh button is the only way to
		// replay.
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		hiddenPBar(rl);
		hiddenAddButton(rl);
		showRefreshButton(rl, position);
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
	}

	public void dealConnecting(RelativeLayout rl, int position) {
		hiddenRefreshButton(rl, position);
		showPBar(position, rl);
		hiddenAddButton(rl);

	}

	/**
	 * 隐藏加号
	 * 
	 * @return
	 */
	public boolean hiddenAddButton(RelativeLayout rl) {
		// The view is removed, not just hidden, so showAddButton finds none and builds a new one
		// with the current size and tag; the result tells whether one was found.
		ImageView btAdd = (ImageView) rl.findViewById(R.id.adddeviceid);
		boolean isHidden = false;
		if (btAdd != null) {
			btAdd.setVisibility(View.GONE);
			isHidden = true;
			// 解决切换窗口数量加载不到问题
			rl.removeView(btAdd);
		}
		return isHidden;

	}

	/** 在窗口中显示空闲按钮 */
	public void showAddButton(final int position, RelativeLayout rl) {

		// A button is built only when the cell has none, so the position tag is fixed at creation.
		ImageView btAdd = (ImageView) rl.findViewById(R.id.adddeviceid);
		if (btAdd == null) {
			ImageView newAddButton = new ImageView(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A third of playImageViewWidth, halved in single-window mode. Example: width 360
			// gives 120 px, or 60 px with one window.
			lp.width = Constants.playImageViewWidth / 3;
			lp.height = Constants.playImageViewWidth / 3;

			if (mPlayWindow.getWindowNum() == 1) {
				lp.width /= 2;
				lp.height /= 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			newAddButton.setId(R.id.adddeviceid);
			newAddButton
					.setImageResource(R.drawable.selector_btn_addcam2);
			newAddButton.setLayoutParams(lp);

			// The tag holds the global position and the click turns it back into the index on the
			// page. Example: tag 9, windowNum 4 and currentPage 2 give selectSingleDevice(1).
			newAddButton.setTag(position);
			newAddButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					selectSingleDevice(position
							- mPlayWindow.getWindowNum() * currentPage);
				}
			});

			rl.addView(newAddButton);

		}

	}

	private boolean isRetrying(int position) {
		// An absent position reads as -1, so this is true only for positions that have failure
		// reports, from 0 through 120.
		int retryCount = reTryList.get(position, -1);
		if (retryCount >= 0 && retryCount <= 120) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * 隐藏刷新按钮
	 * 
	 * @return
	 */
	public boolean hiddenRefreshButton(RelativeLayout rl, int position) {
		ImageView ivRefresh = (ImageView) rl.findViewById(R.id.refreshid);
		boolean isHidden = false;
		if (ivRefresh != null) {
			ivRefresh.setVisibility(View.GONE);
			isHidden = true;
			// 解决切换窗口数量加载不到问题
			rl.removeView(ivRefresh);
		}
		return isHidden;
	}

	private void showRefreshButton(RelativeLayout rl, int position) {
		// Built only when missing; the preview is blanked and a click calls Play on the tagged
		// position's core directly, without InitParam.
		ImageView ivRefresh = (ImageView) rl.findViewById(R.id.refreshid);
		if (ivRefresh == null) {
			ImageView newRefresh = new ImageView(getActivity());
			newRefresh.setId(R.id.refreshid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = Constants.playImageViewWidth / 3;

			lp.height = Constants.playImageViewWidth / 3;
			if (mPlayWindow.getWindowNum() == 1) {
				lp.width /= 2;
				lp.height /= 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			newRefresh.setLayoutParams(lp);
			newRefresh
					.setImageResource(R.drawable.live_btn_reflash);
			newRefresh.setTag(position);

			ImageView ivPreview = (ImageView) rl
					.findViewById(R.id.preview_image_id);
			if (ivPreview != null) {
				ivPreview.setImageResource(R.color.black);
			}

			newRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					PlayerCore pc = pcList.get(position);
					if (pc != null) {
						pc.Play();
					}
				}
			});
			rl.addView(newRefresh);
		}

	}

	/**
	 * 隐藏加载图标
	 * 
	 * @return
	 */
	public boolean hiddenPBar(RelativeLayout rl) {
		// Removed like the add button so that showPBar builds a new one at the current size.
		ProgressBar pBar = (ProgressBar) rl.findViewById(R.id.progressbarid);
		boolean isHidden = false;
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
			isHidden = true;
			// 解决切换窗口数量加载不到问题
			rl.removeView(pBar);
		}
		return isHidden;
	}

	/** 显示加载图标 */
	private void showPBar(final int position, RelativeLayout rl) {
		// Same sizing rule as the add button, one third of playImageViewWidth, halved with one
		// window.
		if (rl != null) {
			ProgressBar pBar = (ProgressBar) rl.findViewById(R.id.progressbarid);
			if (pBar == null) {
				ProgressBar newPBar = new ProgressBar(getActivity());
				newPBar.setId(R.id.progressbarid);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.width = Constants.playImageViewWidth / 3;

				lp.height = Constants.playImageViewWidth / 3;
				if (mPlayWindow.getWindowNum() == 1) {
					lp.width /= 2;
					lp.height /= 2;
				}
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				newPBar.setLayoutParams(lp);

				rl.addView(newPBar);
			}

		}

	}

	/** 根据position获取相应的主要布局 */
	public RelativeLayout getPlayItemViewGroup(int position) {

		RelativeLayout rl = null;
		// A missing child or an unexpected view type ends in null, which handleAccordingState
		// checks before drawing.
		try {
			RelativeLayout llGroup = (RelativeLayout) mPagedDragDropGrid
					.getChildAtPos(position);
			rl = (RelativeLayout) llGroup.findViewById(R.id.rl);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rl;

	}

	/** 显示状态在控件 */
	public void showState(int position, String des, RelativeLayout rl, int state) {

		// The label view is a sibling of rl, found through rl's parent cell.
		TextView tvState = (TextView) ((ViewGroup) rl.getParent())
				.findViewById(R.id.device_name);
		Device device = mDeviceList.get(position);
		// lastDes remembers the last label per position; a ready state writes the blank label only
		// when the last one was not already blank.
		String last = lastDes.get(position);
		if (des != null && device != null) {
			if (TextUtils.isEmpty(last) || (!TextUtils.isEmpty(des))) {
				// Ready with all stopped shows "name  stop"; ready otherwise shows a blank; every
				// other state shows the device name and the label.
				if (state == 0) {
					if (!mAllStop) {
						if (!" ".equals(last)) {
							tvState.setText(" ");
							lastDes.put(position, " ");
						}
					} else {
						tvState.setText(
								device.getDevicename() + "  "
										+ getString(R.string.stop));
						lastDes.put(position, getString(R.string.stop));
					}

				} else {
					tvState.setText(device.getDevicename() + "  " + des);
					lastDes.put(position, des);
				}
			}

		} else {
			tvState.setText(" ");
		}

	}

	private void startPlay() {
		LogUtils.i("startPlay mChoiceMode=" + mChoiceMode);
		// SINGLE plays only the chosen window, creating its core on first use; a missing device
		// switches to MULTIPLE and returns.
		if (ChoiceMode.SINGLE == mChoiceMode) {

			int position = getGlobalPos(mCurrentPos, false);

			Device device = mDeviceList.get(position);
			if (device == null) {
				mChoiceMode = ChoiceMode.MULTIPLE;
				return;
			}
			PlayerCore pc = pcList.get(position);
			if (pc == null) {// 第一次添加
				pc = new PlayerCore(getActivity());
				synchronized (pcList) {
					pcList.put(position, pc);
				}
			}
			adjustStatusIcon(position, device);
			setPlayParams(position, pc, device);
		} else {

			// MULTIPLE walks every core but acts only on positions before the end of the current
			// page; preparePcList has already cleared the earlier pages.
			Iterator<Integer> it = pcList.keySet().iterator();

			while (it.hasNext()) {

				Integer position = it.next();

				int windowNum = mPlayWindow.getWindowNum();

				LogUtils.i("window.getWindowNum()=" + windowNum
						+ ";mCurrentPos=" + mCurrentPos + "lastPosition = "
						+ lastPosition);

				Device device = mDeviceList.get(position);
				adjustStatusIcon(position, device);
				PlayerCore pc = pcList.get(position);
				LogUtils.i("play position=" + position);
				if (pc != null) {
					// Example: windowNum 4 and currentPage 1 give the bound 8.
					if (position < windowNum * (currentPage + 1)) {
						if (device != null && device.isStop()
								|| !TextUtils.isEmpty(pc.DeviceNo)) {
							LogUtils.i("playing play position");

							// A core already playing the same device id is left alone.
							if (pc.PlayCoreGetCameraPlayerState() == 2
									&& !(device == null) //防止偶尔出现NPE
									&& device.getDeviceId().equals(pc.DeviceNo)) {
								LogUtils.i("playing position at" + position);
								continue;
							} else if (device != null && device.isStop()) {
								addNeedStopedPc(pc);
								LogUtils.i("stop position at" + position);
								continue;
							} else if (!TextUtils.isEmpty(pc.DeviceNo)) {

								// A core that already has a DeviceNo is stopped and replayed on a
								// thread, not re-initialised here.
								startReConnectThread(position, handler, pc,
										device);
								LogUtils.i("nodevice position at" + position);

								continue;
							}

						} else {
							LogUtils.i("no play play position");
							setPlayParams(position, pc, device);
						}
					}
				}
			}

		}
		// Choice mode goes back to MULTIPLE after each pass, so a single pick affects only the
		// next startPlay.
		mChoiceMode = ChoiceMode.MULTIPLE;
	}

	public void adjustStatusIcon(int position, Device device) {
		// The position counts as current when it is the single shown window (lastPosition), or the
		// selected window when several are shown.
		boolean isCurrentPc;
		if (mPlayWindow.getWindowNum() == 1) {
			if (position == lastPosition) {
				isCurrentPc = true;
			} else {
				isCurrentPc = false;
			}

		} else {
			if (position == getGlobalPos(mCurrentPos, false)) {
				isCurrentPc = true;
			} else {
				isCurrentPc = false;
			}

		}
		// For the current window this also sets mPC as a side effect; a position without a device
		// turns pause and sound off.
		if (device == null) {
			operationListener.operatePauseOrResume(false);
			operationListener.operateSound(false);
		} else {

			if (isCurrentPc) {
				mPC = pcList.get(position);
				if (mPC == null || mPC.GetIsVoicePause()) {
					operationListener.operateSound(false);
				} else {
					LogUtils.e("isstop=" + device.isStop());
				}
				// Pause stays enabled only while a core exists, is not pausing and the device is
				// not stopped.
				if (mPC != null && mPC.IsPausing == false) {
					if (!device.isStop()) {
						operationListener.operatePauseOrResume(true);
					}
				} else {
					operationListener.operatePauseOrResume(false);
				}
			}

		}
	}

	public void setPlayParams(int position, PlayerCore pc, Device device) {
		// A null device leaves the core untouched.
		if (device != null) {

			pc.SetAlbumPath(imageDir);

			pc.SetVideoPath(videoDir);

			pc.SetPlayModel(0);

			pc.CloseAudio();
			// Each (re)play starts muted, and audioList records it so the sound button matches.
			audioList.put(getGlobalPos(position, false), false);
			// setWindowLayout also registers the cell's container in mPlayer's layout array before
			// the core gets its target view.
			pc.InitParam(device.getDeviceId(), device.previewStream,
					setWindowLayout(position));

			play(pc, position, device);
		}

	}

	/** 定时为每个通道截取一张通道图片 */
	private void setChannelImage(final PlayerCore pc, final int position,
			final Device device) {
		// The task runs on the timer thread and skips its work once the fragment is detached. For
		// a playing core (state 2) it empties the device's channels folder and requests a snapshot
		// into it; that changes the core's album path, which capture and setPlayParams set back to
		// imageDir before their own use.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {

				if (isAdded()) {
					imageDirForChannelImg = sdCardPath + "/"
							+ getString(R.string.app_name) + "/channels/"
							+ device.getDevicename().toString() + "/";
					FileUtils.mkdir(imageDirForChannelImg);
					if (pc.PlayCoreGetCameraPlayerState() == 2) {
						if (FileUtils.delAllFile(imageDirForChannelImg)) {
							pc.SetAlbumPath(imageDirForChannelImg);
							pc.SetSnapPicture(true);
						}

					}

				}

			}
		};
		if (timer == null) {
			timer = new Timer();
		}
		// First run after 30 s, then every 5 min.
		timer.scheduleAtFixedRate(task, 30000, 300000);
		// A replayed position replaces its earlier task, which is cancelled.
		TimerTask oldTask = taskList.put(position, task);
		if (oldTask != null) {
			oldTask.cancel();
		}
	}

	private void play(PlayerCore pc, int position, Device device) {

		// Keep-screen-on stays until stopAll, onPause or the last deleteWindow clears it.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LogUtils.i("play position=" + position);
		RelativeLayout rl = getPlayItemViewGroup(position);

		dealConnecting(rl, position);
		showState(position, getActivity().getString(R.string.connecting), rl,
				1);
		pc.Play();
		setChannelImage(pc, position, device);
	}

	/**
	 * 取得position处画面的播放控件，并记录其容器
	 */
	public ImageView setWindowLayout(int position) {
		// 获取子控件容器
		ViewGroup llGroup = (ViewGroup) mPagedDragDropGrid
				.getChildAtPos(position);
		// The cell's first child is the RelativeLayout and its first child the play ImageView.
		RelativeLayout rlGroup = (RelativeLayout) llGroup.getChildAt(0);

		ImageView playView = (ImageView) rlGroup.getChildAt(0);
		mPlayer.getRLArray().put(position, rlGroup);

		return playView;

	}

	public void selectWindow(int num) {
		if (mPlayWindow != null) {
			// The selected global position is computed with the old count so the same window stays
			// selected. Example: old 4, page 2 and index 1 give 9.
			int oldWindowNum = mPlayWindow.getWindowNum();
			mPlayWindow.setWindowNum(num, mCurrentPos + currentPage
					* oldWindowNum, false, true, -1);
		}
	}

	/** 画面数量改变回调 */
	@Override
	public void onWndNumChanged(int oldNum, int newNum, final int position,
			boolean isRefresh, boolean isPlay, int pageNum) {

		// Runs when a refresh is asked for, or when the count really changed and an adapter
		// exists. It resets the labels, works out the selection, page and page count (pageNum) for
		// the new layout, rebuilds the adapter and resets the indicator.
		if (isRefresh || (mPlayAdapter != null && !(oldNum == newNum))) {
			lastDes.clear();
			if (newNum == 1) {

				// largePos ends as the highest device key plus one, and 1 when there are no
				// devices.
				int largePos = 0;
				Iterator<Integer> it = mDeviceList.keySet().iterator();
				while (it.hasNext()) {
					int pos = it.next();
					if (pos > largePos) {
						largePos = pos;
					}
				}
				largePos += 1;
				// Entering single-window mode: the chosen position becomes the page, the old count
				// (0 read as 4) is saved, and by default there is one page per window up to the
				// last device.
				if (oldNum != newNum) {

					if (oldNum == 0) {
						oldNum = 4;
					}

					// 把焦点放到点击位置
					lastPosition = position;
					lastWindowNum = oldNum;// 记录最后窗口数量

					if (pageNum < 0) {
						pageNum = largePos;
					}
					mCurrentPos = 0;

				} else {
					// Refresh while single: by default the page count rounds largePos up to a
					// multiple of lastWindowNum. Example: largePos 6 and lastWindowNum 4 give 8.
					if (pageNum < 0) {
						if (largePos % lastWindowNum == 0) {
							pageNum = (largePos / lastWindowNum) * lastWindowNum;
						} else {
							pageNum = (largePos / lastWindowNum + 1)
									* lastWindowNum;

						}

					}
				}
				// In single-window mode the page number is the position being shown.
				currentPage = lastPosition;

				mPagedDragDropGrid.restoreCurrentPage(currentPage);

				Constants.selectedPos = new ItemPosition(currentPage,
						mCurrentPos, position);

			}
			// Multi to multi: the selected position keeps its window. Example: position 9 with
			// newNum 4 gives page 2, index 1.
			if (oldNum != 1 && newNum != 1 && oldNum != newNum) {

				// 根据窗口数position重置高亮位置
				mCurrentPos = position % newNum;
				currentPage = position / newNum;
				Log.i("currentPage==", "currentPage==" + currentPage);
				Log.i("currentpos==", "currentpos==" + currentPage);
				mPagedDragDropGrid.restoreCurrentPage(currentPage);
				Constants.selectedPos = new ItemPosition(currentPage,
						mCurrentPos, position);

				removeCallBack(newNum);
			}

			// Back from one window: the page and index come from lastPosition, and by default the
			// page count covers the larger of the last device and the pages already passed,
			// rounded up.
			if (oldNum == 1 && newNum != 1) {// 单窗口转多窗口时，自动跳回最后跳转到的窗口
				// 根据窗口数position重置高亮位置
				mCurrentPos = lastPosition % newNum;
				currentPage = lastPosition / newNum;

				mPagedDragDropGrid.restoreCurrentPage(currentPage);

				Constants.selectedPos = new ItemPosition(currentPage,
						mCurrentPos, position);

				lastPosition = -1;
				int largePos = 0;
				// Example: lastPosition 9 and newNum 4 give page 2 and windows 1 * 3 = 3; a
				// highest device key of 9 gives largePos 10 > 3, and 10 over 4 rounds up to 3
				// pages.
				int windows = oldNum * (currentPage + 1);
				// 找到最后界面
				Iterator<Integer> it = mDeviceList.keySet().iterator();
				while (it.hasNext()) {
					int pos = it.next();
					if (pos > largePos) {
						largePos = pos;
					}
				}
				if (position > largePos) {
					largePos = position;
				}
				largePos += 1;
				if (pageNum < 0) {
					if (largePos > windows) {
						pageNum = largePos;

					} else {
						pageNum = windows;
					}

				}
				if (pageNum % newNum != 0) {
					pageNum = (pageNum / newNum) + 1;
				} else {
					pageNum = (pageNum / newNum);
				}
				removeCallBack(newNum);
			}

			LogUtils.i("onnumChanged mCurrentPos=" + mCurrentPos
					+ ";currentPage=" + currentPage + "position=" + position);

			// The adapter is rebuilt with the new count and page total, and the indicator is reset
			// to match.
			mPlayAdapter = new PlayAdapter(getActivity(), mPlayWindow,
					mPagedDragDropGrid, mDeviceList, mPlayer, this, isPlay,
					pageNum);
			mPagedDragDropGrid.setAdapterOnly(mPlayAdapter);
			indicator.initData(mPlayAdapter.pageCount(),
					mPagedDragDropGrid.getWidth());
			indicator.setCurrentPage(currentPage);

		}

		// Only ordinary mode redraws with true; PTZ and zoom redraw with false, and zoom also
		// wraps the image view of the cell at position in a new PhotoViewAttacher.
		if (mPagedDragDropGrid != null) {
			if (playMode == PlayMode.Other) {
				mPagedDragDropGrid.notifyDataSetChanged(true);
			} else if (playMode == PlayMode.PTZ) {
				mPagedDragDropGrid.notifyDataSetChanged(false);
			} else if (playMode == PlayMode.DigitalZoom) {
				mPagedDragDropGrid.notifyDataSetChanged(false);
				ViewGroup group = (ViewGroup) (((RelativeLayout) mPagedDragDropGrid
						.getChildAtPos(position)).getChildAt(0));
				mAttacher = new PhotoViewAttacher(
						(MyImageView) group.getChildAt(0));

			}

		}

	}

	private void preparePcList(int num, boolean isWindowChanged) {
		// isChangeWindow stays set for the whole method, so the handler and StateThread skip
		// reports while cores are added and cleared.
		isChangeWindow = true;
		pcList = mPlayer.getPlayer();
		int pcSize = pcList.size();
		int deviceSize = mDeviceList.size();
		int windowNum = mPlayWindow.getWindowNum();
		int window = windowNum * (currentPage + 1);
		LogUtils.i("playcore deviceSize" + deviceSize + "pcSize" + " = "
				+ pcSize + "currentPage=" + currentPage + ";" + "windows="
				+ window);

		// Outside SINGLE mode only the current page keeps cores. Example: windowNum 4 and
		// currentPage 1 give window 8; cores 0 to 3 are cleared, missing cores 4 to 7 are created
		// where devices exist, and clearMore clears 8 and up.
		if (mChoiceMode != ChoiceMode.SINGLE) {

			Integer[] key = new Integer[pcList.keySet().size()];
			pcList.keySet().toArray(key);

			Arrays.sort(key);

			for (int index = 0; index < window; index++) {
				int k = -1;
				if (Utils.isContains(key, index)) {
					k = index;
				}

				LogUtils.i("key =" + k + ";index=" + index);

				// 先清理窗口之前的

				if (k >= 0) {
					// 清除当前位置之前的

					if (k < currentPage * windowNum) {

						// clearCoreAt uses the stored StopRunnable when the position has a slot.
						clearCoreAt(k);
						LogUtils.i("playcore remove position=" + k);
					}

					// 增加缺失的PlayCore实例
				} else {
					// A new core gets a matching StopRunnable when it fits in the 32 slots.
					if (mDeviceList.get(index) != null
							&& mDeviceList.get(index) instanceof Device) {
						synchronized (pcList) {
							pcList.put(index, new PlayerCore(getActivity()));
						}
						// 预先填充Runnable
						if (index < 32) {
							stopRunnables[index] = new StopRunnable(mPlayer, index,
									mPlayer.listener, this);
						}
						LogUtils.i("playcore add position=" + index);
					}
				}
			}

			// 清除后面的PlayCore实例
			clearMore(window);

		} else {// 选择一个后，再handle，清除之前添加时的实例
			// In SINGLE mode only the chosen window gets a core: lastPosition with one window,
			// otherwise page times count plus index.
			int position;
			if (windowNum == 1) {
				position = lastPosition;
			} else {
				position = mCurrentPos + (currentPage * windowNum);
			}
			if (mDeviceList.get(position) != null
					&& pcList.get(position) == null) {
				synchronized (pcList) {
					pcList.put(position, new PlayerCore(getActivity()));
				}
				// 预先填充Runnable
				if (position < 32) {
					stopRunnables[position] = new StopRunnable(mPlayer, position,
							mPlayer.listener, this);
				}

			}
		}

		LogUtils.i("playcore.size=" + pcList.size());
		isChangeWindow = false;
	}

	@Override
	public void clearMore(int limit) {
		// Does nothing when pcList holds more than 32 cores; otherwise clears every core at
		// position limit or beyond.
		if (pcList.size() <= 32) {
			Integer[] key = new Integer[pcList.keySet().size()];
			pcList.keySet().toArray(key);
			for (int i = 0; i < key.length; i++) {
				int position = key[i];

				if (position >= limit) {
					clearCoreAt(position);

					LogUtils.i("clear playcore at =" + position);
				}
			}
		}

	}

	public void stopRecord() {
		// Stops every recording core, removes its icon, shows one toast with videoDir and clears
		// recorderCores.
		if (recorderCores.size() > 0) {

			int length = recorderCores.size();
			for (int i = 0; i < length; i++) {
				int position = recorderCores.keyAt(i);
				PlayerCore recordePc = recorderCores.get(position);
				if (recordePc != null) {
					if (recordePc.GetIsSnapVideo()) {
						{
							// 200 ms pause before each entry after the first, counted by index
							// even when earlier entries were not recording; this runs on the
							// calling thread.
							if (i > 0) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							recordePc.SetSnapVideo(false);
							position = getGlobalPos(position, true);
							removeRecordIcon(position);
						}

					}
				}
			}

			toast(format(getString(R.string.end_record), videoDir));
			operationListener.operateRecord(false);
			recorderCores.clear();
		}
	}

	@Override
	public void onCompleted(boolean isPlay) {
		LogUtils.i("test onCompleted");
		// Called once the grid finishes a layout; in PTZ mode ptzView moves to the selected cell,
		// sized like the cell's first child.
		this.isPlay = isPlay;
		if (isAttach) {
			PlayCell playCell = (PlayCell) mPagedDragDropGrid
					.getChildAtPos(getGlobalPos(mCurrentPos, false));
			ViewGroup childGroup = (ViewGroup) playCell.getChildAt(0);
			RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) childGroup
					.getLayoutParams();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.height = childParams.height;
			lp.width = childParams.width;
			// 从原父容器移除ptzView后再添加
			ViewGroup parent = ((ViewGroup) ptzView.getParent());
			if (parent != null) {
				parent.removeView(ptzView);
			}
			playCell.addView(ptzView, lp);
		}

		// Releases the 564 loop so it posts startPlay.
		isCompleted = true;

	}

	@Override
	public void onStarted(int num) {

		// currentPage comes from the grid, or 0 before the grid exists, so preparePcList works on
		// the page actually shown.
		currentPage = mPagedDragDropGrid == null ? 0 : mPagedDragDropGrid
				.currentPage();
		LogUtils.i("onStarted currentPage=" + currentPage);
		long spendTime = System.currentTimeMillis();
		preparePcList(num, true);
		LogUtils.i("test spend all=" + (System.currentTimeMillis() - spendTime));

		// One wait loop per layout: a second queued 564 would find isCompleted used up and loop.
		handler.removeMessages(564);
		handler.sendEmptyMessage(564);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-runs the device cleanup on every resume; the argument list is applied only once
		// because it is cleared after use.
		updateDeviceListAndpcList();
		// On mobile data without Wi-Fi the network dialog is shown and everything stops once,
		// unless the user already chose to continue.
		if (!Constants.isClickedContinue && Constants.isInPreviewOrPlaybackModule) {

			if (Utils.isNetworkAvailable(getActivity())) {
				if (Utils.isMobileAvailable(getActivity())
						&& !Utils.isWifiAvailable(getActivity())) {
					MainActivity.showNetworkChangeDialog(getActivity());
					if (!mAllStop) {
						stopAll(true, false);
						mAllStop = true;
					}
				}

			}

		}
		isRun = true;
		isFirstAudioOpen = true;
		lastPos = -1;
		setSpeed(0, 0);
		LogUtils.i("preview onResume");
		// Storing the new thread in stateThread makes the previous one leave its loop on its next
		// pass.
		executorService.execute(stateThread = new StateThread());
		pcList = mPlayer.getPlayer();
		LogUtils.i("pclist.size=" + pcList.size() + "player=" + mPlayer);
		// The first resume after a device choice only re-arms isRestart; otherwise the windows are
		// rebuilt here.
		if (!isRestart) {
			isRestart = true;
		} else {
			if (mPlayWindow != null) {

				if (!Constants.devs.isEmpty()) {

					// A queued device after a full stop replaces the whole list.
					if (mAllStop) {
						mDeviceList.clear();
						mPlayer.clearAll();
						mAllStop = false;
					}

					int pos = 0;
					// Looking at positions 0 to size finds a free slot, since n keys cannot fill n
					// + 1 positions. Example: keys 0, 1 and 3 give size 3; positions 0 and 1 are
					// taken and the device goes to 2.
					while (pos <= mDeviceList.size()) {// 从0开始找第一个空位
						mPC = pcList.get(pos);
						if (mDeviceList.get(pos) != null) {
							pos++;
						} else {
							mDeviceList.put(pos, Constants.devs.get(0));
							if (mPC == null) {
								synchronized (pcList) {
									pcList.put(pos, new PlayerCore(
											getActivity()));
								}
							}
							break;
						}
					}

					// Only the first queued device is placed; the rest are dropped.
					Constants.devs.clear();
				}

				// Keeps the current window count, restarts from position 0, and syncs both menus'
				// window buttons.
				mPlayWindow.setWindowNum(mPlayWindow.getWindowNum(), 0, true,
						true, -1);// 设置开启后仍然保持记录的窗口数，再次回复页面
				operationListener.operateWhichCheck(mPlayWindow.getWindowNum());
				mVerticalOperationListener.operateWhichCheck(mPlayWindow
						.getWindowNum());
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// Clearing isRun ends StateThread at its next check.
		isRun = false;
		isFirstAudioOpen = true;

		// While the chooser is open only recording stops; otherwise stopAll(true, true) keeps the
		// devices, leaves them unmarked and skips the grid rebuild in message 291.
		if (isSelectingDev) {
			stopRecord();
			isSelectingDev = false;
		} else {
			stopAll(true, true);
			isSelectingDev = false;
		}
		if (isZoomMode()) {
			handler.sendEmptyMessage(1638);
		}

		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding and showing the fragment is treated as a pause and resume, so polling and
		// playback stop and start with visibility.
		if (hidden) {
			onPause();
		} else {

			onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isRun = false;
		isRestart = false;
		DbService.getInstance(getActivity().getApplicationContext()).close();// 防止找不到数据库
	}

	public PlayMode getPlayMode() {
		return playMode;
	}

	public void capture() {
		// Uses the same state gate as the PTZ commands and resets the album path to imageDir,
		// because the snapshot task may have pointed it at a channels folder.
		if (mPC != null
				&& mPC.GetPlayerState() == 1) {
			mPC.SetAlbumPath(imageDir);
			mPC.SetSnapPicture(true);
			toast(format(getString(R.string.pic_saved), imageDir));
		}
	}

	public void playAll() {
		// First clears the stop mark on every device so the retry path and startPlay treat them as
		// live again. Then every core not already playing (state 2) that has a device is replayed,
		// muted, with its stopping flag cleared.
		isFirstAudioOpen = true;
		pcList = mPlayer.getPlayer();
		if (pcList != null) {
			Iterator<Integer> it = mDeviceList.keySet().iterator();
			while (it.hasNext()) {
				int position = it.next();
				Device dev = mDeviceList.get(position);
				if (dev != null) {
					dev.setStop(false);// 解决重连失败时已经stop设备,还会重连问题
				}
			}
			it = pcList.keySet().iterator();
			while (it.hasNext()) {
				Integer position = it.next();
				PlayerCore pc = pcList.get(position);
				if (pc != null) {
					if (pc.PlayCoreGetCameraPlayerState() == 2) {
						continue;
					}
					Device device = mDeviceList.get(position);
					if (device == null) {
						LogUtils.e("device=null");
					} else {
						if (!TextUtils.isEmpty(pc.DeviceNo)) {

							isNeedStopList.put(position, false);
							setPlayParams(position, pc, device);

							pc.CloseAudio();
							// 点击全部播放，所有的播放通道先关音频
							audioList.put(getGlobalPos(position, false), false);
						} else {
							isNeedStopList.put(position, false);
							setPlayParams(position, pc, device);

						}

					}
					// The buttons are refreshed for each core, including ones skipped as
					// playing-less with no device.
					adjustStatusIcon(position, device);

				}

			}
		}

	}

	public void setIsAllStop(boolean isAllStop) {
		mAllStop = isAllStop;
	}

	void setDeviceStop(int position, boolean isStop) {
		Device device = mDeviceList.get(position);
		if (device != null) {
			device.setStop(isStop);
		}
	}

	public void stopAll(final boolean canReplay, final boolean isStop) {
		// On the calling thread: the snapshot timer is cancelled, the screen flag cleared,
		// recording stopped and sound and mic turned off. Marking and stopping the cores runs on
		// executorService, and message 291 finishes the job on the handler.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		pcList = mPlayer.getPlayer();
		stopRecord();
		operationListener.operateSound(false);
		operationListener.operateMic(false);

		if (pcList != null) {

			executorService.execute(new Runnable() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					int count = 0;
					Iterator<Integer> it = mDeviceList.keySet().iterator();
					while (it.hasNext()) {
						Integer position = it.next();
						// onPause passes isStop true, so devices are not marked stopped and a
						// later resume can replay them.
						if (!isStop) {
							setDeviceStop(position, true);
						}
						PlayerCore pc = pcList.get(position);
						if (pc != null) {

							count++;
							addNeedStopedPc(pc);

							// When a full stop is already in force, the windows also show the
							// stopping label.
							if (mAllStop) {
								isNeedStopList.put(position, true);
							}

						}
					}
					msg.arg1 = count;
					bundle.putBoolean("canReplay", canReplay);
					bundle.putBoolean("isStop", isStop);
					msg.setData(bundle);
					msg.what = 291;
					handler.sendMessage(msg);

				}
			});

		}

	}

	public void OpenOrCloseSound(boolean isZero) {
		// Acts only on a playing selected core. With isZero false and audio paused, sound opens
		// unless talk-back is active, which shows a toast instead; every other case closes the
		// sound.
		if (mPC != null
				&& 2 == mPC.PlayCoreGetCameraPlayerState()) {
			if (!isZero && mPC.GetIsVoicePause()) {// 声音关闭且当前语音关闭时
				if (mPC.GetIsPPT()) {
					toast(getString(R.string.preview_audio_stop));
				} else {
					mPC.SetPPtMode(true);
					mPC.PlayCtrlMediaStream(1, 1);
					mPC.OpenAudio();

					operationListener.operateSound(true);
					audioList.put(getGlobalPos(mCurrentPos, false), true);
				}

			} else {// 关闭本窗口声音
				mPC.PlayCtrlMediaStream(0, 1);
				mPC.CloseAudio();
				operationListener.operateSound(false);
				audioList.put(getGlobalPos(mCurrentPos, false), false);
			}
		}

	}

	public void OpenOrCloseMic() {
		if (mPC != null
				&& 2 == mPC.PlayCoreGetCameraPlayerState()) {
			// Starting talk-back first closes the window's sound, so the speaker and microphone
			// are not used together.
			if (!mPC.GetIsPPT()) {

				// 开始对讲前先关闭声音
				if (!mPC.GetIsVoicePause()) {
					mPC.PlayCtrlMediaStream(0, 1);
					mPC.CloseAudio();
					operationListener.operateSound(false);
					audioList.put(getGlobalPos(mCurrentPos, false), false);
				}
				mPC.SetPPtMode(true);
				mPC.StartPPTAudio();

			} else {// 停止对讲
				mPC.StopPPTAudio();
				operationListener.operateMic(false);

			}
		}

	}

	@Override
	public void onClick(View v) {
		// The activity is cast lazily on the first click; the device icon opens the multiple
		// chooser and the menu icon toggles the activity's menu.
		if (activity == null) {
			activity = (MainActivity) getActivity();
		}
		if (v == ivDevice) {
			selectDevice(ChoiceMode.MULTIPLE);
		} else if (v == ivMenu) {
			activity.toggle();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isSelectingDev = false;
		// isSelectingDev is cleared first so the next onPause stops everything again.
		if (requestCode == this.requestCode) {// 200多个设备选择，201单个设备选择
			if (resultCode == 200) {

				if (data != null) {
					// Result 200 replaces all devices in list order from position 0. It fetches
					// each device's full info, clears stopping flags and rebuilds from position 0;
					// isRestart false makes the next onResume skip its own rebuild.
					mDeviceList.clear();
					mAllStop = false;
					@SuppressWarnings("unchecked")
					List<Device> devicelist = (List<Device>) data
							.getSerializableExtra("selectedDevices");
					isRestart = false;
					for (int i = 0; i < devicelist.size(); i++) {
						Device device = devicelist.get(i);
						DeviceHelper.getInstance().getDeviceAllInfo(device,
								false, new LoadListenerImpl() {});

						mDeviceList.put(i, device);

						// SparseBooleanArray.get returns false for positions never flagged.
						if (isNeedStopList.get(i)) {
							isNeedStopList.put(i, false);

						}

					}
					mPlayWindow.setWindowNum(mPlayWindow.getWindowNum(), 0,
							true, true, -1);

				}

			} else if (resultCode == 201) {
				@SuppressWarnings("unchecked")
				List<Device> devicelist = (List<Device>) data
						.getSerializableExtra("selectedDevices");
				Device device = devicelist.get(0);
				// 获取设备其它信息保存到本地
				DeviceHelper.getInstance().getDeviceAllInfo(device, false,
						new LoadListenerImpl() {});
				// Result 201 puts one device at the chosen window (lastPosition in single-window
				// mode); after a full stop the whole list is cleared first, so only this device
				// remains.
				if (mAllStop) {
					mDeviceList.clear();
					mAllStop = false;
				}
				int position;
				if (mPlayWindow.getWindowNum() == 1) {
					position = lastPosition;
				} else {
					position = mCurrentPos + (currentPage * mPlayWindow.getWindowNum());
				}
				if (isNeedStopList.get(position)) {
					isNeedStopList.put(position, false);
				}
				mDeviceList.put(position, device);
				LogUtils.i("device list.size = " + mDeviceList.size()
						+ ";currentPage=" + currentPage + ";position="
						+ position);
				isRestart = false;
				// The rebuild passes the adapter's current page count, so the pages do not shrink.
				mPlayWindow.setWindowNum(mPlayWindow.getWindowNum(), position,
						true, true, mPlayAdapter.pageCount());
			}
			operationListener.operateCloseOrPlay(true);// 此时全部停止按钮一直可用

		}
	}

	public void restoreFirstPage() {
		currentPage = 0;
		mPagedDragDropGrid.restoreCurrentPage(currentPage);

	}

	public void setOperationListener(SimpleOperationListener operationListener) {
		this.operationListener = operationListener;

	}

	public boolean setPlayMode(PlayMode playMode) {

		boolean isModeChanged = false;
		// Returns whether the mode changed. The title and vertical menu follow the mode, and the
		// zoom attacher is cleaned up on any change, since onWndNumChanged builds a new one in
		// zoom mode.
		if (this.playMode != playMode) {

			if (playMode == PlayMode.PTZ) {
				initAppTitle(mView, getString(R.string.real_preview_cloud),
						2);
				mVerticalMenu.showDirection();
			} else if (playMode == PlayMode.DigitalZoom) {
				initAppTitle(mView, getString(R.string.real_preview_zoom),
						2);
				mVerticalMenu.hiddenRight();
			} else {
				mVerticalMenu.showWindows();
				initAppTitle(mView, getString(R.string.real_preview_menu),
						3);
			}
			LogUtils.i("cleanup before");
			if (mAttacher != null) {
				mAttacher.cleanup();
				mAttacher = null;
			}
			LogUtils.i("cleanup after");
			this.playMode = playMode;
			boolean isScrollAble;
			if (playMode == PlayMode.Other) {
				isScrollAble = true;
			} else {
				isScrollAble = false;
			}
			// 只有普通模式可以翻页
			mPagedDragDropGrid.setScrollAble(isScrollAble);
			isModeChanged = true;
		}

		return isModeChanged;
	}

	/**
	 * Polls in one of two ways: in PTZ and zoom modes only the selected core mPC, otherwise every
	 * core plus an all-stopped summary.
	 */
	class StateThread implements Runnable {

		@Override
		public void run() {
			// Runs on executorService until onPause or onDestroyView clears isRun, or until the next
			// onResume starts a new one. Each pass posts status messages (what 0) to the handler,
			// then sleeps 500 ms.
			while (isRun && stateThread == this) {
				// No reports go out while windows are being rearranged or when no core exists.
				if (!isChangeWindow && pcList.size() != 0) {
					// A missing or non-playing selected core asks the handler to reset cloud mode;
					// with no core at all it sleeps and tries again.
					if (playMode == PlayMode.PTZ
							|| playMode == PlayMode.DigitalZoom) {// 云台方式
						if (mPC != null) {// 添加在云台前先增加pc实例
							if (mPC.PlayCoreGetCameraPlayerState() != 2) {
								handler.sendEmptyMessage(1638);
							}

						} else {

							handler.sendEmptyMessage(1638);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								e.printStackTrace();
							}
							continue;
						}

						Message msg = Message.obtain();
						msg.what = 0;
						// The report's position is page times count plus index, the same value
						// handler case 0 compares with the selected window.
						msg.arg1 = mPC.PlayCoreGetCameraPlayerState();
						msg.arg2 = currentPage * mPlayWindow.getWindowNum()
								+ mCurrentPos;

						Bundle bundle = new Bundle();
						bundle.putInt("fps", mPC.GetPlayFrameRate());
						bundle.putInt("kbps", mPC.GetFrameBitRate());
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else {
						// Works on a copy so changes made to pcList on the main thread during this
						// loop do not disturb the iteration; the main thread changes pcList only
						// while holding its lock.
						LinkedHashMap<Integer, PlayerCore> tempPcList = new LinkedHashMap<Integer, PlayerCore>();
						synchronized (pcList) {
							tempPcList.putAll(pcList);
						}
						boolean isAllStop = true;
						Iterator<Integer> it = tempPcList.keySet().iterator();
						while (it.hasNext()) {
							Integer position = it.next();

							Message msg = Message.obtain();
							msg.what = 0;
							PlayerCore pc = tempPcList.get(position);
							if (pc != null) {

								int state = pc.PlayCoreGetCameraPlayerState();
								msg.arg1 = state;
								msg.arg2 = position;

								Bundle bundle = new Bundle();
								bundle.putInt("fps", pc.GetPlayFrameRate());
								bundle.putInt("kbps", pc.GetFrameBitRate());
								msg.setData(bundle);
								handler.sendMessage(msg);

								// Example: states 4, 0 and 4 leave isAllStop true; one state 2, or
								// an empty device list, makes it false.
								if ((state != 4 && state != 0)
										|| mDeviceList.isEmpty()) {
									isAllStop = false;
								}

							}
						}

						// Sent after each pass's per-core reports, so the close-or-play button
						// follows the latest states.
						handler.sendMessage(Message.obtain(handler, 1,
								isAllStop));

						tempPcList.clear();
					}
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			LogUtils.e("stateThread stop");
		}
	}

}
