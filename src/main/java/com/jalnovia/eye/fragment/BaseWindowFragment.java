package com.jalnovia.eye.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.adapter.PlayAdapter;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.entity.Player;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.FileUtils;
import com.jalnovia.eye.utils.SdCard;
import com.jalnovia.eye.widget.CircleFlowIndicator;
import com.jalnovia.eye.widget.PTZView;
import com.jalnovia.eye.widget.photoview.PhotoViewAttacher;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state and helpers of the two player screens (live preview and remote playback): the
 * cores per global window position, the selected window, recording, audio, speed label and the
 * queue that stops cores off the UI thread.
 */
public abstract class BaseWindowFragment extends BaseFrg implements Player.StopListener {

	public enum PlayMode {
		Other, PTZ, DigitalZoom
	}

	/** Stops cores one after another, off the UI thread. */
	private static final ExecutorService stopQueue = Executors.newSingleThreadExecutor();

	protected PlayMode playMode = PlayMode.Other;
	protected Player mPlayer = new Player();
	protected LinkedHashMap<Integer, PlayerCore> pcList = mPlayer.getPlayer();
	protected PlayerCore mPC;
	protected int mCurrentPos, currentPage, lastPos = -1;
	protected PlayWindow mPlayWindow;
	protected PlayAdapter mPlayAdapter;
	protected PagedDragDropGrid mPagedDragDropGrid;
	protected ViewGroup bottomLayout, titleLayout;
	protected TextView tvSpeed;
	protected CircleFlowIndicator indicator;
	protected SimpleOperationListener operationListener = new SimpleOperationListener();
	protected SimpleOperationListener mVerticalOperationListener = new SimpleOperationListener();
	protected PTZView ptzView;
	protected boolean isAttach, isRun, isFirstAudioOpen = true;
	protected SparseArray<PlayerCore> recorderCores = new SparseArray<PlayerCore>();
	protected SparseBooleanArray audioList = new SparseBooleanArray();
	protected SparseArray<String> lastDes = new SparseArray<String>();
	protected PhotoViewAttacher mAttacher;
	protected String imageDir, videoDir, imageDirForChannelImg, sdCardPath;
	protected ExecutorService executorService = ThreadPool.getInstance().getExecutorService();
	protected MainActivity activity;

	{
		mPlayer.setListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdCardPath = SdCard.getInstance().getSdCardPath();
		imageDir = sdCardPath + "/" + getString(R.string.app_name) + "/image/";
		videoDir = sdCardPath + "/" + getString(R.string.app_name) + "/video/";
		FileUtils.mkdir(imageDir);
		FileUtils.mkdir(videoDir);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvSpeed = (TextView) view.findViewById(R.id.tv_speed);
	}

	/** Landscape is the full-screen layout. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getView() != null) {
			setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	protected abstract void setFullScreen(boolean isFull);

	public abstract void selectSingleDevice(int pagePos);

	/** Told by the grid adapter that a layout starts; the screens that need it override this. */
	public void onStarted(int num) {
	}

	/** Told by the grid adapter that a layout is done; the screens that need it override this. */
	public void onCompleted(boolean isPlay) {
	}

	/** Drops the cores at positions from limit on; the preview overrides it. */
	public void clearMore(int limit) {
	}

	/** Queues the core to be stopped off the UI thread; null and repeated cores are allowed. */
	@Override
	public void addNeedStopedPc(final PlayerCore pc) {
		if (pc == null) {
			return;
		}
		stopQueue.execute(new Runnable() {
			@Override
			public void run() {
				pc.Stop();
			}
		});
	}

	/**
	 * With isViewPos false an index on the current page (or a global position of this page)
	 * becomes a global position; with true a global position becomes its index on the page.
	 */
	public int getGlobalPos(int pos, boolean isViewPos) {
		int num = mPlayWindow.getWindowNum();
		if (isViewPos) {
			return pos % num;
		}
		return currentPage * num + pos % num;
	}

	public boolean isPTZMode() {
		return playMode == PlayMode.PTZ;
	}

	public boolean isOtherMode() {
		return playMode == PlayMode.Other;
	}

	public boolean isZoomMode() {
		return playMode == PlayMode.DigitalZoom;
	}

	public boolean isPlaying() {
		return mPC != null && mPC.PlayCoreGetCameraPlayerState() == 2;
	}

	/** Highlights the window at the global position and makes it the selected one. */
	public void changeSelectedWndBGColor(int globalPos) {
		int num = mPlayWindow.getWindowNum();
		Constants.selectedPos = new ItemPosition(globalPos / num, globalPos % num, globalPos);
		for (int i = 0; i < num; i++) {
			View cell = mPagedDragDropGrid.getChildAtPos(currentPage * num + i);
			if (cell != null) {
				cell.setBackgroundResource(currentPage * num + i == globalPos ? R.color.window_selected
						: R.color.window_unselected);
			}
		}
	}

	/** Only the selected window may sound, and only when its sound was switched on. */
	public void openAudio(int globalPos) {
		if (lastPos == globalPos && !isFirstAudioOpen) {
			return;
		}
		lastPos = globalPos;
		isFirstAudioOpen = false;
		for (Map.Entry<Integer, PlayerCore> e : pcList.entrySet()) {
			PlayerCore pc = e.getValue();
			if (pc == null || pc.PlayCoreGetCameraPlayerState() != 2) {
				continue;
			}
			if (e.getKey() == globalPos && audioList.get(globalPos, false)) {
				pc.PlayCtrlMediaStream(1, 1);
				pc.OpenAudio();
			} else if (!pc.GetIsVoicePause()) {
				pc.PlayCtrlMediaStream(0, 1);
				pc.CloseAudio();
			}
		}
	}

	/** Sound and talk icons follow the selected core. */
	public void correctSoundAndMicStatus() {
		boolean sound = mPC != null && !mPC.GetIsVoicePause();
		boolean mic = mPC != null && mPC.GetIsPPT();
		operationListener.operateSound(sound);
		operationListener.operateMic(mic);
		mVerticalOperationListener.operateSound(sound);
		mVerticalOperationListener.operateMic(mic);
	}

	public void setSpeed(int fps, int kbps) {
		if (tvSpeed != null) {
			tvSpeed.setText(getString(R.string.speed, fps, kbps));
		}
	}

	/** Starts recording the selected window, or ends its recording. */
	public void record() {
		int pos = getGlobalPos(mCurrentPos, false);
		if (mPC == null) {
			return;
		}
		if (mPC.GetIsSnapVideo()) {
			mPC.SetSnapVideo(false);
			removeRecordeStatusIcon(pos, true);
			operationListener.operateRecord(false);
			toast(format(getString(R.string.end_record), videoDir));
		} else if (mPC.GetPlayerState() == 1) {
			mPC.SetVideoPath(videoDir);
			mPC.SetSnapVideo(true);
			if (mPC.GetIsSnapVideo()) {
				recorderCores.put(pos, mPC);
				RelativeLayout rl = getCellLayout(pos);
				if (rl != null && rl.findViewById(R.id.record_icon) == null) {
					ImageView icon = new ImageView(getActivity());
					icon.setId(R.id.record_icon);
					icon.setImageResource(R.drawable.live_icon_record);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							Constants.playImageViewWidth / 8, Constants.playImageViewWidth / 8);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rl.addView(icon, lp);
				}
				operationListener.operateRecord(true);
			}
		}
	}

	/** Ends the recording of the window at index (a global position), e.g. when its stream stops. */
	public void removeRecord(int index) {
		PlayerCore pc = recorderCores.get(index);
		if (pc != null) {
			pc.SetSnapVideo(false);
			removeRecordeStatusIcon(index, true);
		}
	}

	/**
	 * Removes the recording icon of the window at the global position; with isEnded the window's
	 * recorder entry goes too.
	 */
	public void removeRecordeStatusIcon(int globalPos, boolean isEnded) {
		RelativeLayout rl = getCellLayout(globalPos);
		if (rl != null) {
			View icon = rl.findViewById(R.id.record_icon);
			if (icon != null) {
				rl.removeView(icon);
			}
		}
		if (isEnded) {
			recorderCores.remove(globalPos);
		}
	}

	/** Removes the recording icon of the window at an index of the current page. */
	public void removeRecordIcon(int viewPos) {
		removeRecordeStatusIcon(getGlobalPos(viewPos, false), false);
	}

	private RelativeLayout getCellLayout(int globalPos) {
		View cell = mPagedDragDropGrid == null ? null : mPagedDragDropGrid.getChildAtPos(globalPos);
		return cell == null ? null : (RelativeLayout) cell.findViewById(R.id.rl);
	}

	/** Translucent (full screen) or opaque background of a menu or panel. */
	public void setAlpha(View view, boolean isTransparent, boolean isBottom) {
		int alpha;
		if (isTransparent) {
			if (isBottom) {
				view.setBackgroundColor(Color.parseColor("#322D28"));
				alpha = 150;
			} else {
				alpha = 100;
			}
		} else {
			if (isBottom) {
				view.setBackgroundColor(getResources().getColor(R.color.bottom_menu_bg));
			} else {
				view.setBackgroundColor(Color.WHITE);
			}
			alpha = 255;
		}
		view.getBackground().setAlpha(alpha);
	}

	/** Keeps the view above the bottom menu, or lets it sit over it. */
	public void setAbove(View view, boolean isAbove) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE, isAbove ? R.id.menu_layout_container : 0);
		view.setLayoutParams(lp);
	}
}
