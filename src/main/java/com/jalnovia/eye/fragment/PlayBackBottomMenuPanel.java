/*
 * Bottom control bar of the playback screen, hosted as a child of a PlaybackFragment and
 * forwarding capture, record, sound, pause, picture stepping, digital zoom and close to that
 * parent. onCreateView inflates the layout, wires clicks and scrolls to this fragment, and
 * registers a one-shot layout listener that records the scroll panel widths. It also hands the
 * parent a SimpleOperationListener so record, sound and pause state flow back into the button
 * images. The static mIsPicZoomMode, read together with PlaybackFragment.mIsPictureMode, decides
 * between video zoom through the parent's play mode and picture zoom through a PhotoViewAttacher
 * on the selected cell.
 */
package com.jalnovia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.listener.OnMenuScrollListener;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;
import com.jalnovia.eye.utils.DensityUtil;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.MenuScrollPanel;
import com.jalnovia.eye.widget.MyImageView;
import com.jalnovia.eye.widget.photoview.PhotoViewAttacher;

public class PlayBackBottomMenuPanel extends Fragment implements
		ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnTouchListener, OnMenuScrollListener {

	/**
	 * Static, so it is shared by all instances and outlives the view; set true on entering picture
	 * zoom, cleared by exitZoomMode and by the close button.
	 */
	public static boolean mIsPicZoomMode = false;
	/**
	 * Set from getParentFragment in onCreateView; onClick fetches it again if it is null.
	 */
	private PlaybackFragment parent;
	private View mView;
	private MenuScrollPanel hsView;
	private int hsWidth; // 菜单栏宽度
	/**
	 * Width of the scroll panel's first child, captured in onGlobalLayout; with hsWidth it gives
	 * the right-hand scroll limit used in onScroll, and both stay zero until that first layout
	 * pass.
	 */
	private int contentWidth;
	private ViewTreeObserver vto;
	// 底部
	// scrollview拉动箭头
	private ImageView leftPull;
	private ImageView rightPull;
	// 按钮
	private ImageView ivCapture;
	private ImageView ivRecord;
	private ImageView ivSound;
	private ImageView ivPause;
	private ImageView ivClose;
	private ImageView ivZoom;
	private ImageView ivForward;
	private ImageView ivBackward;

	/**
	 * Both edges are 10 dp in pixels; a scroll offset closer than this to either end counts as
	 * being at that end.
	 */
	private int leftEdge;
	private int rightEdge;

	private SimpleOperationListener operationListener;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.playback_bottom_menu, container,
				false);
		leftEdge = dip2px(getActivity(), 10);
		rightEdge = dip2px(getActivity(), 10);
		// Order matters: initview must find hsView and the buttons before addListener uses them
		// and before the layout observer is taken from hsView.
		initview();
		addListener();
		vto = hsView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
		// parent must be set here because the operation listener is handed to it below.
		parent = (PlaybackFragment)this.getParentFragment();
		// 添加监听事件
		operationListener = new SimpleOperationListener() {

			// The callbacks only swap images: the pressed-look drawable while active, the normal
			// selector otherwise.
			@Override
			public void operateRecord(boolean isRecord) {
				if (isRecord) {
					ivRecord.setImageResource(R.drawable.live_btn_record_pre);
				} else {
					ivRecord.setImageResource(R.drawable.selector_playback_btn_record);
				}

			}

			@Override
			public void operateSound(boolean isOpen) {
				if (isOpen) {
					ivSound.setImageResource(R.drawable.playback_btn_sound_pre);
				} else {
					ivSound.setImageResource(R.drawable.selector_playback_btn_sound);
				}

			}

			@Override
			public void operateCloseOrPlay(boolean isPlay) {

			}

			@Override
			public void operatePauseOrResume(boolean isResume) {
				// Resumed playback shows the play image, paused shows the stop image.
				if (isResume) {
					ivPause.setImageResource(R.drawable.selector_playback_btn_play);
				} else {
					ivPause.setImageResource(R.drawable.selector_playback_btn_stop);
				}
			}

			// Leaving cloud mode reuses exitZoomMode; lastMode is passed along but exitZoomMode
			// does not read it.
			@Override
			public void operateCloudMode(BaseWindowFragment.PlayMode lastMode) {
				exitZoomMode(lastMode);
			}
		};
		parent.setOperationListener(operationListener);
		return mView;
	}

	/**
	 * Picture mode hides record and sound and shows previous/next; on API 16 and below the scroll
	 * panel is asked to lay out again after the visibility changes.
	 */
	public void switchToPictureMode(){
		ivRecord.setVisibility(View.GONE);
		ivBackward.setVisibility(View.VISIBLE);
		ivSound.setVisibility(View.GONE);
		ivForward.setVisibility(View.VISIBLE);
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
			hsView.requestLayout();
		}
	}

	public void switchToRecordMode(){
		ivRecord.setVisibility(View.VISIBLE);
		ivBackward.setVisibility(View.GONE);
		ivSound.setVisibility(View.VISIBLE);
		ivForward.setVisibility(View.GONE);
	}

	private void addListener() {
		ivCapture.setOnClickListener(this);
		ivRecord.setOnClickListener(this);
		ivSound.setOnClickListener(this);
		ivPause.setOnClickListener(this);
		ivClose.setOnClickListener(this);
		ivZoom.setOnClickListener(this);
		ivBackward.setOnClickListener(this);
		ivForward.setOnClickListener(this);
		hsView.setScrollListener(this);
	}

	private void initview() {
		hsView = (MenuScrollPanel) mView.findViewById(R.id.hscroll_layout);
		leftPull = (ImageView) mView.findViewById(R.id.leftpull);
		rightPull = (ImageView) mView.findViewById(R.id.rightpull);
		ivCapture = (ImageView) mView.findViewById(R.id.menu_capture);
		ivRecord = (ImageView) mView.findViewById(R.id.menu_record);
		ivSound = (ImageView) mView.findViewById(R.id.menu_sound);
		ivPause = (ImageView) mView.findViewById(R.id.menu_pause);
		ivClose = (ImageView) mView.findViewById(R.id.menu_close);
		ivZoom = (ImageView) mView.findViewById(R.id.menu_digitalZoom);
		ivBackward = (ImageView) mView.findViewById(R.id.menu_backward);
		ivForward = (ImageView) mView.findViewById(R.id.menu_forward);
	}

	/**
	 * Item width is Constants.sWidth / 5 in portrait or / 6 in landscape, and the row is six items
	 * wide; for example 1080 px portrait gives 216 px items and a 1296 px row, wider than the
	 * screen, so it scrolls. Every child of the row gets menuWidth whatever its visibility.
	 */
	private void measureChild() {

		int width = Constants.sWidth;
		LogUtils.i("width="+width);
		int menuWidth = 0;
		boolean isPort = Utils.isPortait(this.getActivity());
		// 如果是竖屏，占总屏幕五分之一
		if(isPort)
		{
			menuWidth = width/5;
		}else{ // 如果是横屏，占总屏幕六分之一
			menuWidth = width/6;
		}
		int menuCount = 6;
		int totleWidth = menuWidth * menuCount;

		ViewGroup menuLayout = (ViewGroup) hsView.getChildAt(0);
		ViewGroup.LayoutParams params = menuLayout.getLayoutParams();
		params.width = totleWidth;
		menuLayout.setLayoutParams(params);
		int count = menuLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = menuLayout.getChildAt(i);
			ViewGroup.LayoutParams childParams = child.getLayoutParams();
			childParams.width = menuWidth;
			child.setLayoutParams(childParams);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// The listener removes itself first so the widths are read only once; below API 16 only
		// the older method name exists.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			hsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			hsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		contentWidth = hsView.getChildAt(0).getWidth();
		hsWidth = hsView.getWidth();
	}

	public int dip2px(Context context, float dpValue) {
		return DensityUtil.dip2px(context, dpValue);
	}

	@Override
	public void onClick(View v) {
		if(parent == null){ 
			parent = (PlaybackFragment)this.getParentFragment();
		}
		switch (v.getId()) {
		case R.id.menu_capture:
			// capture
			parent.capture();
			break;
		case R.id.menu_record:
			// record
			parent.record();
			break;
		case R.id.menu_sound:
			// sound及按钮图片
			parent.OpenOrCloseSound(false);
			break;
		case R.id.menu_pause:
			// pause及按钮图片),同时暂停和继续
			parent.pauseOrResumePlay(false);
			break;
		case R.id.menu_digitalZoom:
			// digital zoom 及按钮图片
			// 判断当前情况 图片还是视频 ，单通道还是多通道
			if (parent.isZoomMode() || mIsPicZoomMode) { // 图片或者视频的电子放大
				if (PlaybackFragment.mIsPictureMode) { // 图片情况
					// 退出电子放大能力
					exitZoomMode(null);
					parent.refreshRlList();
					// After leaving picture zoom, each of the four windows whose picture is
					// playing gets its label redrawn as playing (2) or paused (6), depending on
					// pausePlayList.
					for(int i=0; i<4; i++)
					{
						if(PlaybackFragment.picIsPlayingList.get(i)) // 图片正在下载或播放
						{
							if(!parent.pausePlayList.get(i)) // 图片未暂停
							{
								parent.showState(i, parent.getString(R.string.playing), parent.rlGroupList.get(i), 2);
							}else{
								parent.showState(i, parent.getString(R.string.pause), parent.rlGroupList.get(i), 6);
							}	
						}
					}
				} else 
				{
					exitZoomMode(null);
				}
			} else {// 进入电子放大
				if(PlaybackFragment.mIsPictureMode){
					// getGlobalPos(mCurrentPos, false) maps the selected cell to its index in the
					// per-window lists; picture zoom starts only if that window's picture is
					// downloading or playing.
					if(PlaybackFragment.picIsPlayingList.get(parent.getGlobalPos(parent.mCurrentPos, false))) // 图片正在下载或播放
					{
						mIsPicZoomMode = true;
						// 隐藏预览播放面板
						parent.showScalePanel(false);
						parent.mPagedDragDropGrid.notifyDataSetChanged(false);
						RelativeLayout ll = (RelativeLayout) parent.mPagedDragDropGrid.getChildAtPos(parent.getGlobalPos(parent.mCurrentPos, false));

						ViewGroup group = (ViewGroup)ll.getChildAt(0);
						// The attacher wraps the first image inside the cell's first child group;
						// exitZoomMode and close call cleanup on it.
						parent.mAttacher = new PhotoViewAttacher((MyImageView) group.getChildAt(0));
						parent.selectWindow(1);
						parent.ivDevice.setVisibility(View.GONE);
						parent.ivMenu.setVisibility(View.GONE);
						parent.tvDigitForPic.setVisibility(View.VISIBLE);
						parent.hideAddButton(parent.rlGroupList.get(parent.getGlobalPos(parent.mCurrentPos, false)));
						ivZoom
								.setImageResource(R.drawable.live_btn_dzoom_pre);
						parent.refreshRlList();
						if(!parent.pausePlayList.get(parent.getGlobalPos(parent.mCurrentPos, false))) { // 图片未暂停
							parent.showState(parent.getGlobalPos(parent.mCurrentPos, false), parent.getString(R.string.playing), parent.rlGroupList.get(parent.getGlobalPos(parent.mCurrentPos, false)), 2);
						}else{
							parent.showState(parent.getGlobalPos(parent.mCurrentPos, false), parent.getString(R.string.pause), parent.rlGroupList.get(parent.getGlobalPos(parent.mCurrentPos, false)), 6);
						}
					}
				}else{
					// Video zoom is entered only during playback: play mode becomes DigitalZoom
					// and selectWindow(1) is called, which exitZoomMode later turns back to 4.
					if (parent.isPlaying()) //正在播放过程中更改电子放大能力
					{
						parent.setPlayMode(BaseWindowFragment.PlayMode.DigitalZoom);
						parent.selectWindow(1);
						ivZoom.setImageResource(R.drawable.live_btn_dzoom_pre);
						parent.showScalePanel(false); // 隐藏预览播放面板
					}
				}
			}
			break;
		case R.id.menu_backward:
			// backward
			parent.playPrevPic();
			break;
		case R.id.menu_forward:
			// forward
			parent.playNextPic();
			break;
		case R.id.menu_close:
			// close 关闭播放界面，释放资源
			if(parent.isZoomMode()){
				exitZoomMode(null);
			}
			if(PlaybackFragment.mIsPictureMode){
				mIsPicZoomMode = false;
				if(parent.mAttacher != null){
					parent.mAttacher.cleanup();
				}
				parent.ivDevice.setVisibility(View.VISIBLE);
				parent.ivMenu.setVisibility(View.VISIBLE);
				parent.tvDigitForPic.setVisibility(View.GONE);
				parent.ivPicPlay.setVisibility(View.VISIBLE);
				parent.ivRecordPlay.setVisibility(View.VISIBLE);
				ivZoom.setImageResource(R.drawable.selector_bottom_dzoom);
				boolean isPort = Utils.isPortait(this.getActivity());
				// 如果是竖屏，显示面板
				if(isPort)
				{
					parent.showScalePanel(true);
				}
				parent.selectWindow(4);
			}
			// operateCloseOrPlay has an empty body in the listener built in onCreateView.
			operationListener.operateCloseOrPlay(false);
			// 停止已经播放的
			parent.stopAll(false, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Video path asks the parent for play mode Other and resets the button and window only if that
	 * call returns true; picture path acts only while mIsPicZoomMode is set, releasing the
	 * attacher and showing the controls that zoom hid. The scale panel comes back only in
	 * portrait.
	 */
	public void exitZoomMode(BaseWindowFragment.PlayMode lastMode) 
	{
		if (!PlaybackFragment.mIsPictureMode) {
			boolean setSuc = parent.setPlayMode(BaseWindowFragment.PlayMode.Other);
			if(setSuc)
			{
				if(!PlaybackFragment.mIsPictureMode){
					ivZoom
							.setImageResource(R.drawable.selector_bottom_dzoom);
					parent.selectWindow(4);
					boolean isPort = Utils.isPortait(this.getActivity());
					// 如果是竖屏，显示面板
					if(isPort)
					{
						parent.showScalePanel(true);
					}
				}
			}
		} else {
			if (mIsPicZoomMode) {
				parent.mAttacher.cleanup();
				mIsPicZoomMode = false;
				parent.selectWindow(4);
				parent.ivDevice.setVisibility(View.VISIBLE);
				parent.ivMenu.setVisibility(View.VISIBLE);
				parent.tvDigitForPic.setVisibility(View.GONE);
				parent.ivPicPlay.setVisibility(View.VISIBLE);
				parent.ivRecordPlay.setVisibility(View.VISIBLE);
				ivZoom.setImageResource(R.drawable.selector_bottom_dzoom);

				boolean isPort = Utils.isPortait(this.getActivity());
				// 如果是竖屏，显示面板
				if(isPort)
				{
					parent.showScalePanel(true);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true, so every event on a view this is set on is consumed.
		return true;
	}

	@Override
	public void onScroll(int scrollX) {
		// Item widths are recomputed on every scroll, so an orientation change takes effect on the
		// next scroll.
		measureChild(); // 设置宽度
		// 如果是横屏，不显示两侧箭头
		if(!Utils.isPortait(getActivity()))
		{
			leftPull.setVisibility(View.GONE);
			rightPull.setVisibility(View.GONE);
			return;
		}
		// 如果在最左边，显示右面按钮
		if (scrollX == 0) {
			leftPull.setVisibility(View.GONE);
			rightPull.setVisibility(View.VISIBLE);
		} else if (scrollX < leftEdge) {
			leftPull.setVisibility(View.GONE);
			rightPull.setVisibility(View.VISIBLE);
		} else if (scrollX >= leftEdge
				&& scrollX <= contentWidth - hsWidth - rightEdge) {
			leftPull.setVisibility(View.VISIBLE);
			rightPull.setVisibility(View.VISIBLE);
		} else if (scrollX > contentWidth - hsWidth - rightEdge) {
			leftPull.setVisibility(View.VISIBLE);
			rightPull.setVisibility(View.GONE);
		}
	}

	/**
	 * Left empty; arrow state is handled entirely in onScroll.
	 */
	@Override
	public void onScrollCompeleted() {

	}

}
