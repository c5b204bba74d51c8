/*
 * Plays back recorded video and picture slideshows from remote devices in a grid of up to four
 * windows, keyed everywhere by global window position 0 to 3. Devices picked in
 * SelectChannelActivity come back through onActivityResult. In record mode each one is searched
 * with searchRemoteFile, and playWithNoWindowChange posts handler messages that reach startPlay
 * and setPlayParams to start a PlayerCore. StateThread polls every 500 ms and posts one state
 * message per window; the handler moves the time scale, saves the play position, steps to the next
 * file and calls handleAccordingState to redraw that window's overlays. In picture mode
 * searchPicture schedules downloads, and a pool worker waits for each downloaded file name and
 * posts it to showPic. The per-window maps are shared by the UI thread, StateThread and pool
 * workers.
 */
package com.jalnovia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.Core.PlayerSearchCore;
import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.SelectChannelActivity;
import com.jalnovia.eye.adapter.PlayAdapter;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.entity.Picture;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.entity.Video;
import com.jalnovia.eye.listener.WindowNumListener;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.listener.impl.SimpleOperationListener;
import com.jalnovia.eye.listener.onLayoutListener;
import com.jalnovia.eye.sqlite.DbService;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.utils.FileUtils;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SdCard;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.utils.VideoUtil;
import com.jalnovia.eye.widget.MyImageView;
import com.jalnovia.eye.widget.ScalePanel;
import com.jalnovia.eye.widget.photoview.PhotoViewAttacher;
import com.jalnovia.eye.widget.playwindow.DragDropGrid;
import com.jalnovia.eye.widget.playwindow.OnItemClickListener;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class PlaybackFragment extends BaseWindowFragment implements View.OnClickListener, WindowNumListener, onLayoutListener, ScalePanel.OnValueChangeListener, View.OnTouchListener{
	
	/**
	 * Per-window flag: searchPicture's success sets it true, and deletion, stopAll and
	 * initParameter clear it. It is static, so every instance of the fragment shares it;
	 * onCreateView seeds all four windows with false.
	 */
	public static HashMap<Integer, Boolean> picIsPlayingList = new HashMap<Integer, Boolean>();
	private GestureDetector gestureScanner;
	/**
	 * Request code for the channel-selection activity; onActivityResult handles a result only when
	 * this value comes back.
	 */
	private final int requestCode = 100;
	public ThreadPool pool;
	/**
	 * Selected device per global window position. A stopAll worker iterates it on a pool thread
	 * while the UI thread may change it, which a ConcurrentHashMap allows without
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<Integer,Device> deviceList = new ConcurrentHashMap<Integer,Device>(); //设备列表
	private View mView;
	public ImageView ivMenu;
	public ImageView ivDevice;
	private ViewGroup titleLayout;
	public ImageView ivRecordPlay;
	public ImageView ivPicPlay;
	public TextView tvDigitForPic;
	private ChoiceMode mode;
	/**
	 * File type filter from the selection result (all types by default); searchRemoteFile copies
	 * it into each Video search.
	 */
	private int recordType ;
	/**
	 * Delay in milliseconds between scheduled picture downloads: the n-th download from the start
	 * index is posted n * 1000 ms later.
	 */
	private int picIntervalTime = 1000;
	long start;
	long end;
	
	private ScalePanel scalePanel;
	private Button scaleAdjustBtn;

	private int indexAfterChangeValue;
	/**
	 * Set by stopAll. While it is true, the state handler does not move the scale panel and the
	 * picture display loop breaks out. onActivityResult and a successful picture search clear it.
	 */
	private boolean mAllStop;
	/**
	 * Static, so the chosen mode outlives the view; onResume reads it to restore the mode buttons
	 * and bottom menu.
	 */
	public  static boolean mIsPictureMode=false;
	private String sdCardPath;
	
	/**
	 * Start index of the latest searchPicture call per window. An older display loop compares it
	 * with its own start index and posts nothing more once a newer search has replaced it.
	 */
	private  HashMap<Integer, Integer> mStartIndexList = new HashMap<Integer, Integer>();//起始索引 
	/**
	 * Number of pictures found per window; used as the upper bound in playNextPic and as the total
	 * in the "index/size" state text.
	 */
	private  HashMap<Integer, Integer> mPicSizeList = new HashMap<Integer, Integer>();
	private  HashMap<Integer, Boolean> preAndNextList = new HashMap<Integer, Boolean>();//存储每个窗口上一个或者下一个是否正在点击。初始化均为false
	/**
	 * Index of the picture now shown per window. Resume, prev/next and copyPic all start from it.
	 */
	private  HashMap<Integer, Integer> mIndexList = new HashMap<Integer, Integer>();//正在播放的索引，用以区分显示图片
	/**
	 * Per-window pause flag for picture mode. Scheduled downloads and the display loop check it on
	 * every step, so setting it freezes the slideshow.
	 */
	public   HashMap<Integer, Boolean> pausePlayList = new HashMap<Integer, Boolean>(); //存储每个窗口是否在暂停，用以区分是否响应暂停operation.初始化状态均为false
	public   HashMap<Integer,ImageView> imgViewList = new HashMap<Integer,ImageView>();
	public   HashMap<Integer,RelativeLayout> rlGroupList = new HashMap<Integer,RelativeLayout>();//用LLwindowgroup中photoview位于Relativelayout中，传了一个RL过去
	/**
	 * Search time range per window as strings. searchPicture parses them with Utils.strToDate, so
	 * each window can have its own range.
	 */
	public   HashMap<Integer,String> searchStartTimeList = new HashMap<Integer,String>();
	public   HashMap<Integer,String> searchEndTimeList = new HashMap<Integer,String>();
	public   HashMap<Integer,Calendar> calendarList = new HashMap<Integer,Calendar>();
	/**
	 * Set when the timeline is dragged in picture mode, which makes the running display loop
	 * break; the next search worker clears it again.
	 */
	public   HashMap<Integer,Boolean> isChangingValueList = new HashMap<Integer,Boolean>();
	
	/**
	 * Delayed download runnables posted for windows 0 to 3, one list per window, kept so they can
	 * later be removed from the handler.
	 */
	private  ArrayList<Runnable> runnablesList1 = new ArrayList<Runnable>();
	private  ArrayList<Runnable> runnablesList2 = new ArrayList<Runnable>();
	private  ArrayList<Runnable> runnablesList3 = new ArrayList<Runnable>();
	private  ArrayList<Runnable> runnablesList4 = new ArrayList<Runnable>();
	
	/**
	 * Picture search result per window, holding the list of picture files.
	 */
	private SparseArray<Picture> picsList = new SparseArray<Picture>();
	
	@SuppressLint("UseSparseArrays")
	private  HashMap<Integer,String> mPicMap0 = new HashMap<Integer,String>();
	private  HashMap<Integer,String> mPicMap1 = new HashMap<Integer,String>();
	private  HashMap<Integer,String> mPicMap2 = new HashMap<Integer,String>();
	private  HashMap<Integer,String> mPicMap3 = new HashMap<Integer,String>();


	/**
	 * Per-window map from picture index to that picture's start time, used when prev/next shows an
	 * already downloaded picture.
	 */
	private  HashMap<Integer,Calendar> mCalMap0 = new HashMap<Integer,Calendar>();
	private  HashMap<Integer,Calendar> mCalMap1 = new HashMap<Integer,Calendar>();
	private  HashMap<Integer,Calendar> mCalMap2 = new HashMap<Integer,Calendar>();
	private  HashMap<Integer,Calendar> mCalMap3 = new HashMap<Integer,Calendar>();

	
	/**
	 * Failure count per window. dealPlayFail reconnects when the count is a multiple of 3 and
	 * below 10, a playing state removes the entry, and isRetrying uses it to hide the connecting
	 * overlay during retries.
	 */
	private SparseArray<Integer> reTryList = new SparseArray<Integer>();
	/**
	 * Global position of the window shown while one window fills the grid; -1 when several windows
	 * are shown.
	 */
	private int lastPosition = -1;
	/**
	 * Window count before switching to a single window, so a double tap can switch back to it.
	 */
	private int lastWindowNum = -1;
	/**
	 * Cleared by onPause and onDestroyView; it ends StateThread and makes the handler drop state
	 * messages.
	 */
	private boolean isRun = true;
	/** The state thread that onResume started last; an older one ends at its next pass. */
	private StateThread stateThread;
	/**
	 * Set while the selection activity is open, so the onPause that follows only stops recording
	 * and keeps playback alive.
	 */
	private boolean isSelectingDev = false;
	/**
	 * isCompleted and isPlay pass a start request from playWithNoWindowChange through message 564
	 * to message 837, which calls startPlay.
	 */
	private boolean isCompleted = false;
	private boolean isPlay = false;
	
	/**
	 * Runs on the UI thread. Message 0 updates one window's state, 291 finishes stopAll, 564 waits
	 * for isCompleted and then sends 837, 837 starts playback, 1110 shows a downloaded picture,
	 * and 1638 reapplies the current play mode.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// arg1 is the player's camera state and arg2 the global window position, both set
				// by StateThread.
				if (isRun) {
					int position = msg.arg2;
					int curPos = getGlobalPos(mCurrentPos, false);
					// isChangeWindow is true while a window is dragged or players are prepared, so
					// states are not acted on while positions move.
					if (!isChangeWindow) {
						if (Constants.isCliekedCancel) {
							stopAll(false,true);
							Constants.isCliekedCancel = false;
						}
						Video video = videoList.get(position);
						PlayerCore pc = pcList.get(position);
						openAudio(getGlobalPos(mCurrentPos, false));
						correctSoundAndMicStatus();

						// Timing is handled only for the state that handleAccordingState labels
						// playing, for a paused player, or for camera state 4 paired with a player
						// state other than 4. In that last case the end time of the file is used
						// and position tracking is skipped.
						if (video != null && pc != null && (pc.PlayCoreGetCameraPlayerState() == 2 || pc.IsPausing|| (pc.PlayCoreGetCameraPlayerState() ==4 && pc.GetPlayerState() != 4))) {// 正在播放才能时间矫验
							TVideoFile tFile = video.getCurrentFile();
							long currentPos = video.getCurrentPos();
							boolean isNeedSeek = video.isNeedSeekToStart();
							// Only the selected window drives the scale panel, and not while a
							// seek back to a saved position is pending, so the cursor does not
							// jump to the file start before the seek.
							if ((curPos == position && !isNeedSeek) && !mAllStop) {
								TVideoFile file = video.getCurrentFile(); 
								if (file != null) {
									int played = pc.GetCurrentPlayTime_Int();//播放时间
									Calendar calendar = VideoUtil.getFileStartTime(file);//视频开始时间
									if(pc.PlayCoreGetCameraPlayerState() ==4 && pc.GetPlayerState() != 4){
										calendar =  VideoUtil.getFileEndTime(file);
									}
									// Adds the played time as milliseconds to the file start; a
									// file starting at 10:00:00 with 90000 played puts the cursor
									// at 10:01:30.
									long currentTime = calendar.getTimeInMillis() + played;
									calendar.setTimeInMillis(currentTime);
									scalePanel.setTimeData(video.getData());
									scalePanel.setCalendar(calendar);
								}
							}
							if(pc.PlayCoreGetCameraPlayerState() ==4 && pc.GetPlayerState() != 4){
								
							}else{
								int currentPosTime=pc.GetCurrentPlayTime_Int();
								// After a reconnect the player must seek back to the saved
								// position. seek acts only in player state 1 and then zeroes the
								// seek value. The flag is cleared once the play time reaches the
								// saved position, and is otherwise checked again on the next 500
								// ms poll.
								if (video.isNeedSeekToStart()) {
									if (video.getSeek() > 0) {
										LogUtils.d("test seek before pc.GetCurrentPlayTime()="+ currentPosTime);
										seek(pc, currentPos,1,video);
										LogUtils.d("test seek after pc.GetCurrentPlayTime()="+ currentPosTime);
									}
									if (currentPosTime >= currentPos) {//防止seek失败，
										video.setNeedSeekToStart(false);
									}
								} else {
									// Saves the current play time so a later reconnect or window
									// switch can seek back to it.
									video.setCurrentPos(currentPosTime);//用来记录当前播放时间
								}
								// currentPos was read before the update above, so this compares
								// the previous poll's position with the file length. At the end of
								// a file it moves to the next file in the search result, or stops
								// the player after the last one.
								if (currentPos == pc.GetFileAllTime_Int()) {
									if (video.hasNext()) {
										reConnectThread( position, handler, pc, deviceList.get(position), video.next());
										video.setNeedSeekToStart(false);
										video.setCurrentPos(0);
									} else {// 如果播放到最后一个文件，停止播放
										addNeedStopedPc(pc);
										video.setNeedSeekToStart(false);
									}
								}
							}
						}
						// Runs for every polled window, including those that skipped the timing
						// block, so overlays follow the state.
						handleAccordingState(getActivity(), msg.arg1, position);
					}
				}
				break;
			case 291:
				// Sent by the stopAll worker after every player has been queued to stop. Without
				// needReplay the players and devices are dropped here on the UI thread.
				boolean needReplay = msg.getData().getBoolean("needReplay");
				boolean stopAll = msg.getData().getBoolean("stopAll");
				
				if (!needReplay) {
					mPlayer.clearAll();
					deviceList.clear();
				}
				LogUtils.i("handler StopAllCompleted");
				if(stopAll){
					if (isAdded()) {	
						// stopAll also sets the grid back to four windows, keeping lastPosition as
						// the selected window, provided the fragment is still attached.
						mPlayWindow.setWindowNum(4, lastPosition, true, false,-1);
					}	
				}
				// Removes a pending start request so a playback start queued before the stop does
				// not run after it.
				handler.removeMessages(564);
				break;
			case 564:
				// Re-posts itself until isCompleted is true, then hands over to 837 once; stopAll
				// clears isCompleted, which keeps the loop waiting until 291 removes it.
				if (isCompleted) {
					handler.sendEmptyMessage(837);
					isCompleted = false;
				} else {
					handler.sendEmptyMessage(564);
				}
				break;
			case 837:
				// A start request is ignored in picture mode, and isPlay is reset either way.
				if (!mIsPictureMode) {
					startPlay(isPlay);
				}
				isPlay = false;
				break;
			case 1110:
				// Posted by searchPicture's worker; the calendar is present only when the window
				// was selected when the message was built.
				Calendar calendar = (Calendar) msg.getData().getSerializable("calendar");
				int pos = msg.getData().getInt("position");
				String fileName = msg.getData().getString("fileName");
				Integer index = msg.getData().getInt("index");
				showPic(fileName, pos, calendar,index);
				break;
			case 1638:
				// Sent by StateThread in digital zoom when the selected player is not playing, and
				// reapplies the current play mode through the listener.
				operationListener.operateCloudMode(playMode);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Search result and playback progress (current file, position, pending seek) per global window
	 * position.
	 */
	private SparseArray<Video> videoList = new SparseArray<Video>();
	/**
	 * Id of the container that holds the bottom menu child fragment.
	 */
	private int contentId;// 工具栏id
	/**
	 * True during a drag and during preparePcList; StateThread and the state handler skip work
	 * while it is set.
	 */
	private boolean isChangeWindow = false;

	/**
	 * Search time range strings from the selection result, used by record-mode searches.
	 */
	String searchStartTime = "";
	String searchEndTime = "";
	/**
	 * Set by onActivityResult, so the onResume that follows starts searches for the new selection
	 * instead of replaying the old windows.
	 */
	private boolean mIsActivityResult = false;
	private PlayBackBottomMenuPanel bottomMenu;
	boolean isChangeScreen;
	public enum Type {
		REMOTE, LOCAL
	}

	/**
	 * Order matters here. The pool and per-window defaults come first, then the download folder,
	 * then PlayWindow with this fragment as listener, and initView builds the grid and its adapter
	 * from mPlayWindow before the grid is set to four windows. Last, the bottom menu is added as a
	 * child fragment into contentId.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_playback, container, false);
		activity = (MainActivity) getActivity();
		pool = ThreadPool.getInstance();
		executorService = pool.getExecutorService();
		Constants.isInPreviewOrPlaybackModule = true;
		// Seeds all four windows because later code unboxes get() results directly, for example
		// pausePlayList.get(position) inside an if, which would throw on a missing key.
		for(int i=0;i < 4;i++){
			picIsPlayingList.put(i, false);
			pausePlayList.put(i, false);
			preAndNextList.put(i, false);
			isChangingValueList.put(i, false);
			mIndexList.put(i, 0);
		}
		
		// showPicture and copyPic build picture paths from this folder; with no SD card only a
		// toast is shown and the folder stays unset.
		if(SdCard.getInstance().isAvailable()){
			sdCardPath = SdCard.getInstance().getSdCardPath();
			Constants.downloadDir = sdCardPath + "/" + getString(R.string.app_name) + "/load_pic/";
			FileUtils.mkdir(Constants.downloadDir);
		}else{
			toast(getString(R.string.no_sdcard));
		}
		
		mPlayWindow = new PlayWindow();
		mPlayWindow.setListener(this);
		gestureScanner = new GestureDetector(getActivity(),new MySimpleGesture());
		
		initView();
		mPlayWindow.setWindowNum(4, 0, false, true, -1);
		// 显示工具栏
		bottomMenu = new PlayBackBottomMenuPanel();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(contentId, bottomMenu);
		ft.commit();
		
		return mView;
	}
	
	/**
	 * The scale starts at factor 1, labelled 60min; onClick cycles 1 to 2 to 12 and back, with
	 * labels 60min, 30min and 5min.
	 */
	private void initScalePanel(){
		scaleAdjustBtn = (Button)mView.findViewById(R.id.scaleAdjustBtn);
		scaleAdjustBtn.setOnClickListener(this);
		Constants.SCALE_NUM = 1;
		scaleAdjustBtn.setText("60min");
	}
	
	/**
	 * 初始化view
	 */
	private void initView() {

		initScalePanel();
		ivMenu = (ImageView) mView.findViewById(R.id.iv_menu_playback);
		ivDevice = (ImageView) mView.findViewById(R.id.iv_device_playback);
		titleLayout = (ViewGroup)mView.findViewById(R.id.include_app_title_playback);
		ivRecordPlay = (ImageView) mView.findViewById(R.id.iv_record_play);
		ivPicPlay = (ImageView) mView.findViewById(R.id.iv_pic_play);
		tvDigitForPic = (TextView) mView.findViewById(R.id.tvDigital_Picture);
		contentId =  R.id.menu_layout_container;
		bottomLayout = (ViewGroup)mView.findViewById(contentId);
		scalePanel = (ScalePanel)mView.findViewById(R.id.scalePanel);
		scalePanel.setValueChangeListener(this);
		mPagedDragDropGrid = (PagedDragDropGrid) mView.findViewById(R.id.gv_windows);
		mPlayAdapter = new PlayAdapter(getActivity(), mPlayWindow,mPagedDragDropGrid, deviceList, mPlayer, this,true,1);
		mPagedDragDropGrid.setAdapter(mPlayAdapter);
		mPagedDragDropGrid.setGestrureScanner(gestureScanner);
		// Selecting a cell keeps the bottom menu in step with that window. In picture mode it
		// shows the window's pause state and pictures; in record mode it shows sound, record and
		// pause state, but only when the selection actually changes.
		mPagedDragDropGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(ViewGroup parent, int page, int index,
					int position) {
				if(mIsPictureMode){
					mCurrentPos = index;
					boolean isChange = !Constants.selectedPos.equals(new ItemPosition(page, index, position));
					if (isChange) {
						changeSelectedWndBGColor(position);
					}
					// For a window whose slideshow is running, the scale panel gets that window's
					// picture list, and the cursor goes to the start time of the picture now
					// shown.
					if(picIsPlayingList.get(position)){//点击窗口中正在播放的图片
						if(pausePlayList.get(position)){//如果是暂停
							operationListener.operatePauseOrResume(true);
						}else{
							operationListener.operatePauseOrResume(false);
						}
						mPagedDragDropGrid.setIsPopDeleteView(true);
						Picture pics = picsList.get(position);
						if(pics != null){
							scalePanel.setTimeData(pics.getData());	
							if(pics.getData().size()!=0){
								Calendar calendar = VideoUtil.getFileStartTime(pics.getData().get(mIndexList.get(position)));
								scalePanel.setCalendar(calendar);
							}
						}										
					}else{
						mPagedDragDropGrid.setIsPopDeleteView(false);
						scalePanel.setTimeData(null);
						scalePanel.setCalendar(Calendar.getInstance());
						operationListener.operatePauseOrResume(false);
					}										
				}else{
					mPC = pcList.get(position);
					// The delete popup is allowed only for a window whose player has a device and
					// a camera state other than 4.
					if(mPC == null || mPC.PlayCoreGetCameraPlayerState() == 4 || TextUtils.isEmpty(mPC.DeviceNo)){	
						mPagedDragDropGrid.setIsPopDeleteView(false);
					}else{
						mPagedDragDropGrid.setIsPopDeleteView(true);
					}
					// When the selected window is not in the playing state, the timeline is
					// emptied and the cursor reset to now.
					if(mPC == null || mPC.PlayCoreGetCameraPlayerState()!=2){
						scalePanel.setTimeData(null);
						scalePanel.setCalendar(Calendar.getInstance());
						operationListener.operateRecord(false);
					}
					mCurrentPos = index;
					boolean isChange = !Constants.selectedPos.equals(new ItemPosition(
							page, index, position));
					if (isChange) {
						changeSelectedWndBGColor(position);// 改变选中窗口的状态
						Device device = deviceList.get(position);
						// An empty or stopped window turns off the sound, record and pause
						// buttons; otherwise each one copies its player's state.
						if (mPC == null||(device != null && device.isStop())) {
							operationListener.operateSound(false);
							operationListener.operateRecord(false);
							operationListener.operatePauseOrResume(false);
						} else {
							if (mPC != null) {
								if (mPC.GetIsVoicePause()) {
									operationListener.operateSound(false);
								} else {
									// 打开声音操作
									operationListener.operateSound(true);
								}
								if (mPC.GetIsSnapVideo()) {
									operationListener.operateRecord(true);
								} else {
									operationListener.operateRecord(false);
								}
								if(mPC.IsPausing){
									operationListener.operatePauseOrResume(true);
								}else{
									operationListener.operatePauseOrResume(false);
								}
							}
						}
					}
				}
			}
		});

		DragDropGrid.OnGestureDetectorListener gdListener = new DragDropGrid.OnGestureDetectorListener() {

			@Override
			public void onDraggedStart() {
				isChangeWindow = true;
			}

			@Override
			public void up() {
			}

			@Override
			public void onSwapPosition(int dragged, int globalPosOfTarget) {
				if(!mIsPictureMode){
					synchronized (pcList) {
						mPlayer.swap(dragged, globalPosOfTarget);
					}
					swapVideoList(dragged,globalPosOfTarget);
					int num = mPlayWindow.getWindowNum();
					LogUtils.i("dragged="+dragged+";target = "+globalPosOfTarget+"mCurrentPos="+mCurrentPos+"currentPage"+currentPage+"windowNum="+num);
					// The target becomes the selected window, as an index on the current page:
					// target 6 on page 1 with 4 windows gives index 2.
					mCurrentPos = globalPosOfTarget - currentPage * num;
					Constants.selectedPos = new ItemPosition(currentPage,mCurrentPos,globalPosOfTarget);//不一定在当前页进行操作
					
					Device device = deviceList.get(dragged);
					Device targetDevice = deviceList.get(globalPosOfTarget);
					if(targetDevice != null){
						deviceList.put(dragged, targetDevice);
					}else{
						deviceList.remove(dragged);
					}
					if(device != null){
						deviceList.put(globalPosOfTarget, device);
					}else{
						deviceList.remove(globalPosOfTarget);
					}
					
					// The three branches cover each case where one or both positions hold a
					// recorder core; when neither does, nothing changes.
					if(recorderCores.size() > 0){
						PlayerCore draggedPc = recorderCores.get(dragged);
						PlayerCore targetPc = recorderCores.get(globalPosOfTarget);
						if(targetPc != null && draggedPc != null){
							recorderCores.put(globalPosOfTarget, draggedPc);
							recorderCores.put(dragged, targetPc);
						}else if(targetPc == null && draggedPc != null){
							recorderCores.put(globalPosOfTarget, draggedPc);
							recorderCores.remove(dragged);
						}else if(targetPc != null && draggedPc == null){
							recorderCores.remove(globalPosOfTarget);
							recorderCores.put(dragged, targetPc);
						}
					}
	
					boolean draggedAudio = audioList.get(dragged, false);
					boolean targeAudio = audioList.get(globalPosOfTarget, false);
					audioList.put(dragged, targeAudio);
					audioList.put(globalPosOfTarget, draggedAudio);
					 
					mPagedDragDropGrid.notifyDataSetChanged();
				}
			}

			@Override
			public void onDraggedEnd() {
				isChangeWindow = false;
			}

			@Override
			public void onDeleted(int delItem) {
				if(!mIsPictureMode){
					PlayerCore recordePc = recorderCores.get(delItem);
					if(recordePc != null && recordePc.GetIsSnapVideo()){//判断删除的位置是否包含录像机
						LogUtils.i("playback deletepos="+delItem);
						recordePc.SetSnapVideo(false);
						removeRecordeStatusIcon(delItem,true);
					}
					mPlayer.clearAtPos(delItem);
					deviceList.remove(delItem);
					videoList.remove(delItem);
					audioList.delete(delItem);
					if (!mPC.isStop) {
						addNeedStopedPc(mPC);
					}
					RelativeLayout rl = rlGroupList.get(delItem);
					dealStop(rl, delItem);
					showState(delItem,null,rl,4);
					mPC = null;
					scalePanel.setTimeData(null);
					if(mPlayer.getPlayer().size() == 0){
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}else{
					// Picture mode cancels the window's scheduled downloads, marks it not playing
					// and paused so its display loop stops, and resets its index to 0.
					removeRunnalbeFromListAndMap(delItem);
					picIsPlayingList.put(delItem, false);
					pausePlayList.put(delItem, true);
					RelativeLayout rl = rlGroupList.get(delItem);
					dealStop(rl, delItem);
					removeRunnalbeFromListAndMap(delItem);
					deviceList.remove(delItem);
					mIndexList.put(delItem, 0);
					showState(delItem,null,rl,0);
					scalePanel.setTimeData(null);
				}
			}
		};
		mPagedDragDropGrid.setOnGestureDetectorListener(gdListener);
		// Returning true consumes the touches passed to this listener, so the grid's own
		// onTouchEvent does not receive them.
		mPagedDragDropGrid.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		ivMenu.setOnClickListener(this);
		ivDevice.setOnClickListener(this);
		ivRecordPlay.setOnClickListener(this);
		ivPicPlay.setOnClickListener(this);
		ivRecordPlay.setImageResource(R.drawable.playback_video_pre);
	}

	/**
	 * Called after each successful video search. It creates players for the windows that need one,
	 * then replaces any pending 564 with a new one, so several searches finishing close together
	 * lead to a single startPlay on the handler thread.
	 */
	public synchronized void playWithNoWindowChange() {
		int windowNum = mPlayWindow.getWindowNum();
		preparePcList(windowNum, true);
		isCompleted = true;
		isPlay = true;
		handler.removeMessages(564);
		handler.sendEmptyMessage(564);
	}

	/**
	 * Swaps the two SparseArray entries; an empty slot moves across as null.
	 */
	private void swapVideoList(int dragged,int target){
		Video tmp = videoList.get(dragged);
		videoList.put(dragged, videoList.get(target));
		videoList.put(target, tmp);
	}
	
	@Override
	public void onClick(View v) {
		if (v == ivMenu) {
			activity.toggle();
		} else if (v == ivDevice) {
			selectDevice(ChoiceMode.MULTIPLE);
		}else if(v == scaleAdjustBtn){ 
			// Each click moves to the next zoom step; the offset is reset and the panel redrawn at
			// the new scale.
			if(1 == Constants.SCALE_NUM){
				Constants.SCALE_NUM = 2;
				scaleAdjustBtn.setText("30min");
			}else if(2 == Constants.SCALE_NUM){
				Constants.SCALE_NUM = 12;
				scaleAdjustBtn.setText("5min");
			}else if(12 == Constants.SCALE_NUM){
				Constants.SCALE_NUM = 1;
				scaleAdjustBtn.setText("60min");
			}				
			scalePanel.initOffSet();
			scalePanel.invalidate();
			
		}else if(v == ivRecordPlay){
			// Switches from pictures to recorded video. stopAll runs while mIsPictureMode is still
			// true, so it takes the picture-mode branch for the mode being left; players and
			// devices are then dropped.
			if(mIsPictureMode){
				scalePanel.isPicMode = false;
				stopAll(false,true);
				synchronized (pcList) {
					pcList.clear();
				}
				deviceList.clear();
				mIsPictureMode = false;
				ivRecordPlay.setImageResource(R.drawable.playback_video_pre);
				ivPicPlay.setImageResource(R.drawable.playback_img_n);	
				bottomMenu.switchToRecordMode();
			}
		}else if(v == ivPicPlay){		
			// stopAll runs before the flag flips, so the record-mode branch stops the running
			// players. pcList is cleared under its lock because StateThread copies it while
			// holding that lock.
			if (!mIsPictureMode) { // 切换到图片巡航
				scalePanel.isPicMode = true;
				stopAll(false,true);
				synchronized (pcList) {
					pcList.clear();
				}
				mIsPictureMode = true;
				ivPicPlay.setImageResource(R.drawable.playback_img_pre);
				ivRecordPlay.setImageResource(R.drawable.playback_video_n);
				bottomMenu.switchToPictureMode();
			}
		}
	}

	/**
	 * Sends the current devices and mode to the selection activity; the choice comes back in
	 * onActivityResult.
	 */
	public void selectDevice(ChoiceMode mode) {
		this.mode = mode;
		Intent intent = new Intent(getActivity(), SelectChannelActivity.class);
		intent.putExtra("choiceMode", mode);
		intent.putExtra("isFromPlayBack", true);
		intent.putExtra("selectDevs", deviceList);
		intent.putExtra("isPicMode", mIsPictureMode);
		startActivityForResult(intent, requestCode);
		isSelectingDev = true;
	}


	/**
	 * Restores the mode buttons and bottom menu, warns when only mobile data is in use, and starts
	 * a new StateThread. It then either starts the searches for a fresh selection or resumes the
	 * windows from before the pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mIsPictureMode) {
			ivPicPlay.setImageResource(R.drawable.playback_img_pre);
			ivRecordPlay.setImageResource(R.drawable.playback_video_n);
			bottomMenu.switchToPictureMode();
		} else {
			ivRecordPlay.setImageResource(R.drawable.playback_video_pre);
			ivPicPlay.setImageResource(R.drawable.playback_img_n);
			bottomMenu.switchToRecordMode();
		}						
		if (!Constants.isClickedContinue
				&& Constants.isInPreviewOrPlaybackModule
				&& Utils.isNetworkAvailable(getActivity())
				&& Utils.isMobileAvailable(getActivity())
				&& !Utils.isWifiAvailable(getActivity())) {
			MainActivity.showNetworkChangeDialog(getActivity());
		}
		
		mAllStop = false;
		isRun = true;
		isFirstAudioOpen = true;
		lastPos = -1;
		
		// The field is set before execute, so the new thread sees itself as current and any
		// earlier thread exits on its next pass.
		executorService.execute(stateThread = new StateThread());

		pcList = mPlayer.getPlayer();	
		int size = pcList.size();
		for (int i = 0; i < size; i++) {
			PlayerCore pc = pcList.get(i);
			if (pc != null && pc.DeviceNo != null) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 避免休眠
			}
		}
		
		Set<Integer> keys = deviceList.keySet();
		// Caches the cells' views before the loop below reads rlGroupList.
		refreshRlList();
		if(mIsActivityResult){
			for(int i = 0; i< 4;i++){
				pausePlayList.put(i, false);
			}
			mIsActivityResult = false;
			for (Integer position : keys) {
				RelativeLayout rl = rlGroupList.get(position);
				LogUtils.i("searchRemoteFile position = " + position);
				// Paused players are left as they are.
				if (pcList.get(position) != null && pcList.get(position).IsPausing) {
					continue;
				}
				// Record mode only shows connecting here; the search itself runs from the
				// device-info callbacks started in onActivityResult.
				if (!mIsPictureMode) {
					dealConnecting(rl, position);
					showState(position,getActivity().getString(R.string.connecting),rl,1);
					
				}else {
					// Picture mode with a saved index resumes from that index. An index equal to
					// the picture count means the slideshow has ended, so the window is freed
					// instead; 20 pictures and index 20 frees it.
					if(mIndexList.get(position) != 0){
						int index = mIndexList.get(position);
						if(picsList.get(position) != null){
							Picture pics = picsList.get(position);
							if(pics.getData() != null){
								if(index == pics.getData().size()){
									deviceList.remove(position);
									picIsPlayingList.put(position, false);
									continue;
								}
								dealConnecting(rl, position);
								showState(position,getActivity().getString(R.string.connecting),rl,1);
								searchPicture(deviceList.get(position), position, index, false);
							}
						}
					}else{
						// Starting over from index 0 clears the window's cached names and times,
						// so stale entries cannot satisfy the new display loop.
						dealConnecting(rl, position);
						showState(position,getActivity().getString(R.string.connecting),rl,1);
						if(position == 0){
							mCalMap0.clear();
							mPicMap0.clear();
						}else if(1 == position){
							mCalMap1.clear();
							mPicMap1.clear();
						}else if(2 == position){
							mCalMap2.clear();
							mPicMap2.clear();
						}else if(3 == position){
							mCalMap3.clear();
							mPicMap3.clear();
						}
						searchPicture(deviceList.get(position), position, 0, false);
					}
				}
			}
		}else{
			// Back from a plain pause in picture mode: a window not marked paused restarts its
			// search at the saved index, a paused one just shows pause. onPause marks every window
			// paused.
			if (mIsPictureMode) {	
				scalePanel.isPicMode = true;
				for (Integer position : keys) {
					RelativeLayout rl = rlGroupList.get(position);
					hideAddButton(rl);
					if(mIndexList.get(position) != null){
						int index = mIndexList.get(position);
						if(!pausePlayList.get(position)){
							dealConnecting(rl, position);
							showState(position,getActivity().getString(R.string.connecting),rl,1);
							searchPicture(deviceList.get(position), position, index, false);
						}else{
							operationListener.operatePauseOrResume(true);
							showState(position,getActivity().getString(R.string.pause),rl,6);
						}
					}else{
						dealConnecting(rl, position);
						showState(position,getActivity().getString(R.string.connecting),rl,1);
						searchPicture(deviceList.get(position), position, 0, false);
					}
				}	
			} else {
				// Record mode restarts only windows whose device was marked stopped, which
				// stopAll(true, true) in onPause does.
				for (Integer position : pcList.keySet()) {
					PlayerCore playerCore = pcList.get(position);
					Device device = deviceList.get(position);
					if (device != null && device.isStop() ) { 
						rePlay(playerCore, position);
					}
				}
			}
		}
	}



	/**
	 * Player state 6 and an empty device number both mean the window is left alone. For camera
	 * state 1 the player is simply resumed; any other state reconnects with the current file and
	 * flags a seek back to the saved position.
	 */
	public void rePlay(PlayerCore playerCore, int position) {
		if (playerCore != null 
				&& !isEmpty(playerCore.DeviceNo) 
				&& 	playerCore.GetPlayerState() != 6) { //如果窗口未删除
			if (playerCore.PlayCoreGetCameraPlayerState() == 1) {
				playerCore.Resume();
				operationListener.operatePauseOrResume(false);
			} else {
				Video video = videoList.get(position);
				if (video != null) {
					TVideoFile file = video.getCurrentFile();
					if (file != null) {
						reConnectThread(position, handler, playerCore, deviceList.get(position), file);
						video.setNeedSeekToStart(true);
					}
				}
			}
		}
	}

	/**
	 * Ends StateThread and drops every queued message and posted runnable. While a selection is
	 * open, only recording stops; otherwise stopAll keeps the lists so onResume can replay.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isFirstAudioOpen = true;
		isRun = false;
		handler.removeCallbacksAndMessages(null);
		if (isSelectingDev) {
			stopRecord();//移除录像小图标
			isSelectingDev = false;
		} else {
			stopAll(true,true);
			scalePanel.isPicMode = false;					
		}
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!mIsPictureMode) {
			scalePanel.setTimeData(null);
		}

		// Saves each window's position as its seek target, so a replay after resume seeks back
		// there.
		for (int i = 0; i < videoList.size(); i++) {
			int key = videoList.keyAt(i);
			Video video = videoList.get(key);
			if (video != null) {
				video.setNeedSeekToStart(true);
				video.setSeek(video.getCurrentPos());
			}
		}
		
		// Marks every picture window paused, so onResume shows them paused and any remaining loop
		// emits nothing.
		if(mIsPictureMode){
			clearRunnableMap();
			for(int i = 0;i < 4;i++){
				preAndNextList.put(i, false);
				pausePlayList.put(i, true);
			}
		}
	}
	
	/**
	 * Removes every queued download runnable for the four windows; entries that already ran are
	 * unaffected and the lists themselves stay as they are.
	 */
	private void clearRunnableMap(){
		int size = runnablesList1.size();
		for(int i = 0;i < size;i++){
			handler.removeCallbacks(runnablesList1.get(i));
		}
		int size2 = runnablesList2.size();
		for(int i = 0;i < size2;i++){
			handler.removeCallbacks(runnablesList2.get(i));
		}
		int size3 = runnablesList3.size();
		for(int i = 0;i < size3;i++){
			handler.removeCallbacks(runnablesList3.get(i));
		}
		int size4 = runnablesList4.size();
		for(int i = 0;i < size4;i++){
			handler.removeCallbacks(runnablesList4.get(i));
		}
	}

	@Override
	public void onStop() {
		super.onStop();		
	}

	/**
	 * Hiding acts like onPause and then also drops all players, devices and the timeline; showing
	 * runs onResume.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			onPause();
			mPlayer.clearAll();
			deviceList.clear();
			scalePanel.setTimeData(null);
		} else {
			onResume();
		}
	}

	void setDeviceStop(int position, boolean stop) {
		Device device = deviceList.get(position);
		if (device != null)
			device.setStop(stop);
	}

	/**
	 * needReplay keeps players, devices and picture state so they can be replayed later; stopAll
	 * marks every device stopped and lets message 291 reset the grid to four windows.
	 */
	public void stopAll(final boolean needReplay,final boolean stopAll) {
		mAllStop = true;
		if (mIsPictureMode) {
			operationListener.operateCloudMode(null);
			clearRunnableMap();
			refreshRlList();
			for(int i = 0;i < 4;i++){
				// The per-window reset runs only without needReplay.
				if (!needReplay) {//如果要进行重播需要将list保存下来。									
					picsList.clear();
					mPicSizeList.remove(i);
					deviceList.clear();
					mIndexList.put(i, 0);
					preAndNextList.put(i, false);
					pausePlayList.put(i, false);
					dealStop(rlGroupList.get(i), i);	
					if (picIsPlayingList.get(i)) {
						picIsPlayingList.put(i, false);
					}			
					isChangingValueList.put(i, false);
					RelativeLayout rl = rlGroupList.get(i);
					showState(i,null,rl,0);
					
				}
			}
			clearRunnableMap();
		}else{
			stopRecord();//移除录像小图标	
			if(isZoomMode()){
				operationListener.operateCloudMode(null);
			}
			pcList = mPlayer.getPlayer();		
			// With no players or devices this returns early, which also skips the keep-screen-on
			// and pause-button updates below.
			if(pcList == null || deviceList.size() ==0){
				return;
			}
			isCompleted = false;
			operationListener.operateSound(false);
			// Stopping is queued from a pool thread, and message 291 finishes on the UI thread
			// with count holding the number of players queued.
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					Iterator<Integer> itKey = deviceList.keySet().iterator();
					int count = 0;
					while (itKey.hasNext()) {
						Integer position = itKey.next();

						// Marking the device stopped is what makes onResume call rePlay for it and
						// lets startPlay treat it as stopped.
						if (stopAll) {
							setDeviceStop(position, true);
						}
						PlayerCore playerCore = pcList.get(position.intValue());
						if (playerCore != null) {
							LogUtils.i("playerCore.PlayCoreGetCameraPlayerState()="+ playerCore.PlayCoreGetCameraPlayerState());
							count++;
							addNeedStopedPc(playerCore);
						}
					}
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putBoolean("needReplay", needReplay);
					bundle.putBoolean("stopAll", stopAll);
					msg.arg1 = count;
					msg.setData(bundle);
					msg.what = 291;
					handler.sendMessage(msg);
				}
			});	
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		operationListener.operatePauseOrResume(false);
		if (!needReplay) {
			scalePanel.setTimeData(null);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isRun = false;
		DbService.getInstance(getActivity()).close();
		mPlayer.clearAll();
		operationListener.operateCloudMode(playMode);
	}

	class StateThread implements Runnable {
		@Override
		public void run() {
			// The thread polls every 500 ms until onPause or onDestroyView clears isRun, or until the
			// next onResume starts a new one.
			while (isRun && stateThread == this) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isChangeWindow && pcList.size() != 0) {
					// In digital zoom only the selected window is reported. If its player is
					// missing or not playing (camera state 2 or player state 6), message 1638 is
					// sent first; with no player at all nothing more is sent.
					if(playMode == PlayMode.DigitalZoom){//数字放大状态只发送当前窗口的状态
						if(mPC != null && (mPC.PlayCoreGetCameraPlayerState() == 2 || mPC.GetPlayerState() == 6)){
		
						}else{
							handler.sendEmptyMessage(1638);
							if(mPC == null){
								continue;
							}
						}
						Message msg = Message.obtain();
						msg.what = 0;
						msg.arg1 = mPC.PlayCoreGetCameraPlayerState();
						msg.arg2 = currentPage*mPlayWindow.getWindowNum() + mCurrentPos;
						handler.sendMessage(msg);
					}else{
						// Otherwise one state message is posted per window that has a player.
						LinkedHashMap<Integer, PlayerCore> tempPcList = new LinkedHashMap<Integer, PlayerCore>();
						// The loop iterates a snapshot, so cores that the UI thread adds or
						// removes later do not disturb it; the UI thread changes pcList only while
						// holding its lock.
						synchronized (pcList) {
							tempPcList.putAll(pcList);
						}
						Iterator<Integer> itKey = tempPcList.keySet().iterator();			
						while (itKey.hasNext()) {
							Integer position = itKey.next();
							Message msg = Message.obtain();
							msg.what = 0;
							PlayerCore pc = tempPcList.get(position);
							if (pc != null) {
								msg.arg1 = pc.PlayCoreGetCameraPlayerState();
								msg.arg2 = position;
								handler.sendMessage(msg);
							}
						}
						tempPcList.clear();
					}															
				}
			}
			LogUtils.e("stateThread stop");
		}
	}

	/**
	 * A double tap, in any mode except PTZ, switches between one window and the previous window
	 * count.
	 */
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {					
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(mIsPictureMode){
				if (playMode != PlayMode.PTZ) {
					if (mPlayWindow.getWindowNum() != 1) {
						selectWindow(1);
						// After switching to one window the cell views change, so the caches are
						// refreshed before the selected window's state is shown again.
						refreshRlList();
						if(picIsPlayingList.get(getGlobalPos(mCurrentPos, false))){
							if(!pausePlayList.get(getGlobalPos(mCurrentPos, false))){
								showState(getGlobalPos(mCurrentPos, false),getString(R.string.playing),rlGroupList.get(getGlobalPos(mCurrentPos, false)),2);
								operationListener.operatePauseOrResume(false);
							}else{
								showState(getGlobalPos(mCurrentPos, false),getString(R.string.pause),rlGroupList.get(getGlobalPos(mCurrentPos, false)),2);
								operationListener.operatePauseOrResume(true);
							}
						}else{
							dealStop(rlGroupList.get(getGlobalPos(mCurrentPos, false)), getGlobalPos(mCurrentPos, false));
						}
					} else {
						selectWindow(lastWindowNum);
					}
				}
			}else{
				mPC = pcList.get(getGlobalPos(mCurrentPos, false));
				if (playMode != PlayMode.PTZ) {
					if (mPlayWindow.getWindowNum() != 1) {
						selectWindow(1);
					} else {
						selectWindow(lastWindowNum);
					}
				}
			}								
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			LogUtils.i("onSingleTapConfirmed");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			LogUtils.i("velocityX="+velocityX);
			// With several windows a fling turns the page; with one window it is consumed and does
			// nothing.
			if (mPlayWindow.getWindowNum() != 1) {
				return mPagedDragDropGrid.ScrollRightOrLeft(velocityX);
			} else {
				LogUtils.i("Gesture velocityX=" + velocityX + ";velocityY");
				return true;
			}

		}
	}

	/**
	 * Starts or settles each player on the current page or an earlier one: position < windowNum *
	 * (currentPage + 1), so with 4 windows on page 0 that is positions 0 to 3. It then sets the
	 * close/play button and resets mode to MULTIPLE.
	 */
	private void startPlay(boolean isPlay) {	
		LogUtils.i("startPlay mode="+mode);
		boolean isAllStop = false;
		boolean hasPlaying = false;
		Iterator<Integer> it = pcList.keySet().iterator();
		while (it.hasNext()) {
			Integer position = it.next();
			Device device = deviceList.get(position);
			adjustStatusIcon(position, device);
			PlayerCore pc = pcList.get(position);
			LogUtils.i("play position="+position);
			Video video = videoList.get(position.intValue());
			if (video != null && pc != null&& position.intValue() < mPlayWindow.getWindowNum()* (currentPage + 1)) {
				TVideoFile file = video.getCurrentFile();
				// A stopped device or a player with a device number goes through the state checks;
				// a new player with no device number and a device that is not stopped goes to the
				// else branch and starts its first play.
				if ((device != null && device.isStop())|| !TextUtils.isEmpty(pc.DeviceNo)) {
					LogUtils.i("playing play position");
					if (pc.PlayCoreGetCameraPlayerState() != 2	&& pc.GetPlayerState() != 6) {
						if (device != null&& device.isStop()) {
							// A stopped window counts toward "all stopped" only while no earlier
							// window has been marked playing.
							if (!hasPlaying) {
								isAllStop = true;
							}
							addNeedStopedPc(pc);
						} else if (!TextUtils.isEmpty(pc.DeviceNo)) {
							isAllStop = false;
							hasPlaying = true;
							if (file != null) {
								setPlayParams(position, pc, device, file);
							}
						}
					}else{
						isAllStop = false;
						hasPlaying = true;
					}
				} else {
					isAllStop = false;
					LogUtils.i("no play play position");
					if (file != null) {
						setPlayParams(position, pc, device, file);
					}
				}
			}
		}
		LogUtils.i("isAllStop = "+isAllStop);
		if (isAllStop) {
			operationListener.operateCloseOrPlay(false);
		} else {
			operationListener.operateCloseOrPlay(true);
		}
		mode = ChoiceMode.MULTIPLE;
	}

	/**
	 * 根据首次播放的状态调整状态图标
	 * 
	 * @param position
	 * @param device
	 */
	public void adjustStatusIcon(int position, Device device) {
		boolean isCurrentPc = false;
		if(mPlayWindow.getWindowNum() == 1){
			if(position == lastPosition){
				isCurrentPc = true;
			}else{
				isCurrentPc = false;
			}
		}else {
			if (position == mCurrentPos) {
				isCurrentPc = true;
			} else {
				isCurrentPc = false;
			}
		}

		if (device == null) {
			operationListener.operatePauseOrResume(false);
			operationListener.operateSound(false);
		} else {
			if (isCurrentPc) {// 若当前停留在该窗口则进行设置
				mPC = pcList.get(position);
				if (mPC == null || mPC.GetIsVoicePause()) {
					operationListener.operateSound(false);
				} else {
					LogUtils.e("isstop=" + device.isStop());
					if (device.isStop()) {
					}
				}
				// In picture mode pause is lit only when the player itself is pausing; otherwise
				// the pause button is left as it is.
				if (mPC != null&& (mPC.IsPausing || mIsPictureMode)) {
					if (mPC.IsPausing) {
						operationListener.operatePauseOrResume(true);
					}
				} else {
					operationListener.operatePauseOrResume(false);
				}

				if (mPC != null && device.isStop()) {
					operationListener.operateCloseOrPlay(false);
				} else {
					operationListener.operateCloseOrPlay(true);
				}
			}
		}
	}

	/**
	 * Does nothing without a device. It sets the album and video folders, sets play model 0,
	 * closes audio and records it as closed, binds the player to the cell's ImageView, then plays
	 * the file.
	 */
	public void setPlayParams(int position, PlayerCore pc, Device device,
			TVideoFile file) {
		if (device != null) {
			pc.SetAlbumPath(imageDir);
			pc.SetVideoPath(videoDir);
			pc.SetPlayModel(0);
			pc.CloseAudio();
			audioList.put(getGlobalPos(position, false),false);
			pc.InitParam(device.getDeviceId(), 1, setWindowLayout(position));
			play(pc, position, file);
		}
	}

	private void play(PlayerCore pc, int position, TVideoFile file) {
		if (file != null) {
			// While a retry is running the connecting overlay is not redrawn, so the refresh
			// button stays visible.
			if (!isRetrying(position)) {
				RelativeLayout rl = rlGroupList.get(position);
				dealConnecting(rl, position);
				if(getActivity() != null)
					showState(position,getActivity().getString(R.string.connecting),rl,1);
			}
			pc.Play(file);// 开始播放
		}
	}

	/**
	 * Only acts in player state 1. The seek is converted from milliseconds to seconds and capped
	 * at the file length: 125400 ms in a 120000 ms file gives 120. The seek value is then zeroed
	 * so the state handler does not repeat it.
	 */
	private void seek(PlayerCore pc, long seek, int type, Video video) {
		if (pc != null && pc.GetPlayerState() == 1) {
			int s = (int) (seek / 1000);
			LogUtils.e("seek to " + s + "fileAllTime="+pc.GetFileAllTime_Int()+"state = "+pc.GetPlayerState());
			if (s > pc.GetFileAllTime_Int()/1000) {
				s = pc.GetFileAllTime_Int()/1000;
			}
			pc.SeekFilePos(s, 1);// 回放seek
			video.setSeek(0);
		}
	}

	/**
	 * A cell is a ViewGroup whose first child is a RelativeLayout, and its first child is the
	 * ImageView the player draws into. The RelativeLayout is also registered in mPlayer under the
	 * position.
	 */
	public ImageView setWindowLayout(int position) {
		ViewGroup llGroup = (ViewGroup) mPagedDragDropGrid.getChildAtPos(position);
		RelativeLayout rlGroup = (RelativeLayout) llGroup.getChildAt(0);
		ImageView imageView = (ImageView) rlGroup.getChildAt(0);
		mPlayer.getRLArray().put(position, rlGroup);
		return imageView;
	}

	/**
	 * The adapter is rebuilt when forced or when the count changes. Each branch works out the new
	 * page and index from the global position, and the grid is then refreshed according to
	 * playMode.
	 */
	@Override
	public void onWndNumChanged(int oldWndNum, int newWndNum, int position,
			boolean isForce, boolean isPlay, int pageSize) {
		if (isForce || mPlayAdapter != null && oldWndNum != newWndNum) {
			lastDes.clear();
			if (newWndNum == 1) {
				if (oldWndNum != newWndNum) {//当从分窗变为单窗保存当前的正在播放的选中窗口
					// Going to one window saves the selected window and the old count. Every other
					// video is flagged to seek back to its saved position when it plays again.
					lastPosition = position;
					pageSize = 4;
					lastWindowNum = oldWndNum;
					mCurrentPos = 0;
					for (int i = 0; i < videoList.size(); i++) {
						int key = videoList.keyAt(i);
						Video video = videoList.get(key);
						if (key != position) {
							if (video != null) {
								video.setNeedSeekToStart(true);
								video.setSeek(video.getCurrentPos());
							}
						}
					}
				}
				// With one window per page, the page number equals the global position.
				currentPage = lastPosition;
				mPagedDragDropGrid.restoreCurrentPage(currentPage);
				Constants.selectedPos = new ItemPosition(currentPage, mCurrentPos,
						position);
			}

			if (oldWndNum != 1 && newWndNum != 1 && oldWndNum != newWndNum) {
				PlayerCore pc = pcList.get(position);
				// Moving between multi-window counts keeps the same global window: position 5 with
				// 4 windows becomes index 1 on page 1. An empty window whose index no longer fits
				// falls back to page 0, index 0.
				if (pc != null && !TextUtils.isEmpty(pc.DeviceNo)) {// 如果选中停留的窗口还在播放
					mCurrentPos = position % newWndNum;
					currentPage = position / newWndNum;
				} else {
					if (mCurrentPos >= newWndNum) {
						mCurrentPos = 0;
						currentPage = 0;
					} else {
						mCurrentPos = position % newWndNum;
						currentPage = position / newWndNum;
					}
				}
				mPagedDragDropGrid.restoreCurrentPage(currentPage);
				Constants.selectedPos = new ItemPosition(currentPage, mCurrentPos,
						position);
			}

			if (oldWndNum == 1 && newWndNum != 1) {
				// Returning from one window restores the saved window: lastPosition 6 with 4
				// windows gives page 1, index 2. lastPosition is then reset to -1.
				mCurrentPos = lastPosition % newWndNum;
				currentPage = lastPosition / newWndNum;
				mPagedDragDropGrid.restoreCurrentPage(currentPage);
				Constants.selectedPos = new ItemPosition(currentPage, mCurrentPos,
						position);
				lastPosition = -1;
			}
			LogUtils.i("onnumChanged mCurrentPos=" + mCurrentPos
					+ ";currentPage=" + currentPage + "position=" + position);
			mPlayAdapter = new PlayAdapter(getActivity(), mPlayWindow,
					 mPagedDragDropGrid, deviceList, mPlayer,
					this, isPlay, pageSize);
			mPagedDragDropGrid.setAdapter(mPlayAdapter);
		}
		if (mPagedDragDropGrid != null) {
			if (playMode == PlayMode.Other) {
				if (newWndNum == 4) {
					mPagedDragDropGrid.notifyDataSetChanged();
				} else if (newWndNum == 1) {
					mPagedDragDropGrid.notifyDataSetChanged(true);
				}
			} else if (playMode == PlayMode.DigitalZoom) {
				mPagedDragDropGrid.notifyDataSetChanged(false);
				RelativeLayout rlGroup = (RelativeLayout) mPagedDragDropGrid.getChildAtPos(position);
				ViewGroup group = (ViewGroup)rlGroup.getChildAt(0);
				// Digital zoom attaches a PhotoViewAttacher to the selected cell's MyImageView;
				// setPlayMode cleans it up again.
				mAttacher = new PhotoViewAttacher((MyImageView)group.getChildAt(0));
			}
		}
	}

	/**
	 * isChangeWindow stays set while players are created, so the state handler ignores states
	 * meanwhile. MULTIPLE mode pauses or resumes the existing players in windows 0 to 3 and
	 * creates a player for each window that has a device but no player. SINGLE mode does this only
	 * for the selected window.
	 */
	private void preparePcList(int newWndNum, boolean isReStop) {
		isChangeWindow = true;
		pcList = mPlayer.getPlayer();
		final int num = mPlayWindow.getWindowNum();
		int position = -1;
		if (mode == ChoiceMode.MULTIPLE) {
			// The keys are copied and sorted before Utils.isContains checks each window index
			// against them.
			Integer[] key = new Integer[pcList.keySet().size()];
			pcList.keySet().toArray(key);
			Arrays.sort(key);
			for (int index = 0; index < 4; index++) {
				position = -1;
				if (Utils.isContains(key, index)) {
					position = index;
				}
				if (position >= 0) {
					pauseOrResumePlayersInBothSides(position,pcList, currentPage, num);
				} else {
					if (deviceList.get(Integer.valueOf(index)) != null
							&& deviceList.get(Integer.valueOf(index)) instanceof Device) {// 如果pc集合中没有，而设备集合中有
						synchronized (pcList) {
							// Added under the lock so StateThread never copies pcList halfway
							// through a change.
							pcList.put(index,new PlayerCore(getActivity()));
						}
					}
				}
			}
		} else if (mode == ChoiceMode.SINGLE) {
			if (num == 1) {
				// With one window, the selected global position is lastPosition; otherwise it is
				// the page start plus the index.
				position = lastPosition;
			} else {
				position = mCurrentPos + currentPage * num;
			}

			if (deviceList.get(Integer.valueOf(position)) != null
					&& pcList.get(Integer.valueOf(position)) == null) {
				synchronized (pcList) {
					pcList.put(position, new PlayerCore(getActivity()));
				}
			} 
		}	
		
		LogUtils.i("playcore.size=" + pcList.size());
		isChangeWindow = false;

	}

	/**
	 * 单窗时暂停当前页以外的播放器，多窗时恢复播放
	 */
	private void pauseOrResumePlayersInBothSides(int position,
			LinkedHashMap<Integer, PlayerCore> pcList, int currentPage,
			int newWndNum) {

		PlayerCore pc = pcList.get(position);

		// With one window per page, currentPage equals the shown global position, so every other
		// player is paused.
		if (newWndNum == 1) {
			if (position != currentPage) {
				if (pc != null) {
					pc.Pause();
				}
			}
		} else {
			if (pc != null) {
				pc.Resume();
			}
		}
	}

	/**
	 * Digital zoom hides the device and menu buttons, any earlier zoom attacher is released, and
	 * paging is enabled only in PlayMode.Other. Returns whether the mode changed.
	 */
	public boolean setPlayMode(PlayMode mode) {
		boolean changed = false;
		if (playMode != mode) {
			if (mode == PlayMode.DigitalZoom) {//数字变焦
				ivDevice = (ImageView) mView.findViewById(R.id.iv_device_playback);
				ivDevice.setVisibility(View.GONE);
				ivMenu = (ImageView) mView.findViewById(R.id.iv_menu_playback);
				ivMenu.setVisibility(View.GONE);
			} else {
				ivDevice = (ImageView) mView.findViewById(R.id.iv_device_playback);
				ivDevice.setVisibility(View.VISIBLE);
				ivMenu = (ImageView) mView.findViewById(R.id.iv_menu_playback);
				ivMenu.setVisibility(View.VISIBLE);
			}	
			LogUtils.i("cleanup before");
			if(mAttacher != null){
				mAttacher.cleanup();
				mAttacher = null;
			}
			LogUtils.i("cleanup after");
			playMode = mode;
			boolean isScrollAble = playMode == PlayMode.Other;
			mPagedDragDropGrid.setScrollAble(isScrollAble);
			
			changed = true;
		}
		return changed;
	}

	public void searchRemoteFile(final Device device, final int position) {
		if (device != null) {
			// The Video is stored before the async search, so the callback finds it. If the window
			// is deleted meanwhile, the lookup in the callback finds nothing and the result is
			// dropped.
			final Video video = new Video();
			video.setDeviceid(device.getDeviceId());
			video.setRecordType(recordType);
			video.setStarttime(Utils.strToDate(searchStartTime));
			video.setEndtime(Utils.strToDate(searchEndTime));
			videoList.put(position, video);
			int playbakcStream = device.getPlaybackStream();
			DeviceHelper.getInstance().searchRemoteVideo(device.getDeviceId(),video, getActivity(),new LoadListenerImpl() {
				@Override
				public void onSuccess(Object object) {
					super.onSuccess(object);
					List<TVideoFile> data = (List<TVideoFile>) object;
					if (data.size() > 0) {
						Video video = videoList.get(position);
						if (video != null) {
							video.setData(data);
							LogUtils.i("搜索完成 position "+position+" "+data.size());
							// Every successful search calls this; pending start requests are
							// merged into one startPlay.
							playWithNoWindowChange();//每个设备搜索完成后进行播放
						}
					} else {
						// Constants.isHaveAccess chooses the message: a plain "no result" toast
						// and a ready cell, or the access-rejected text with state -111.
						if (Constants.isHaveAccess){
							if (isAdded()) {  
								String text = format(getActivity().getString(R.string.no_result), device.getDevicename()); 
								toast(text);
								RelativeLayout rl = rlGroupList.get(position);
								dealReady(rl, position);
								showState(position,null,rl,4);
								scalePanel.setTimeData(null);							
							}
						} else {
							RelativeLayout rl = rlGroupList.get(position);
							String des = getActivity().getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
							dealPlayFail(rl, position);
							showState(position,des,rl,-111);
						}
					}
				}
			}, playbakcStream);
		}
	}
	
	/**
	 * Positions outside 0 to 3 are not stored.
	 */
	private void addRunnableToList(Runnable runnable,int position){
		if(position == 0){
			runnablesList1.add(runnable);
		}else if(position ==1){
			runnablesList2.add(runnable);
		}else if(position ==2){
			runnablesList3.add(runnable);
		}else if(position ==3){
			runnablesList4.add(runnable);
		}
	}
	
	private void removeRunnalbeFromListAndMap(int position){
		if(position == 0){
			for(int i = 0;i < runnablesList1.size();i++){
				handler.removeCallbacks(runnablesList1.get(i));
			}
		}else if(position == 1){
			for(int i = 0;i < runnablesList2.size();i++){
				handler.removeCallbacks(runnablesList2.get(i));
			}
		}else if(position == 2){
			for(int i = 0;i < runnablesList3.size();i++){
				handler.removeCallbacks(runnablesList3.get(i));
			}
		}else if(position == 3){
			for(int i = 0;i < runnablesList4.size();i++){
				handler.removeCallbacks(runnablesList4.get(i));
			}
		}
	}
	
	/**
	 * Stores the search and its start index, then searches asynchronously. On success, downloads
	 * are scheduled and a pool worker turns finished downloads into 1110 messages. isSingle
	 * downloads only the start index, which prev/next uses.
	 */
	public void searchPicture(final Device device, final int position,final int startIndex,final boolean isSingle) {		
		if (device != null) {		
			final Picture pics = new Picture();
			pics.setDeviceid(device.getDeviceId());
			pics.setStarttime(Utils.strToDate(searchStartTimeList.get(position)));
			pics.setEndtime(Utils.strToDate(searchEndTimeList.get(position)));
			picsList.put(position, pics);
			mStartIndexList.put(position, startIndex);
			DeviceHelper.getInstance().searchPic(device.getDeviceId(),pics, getActivity(), new LoadListenerImpl() {

				@Override
				public void onSuccess(Object result) {
					super.onSuccess(result);
					final List<TVideoFile> data = (List<TVideoFile>) result;	

					// Success marks the window playing and clears mAllStop, so a new loop runs
					// even after an earlier stopAll.
					picIsPlayingList.put(position, true);
					mPicSizeList.put(position, data.size());
					mAllStop = false;
					Picture storedPics = picsList.get(position);
					if(storedPics != null){
						storedPics.setData(data);
					}					
					if(position == getGlobalPos(mCurrentPos, false)){
						scalePanel.setTimeData(data);
					}
					int count = 0;
					if (!isSingle) {
						// Schedules one download per picture from the start index on: start 3 with
						// 10 pictures posts 7 runnables at 0 to 6000 ms. Each runnable skips its
						// download if the window is paused when it runs.
						for (int i = startIndex; i < data.size(); i++) {
							final int picIndex = i;
							Runnable runnable = new Runnable() {							
								@Override
								public void run() {
									if(!pausePlayList.get(position)){
										downloadPic(device,position,data,picIndex);
									}
								}
							};
							handler.postDelayed(runnable, picIntervalTime* count);//按间隔依次下载图片
							addRunnableToList(runnable,position);
							count++;
						}
					} else {//如果是点击上一张和下一张
						downloadPic(device, position, data, startIndex);
					}
					// 在线程中等待图片下载完成后依次通知显示
					ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

						@Override
						public void run() {
							String fileName = null;
							isChangingValueList.put(position, false);
							// For a prev/next step it waits in 200 ms steps for that single
							// picture's name (or "FAIL") and posts it once; this wait has no other
							// exit.
							if (preAndNextList.get(position)) {
								fileName = getFileName(position, startIndex);
								while (fileName == null) {
									try {
										Thread.sleep(200);
										fileName = getFileName(position,startIndex);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								TVideoFile videoFile = data.get(startIndex);							
								if (videoFile != null) {
									Message msg = Message.obtain();
									Bundle bundle = new Bundle();
									if(position == getGlobalPos(mCurrentPos, false)){
										Calendar calendar = VideoUtil.getFileStartTime(videoFile);
										bundle.putSerializable("calendar", calendar);
									}
									bundle.putInt("position", position);
									bundle.putString("fileName", fileName);
									bundle.putInt("index", startIndex);
									msg.setData(bundle);
									msg.what = 1110;
									handler.sendMessage(msg);												
								}
								return;
							}
							// The slideshow loop stops on stopAll or a timeline drag. It posts
							// only while this search is still the window's latest and the window
							// is neither paused nor stepping, waiting for each name and then
							// pausing 1 s between pictures.
							for (int i = startIndex; i < data.size(); i++) {
								if(mAllStop){
									break;
								}
								if(isChangingValueList.get(position)){
									break;
								}
								if(mStartIndexList.get(position) == startIndex&&!pausePlayList.get(position)&&!preAndNextList.get(position)){
									fileName = getFileName(position, i);
									while (fileName == null) {
										if(mAllStop){
											break;
										}
										if(isChangingValueList.get(position)){
											break;
										}
										try {
											Thread.sleep(200);
											fileName = getFileName(position, i);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									TVideoFile file = data.get(i);							
									if (file != null) {
										Message msg = Message.obtain();
										Bundle bundle = new Bundle();
										if(position == getGlobalPos(mCurrentPos, false)){
											Calendar calendar = VideoUtil.getFileStartTime(file);
											bundle.putSerializable("calendar", calendar);
										}
										bundle.putInt("position", position);
										bundle.putString("fileName", fileName);
										bundle.putInt("index", i);
										msg.setData(bundle);
										msg.what = 1110;
										handler.sendMessage(msg);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					});
				}	
				@Override
				public void onFail() {
					super.onFail();
					if (isAdded()) {
						RelativeLayout rl = rlGroupList.get(position);
						// A failed lookup during a prev/next step is ignored. Otherwise the window
						// is reset and freed.
						if (!preAndNextList.get(position)) {//如果正在点击上一张、下一张，出现获取失败的不作任何处理
							String text = format(getActivity().getString(R.string.no_result), device.getDevicename());
							toast(text);
							dealReady(rl, position);
							showState(position, null, rl,0);
							deviceList.remove(position);
							picIsPlayingList.put(position, false);
						}					
					}
				}
			});
		}
	}
	
	/**
	 * Returns null until the download for that index finishes, "FAIL" after a failed one, and null
	 * for positions outside 0 to 3.
	 */
	private String getFileName(int position,int index){
		String fileName = null;
		if(position == 0){
			fileName = mPicMap0.get(index);
		}else if(1 == position){
			fileName = mPicMap1.get(index);
		}else if(2 == position){
			fileName = mPicMap2.get(index);
		}else if(3 == position){
			fileName = mPicMap3.get(index);
		}
		return fileName;
	}
	
	private Calendar getCalendar(int position,int index){
		Calendar calendar = null;
		if(position == 0){
			calendar = mCalMap0.get(index);
		}else if(1 == position){
			calendar = mCalMap1.get(index);
		}else if(2 == position){
			calendar = mCalMap2.get(index);
		}else if(3 == position){
			calendar = mCalMap3.get(index);
		}
		return calendar;
	}
	
	/**
	 *@param fileName  文件名。若失败为“FAIL”。
	 *@param position
	 *@param calendar 当前图片的开始时间
	 *@param index	图片索引 
	 * */
	private void showPic(String fileName,int position,Calendar calendar,int index){
		RelativeLayout rlGroup = rlGroupList.get(position);
		Log.i("rlGroup", rlGroup.toString());
		// A paused window accepts a picture only for a prev/next step; the index is saved before
		// the picture is drawn, so resume and prev/next start from it.
		if(!pausePlayList.get(position)||preAndNextList.get(position)){
			if(calendar != null){
				
				scalePanel.setCalendar(calendar);

			}
			mIndexList.put(position, index);
			if(isAdded()){
				if(pausePlayList.get(position)){
					showState(position,getString(R.string.pause),rlGroup,6);
				}else{
					showState(position,getString(R.string.playing),rlGroup,2);
				}	
			}	
			showPicture(position,fileName,index);
		}
	}
	
	private void showPicture(int position,String fileName,int i){
		// After a full-screen change the cached views are refreshed before they are used.
		if(isChangeScreen){
			refreshRlList();
			isChangeScreen = false;
		}
		String path = Constants.downloadDir + fileName + ".jpeg";
		File file = new File(path);
		if(file.exists()){
			ImageView imgForShowPic = imgViewList.get(position);
			Log.i("imgForShowPic", imgForShowPic.toString());
			ViewGroup.LayoutParams para = imgForShowPic.getLayoutParams();

			// Reads only the image size first, to choose a sample size before decoding pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,options);
			if((!isZoomMode()&&!PlayBackBottomMenuPanel.mIsPicZoomMode) || getGlobalPos(mCurrentPos, false) == position){
				options.inSampleSize = calculateInSampleSize(options,para.width,para.height);
			}else{
				// In zoom mode other windows are decoded 16 times smaller still: a sample of 2
				// becomes 32.
				options.inSampleSize = calculateInSampleSize(options,para.width,para.height)*16;//放大状态下非当前窗口只加载16分之一
			}
			
			//根据inSampleSize对图片进行压缩内存
			options.inJustDecodeBounds = false;
			Bitmap bMap = BitmapFactory.decodeFile(path,options);			
			RelativeLayout rlGroup = rlGroupList.get(position);
			hideProgressBar(rlGroup);
			hideAddButton(rlGroup);
			imgForShowPic.setImageBitmap(bMap);
		}else if("FAIL" == fileName){
			showDownFailImage(position,i);
			hideProgressBar(rlGroupList.get(position));
		}
	}
	
	/**
	 * Uses the smaller of the rounded height and width ratios. 1280x720 into 400x300 gives 2.4
	 * rounded to 2 and 3.2 rounded to 3, so 2; an image that already fits gives 1. The result is
	 * doubled on Jelly Bean and earlier.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;//图片原始高度
		final int width = options.outWidth;//图片原始宽度
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = (heightRatio < widthRatio ? heightRatio : widthRatio);
		}
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			inSampleSize = inSampleSize*2;
		}
		return inSampleSize;
	}
	
	/**
	 * Downloads one picture and records its file name and start time under its index; the display
	 * loops poll these maps. On failure "FAIL" is recorded, so the loop stops waiting and the
	 * failure image is shown.
	 */
	private void downloadPic(final Device device,final int position,final List<TVideoFile> data,final int index){
		DeviceHelper.getInstance().downloadPic(device.getDeviceId(), data.get(index), index, this
				.getActivity(), new LoadListenerImpl() {
			@Override		
			public void onSuccess(Object result) {
				// 记录下载得到的图片名和图片开始时间
				if(position == 0){
					mCalMap0.put(index, VideoUtil.getFileStartTime(data.get(index)));
					mPicMap0.put(index, (String) result);
				}else if(1 == position){
					mCalMap1.put(index, VideoUtil.getFileStartTime(data.get(index)));
					mPicMap1.put(index, (String) result);
				}else if(2 == position){
					mCalMap2.put(index, VideoUtil.getFileStartTime(data.get(index)));
					mPicMap2.put(index, (String) result);
				}else if(3 == position){
					mCalMap3.put(index, VideoUtil.getFileStartTime(data.get(index)));
					mPicMap3.put(index, (String) result);
				}
			}

			@Override
			public void onFail() {
				super.onFail();
				if(position == 0){			
					mPicMap0.put(index, "FAIL");
				}else if(1 == position){
					mPicMap1.put(index,"FAIL");
				}else if(2 == position){
					mPicMap2.put(index,"FAIL");
				}else if(3 == position){
					mPicMap3.put(index,"FAIL");
				}
			}
		}, position);
	}
	//下载失败时显示加载失败图片
	private void showDownFailImage(int position,int index) {
		imgViewList.get(position).setImageResource(R.drawable.pic_load_fail);
		RelativeLayout rlGroup = rlGroupList.get(position);
		// The index is updated so prev/next and resume count from the failed picture.
		mIndexList.put(position, index);//显示下载失败的图片时index也要变化
		if(isAdded()){
			if(pausePlayList.get(position)){
				showState(position,getString(R.string.pause),rlGroup,6);
			}else{
				showState(position,getString(R.string.playing),rlGroup,2);
			}		
		}	
	}

	/**
	 * Caches each cell's RelativeLayout and ImageView for windows 0 to 3. It is run again after
	 * window-count and full-screen changes so the caches point at the current cell views.
	 */
	public void refreshRlList(){
		for (int currentPos = 0; currentPos < 4; currentPos++) {
			ViewGroup llGroup = (ViewGroup) mPagedDragDropGrid.getChildAtPos(currentPos);
			RelativeLayout rlGroup = (RelativeLayout) llGroup.getChildAt(0);
			ImageView imgInList = (ImageView) rlGroup.getChildAt(0);
			imgViewList.put(currentPos, imgInList);
			rlGroupList.put(currentPos, rlGroup);
		}
	}

	/**
	 * Maps a polled state to text and overlay and returns the text. It returns "con==null" without
	 * a context and null when no cell is found or in picture mode.
	 */
	public String handleAccordingState(Context con, int state, int position) {
		String des = "";
		if (con == null) {
			des = "con==null";
		} else {
			des = con.getString(R.string.connect_fail);// 不能删除，该变量作为返回值提供外面调用
			RelativeLayout rl = getPlayItemViewGroup(position);
			if (rl != null && !mIsPictureMode) {
				PlayerCore pc = pcList.get(position);
				switch (state) {
				// -102, -101 and 111 show the error text without reconnecting; -9, 3 and unknown
				// states go through dealPlayFail, which may reconnect.
				case -102:
					des = con.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
					dealPlayFailWithoutReConnect(rl, position);
					break;
				case -101:
					des = con.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
					dealPlayFailWithoutReConnect(rl, position);
					break;
				case -9://网络出错
					des = con.getString(R.string.networkerro);
					dealPlayFail(rl, position);
					break;
				case 3:
					des = con.getString(R.string.connect_fail);
					dealPlayFail(rl,position);
					break;
				case 1:
					des = con.getString(R.string.connecting);
					dealConnecting(rl, position);
					break;
				case 2:
					// A playing state removes the retry counter, so later failures start counting
					// from 0 again.
					reTryList.delete(position);
					des = con.getString(R.string.playing);
					hideAddButton(rl);
					hideProgressBar(rl);
					hideRefreshButton(rl);
					break;
				case 4:
					LogUtils.w("stop position = "+position+"pcStatus="+(pc != null ? pc.GetPlayerState() : null));
					if(pc!=null){
						// Camera state 4 while player state is also 4 is shown as connecting
						// rather than stop.
						if(pc.GetPlayerState() == 4)
						{
							des = con.getString(R.string.connecting);
							dealConnecting(rl, position);
							break;
						}
					}
					des = con.getString(R.string.stop);
					dealStop(rl,position);
					break;
				case 0:
					des = con.getString(R.string.ready);
					dealReady(rl, position);
					break;
				case 6:
					des = con.getString(R.string.pause);
					break;
				case 111:
					des = con.getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
					dealPlayFailWithoutReConnect(rl, position);
					break;
				default:
					dealPlayFail(rl, position);
					break;
				}
				showState(position,des,rl,state);
				
			} else {
				des = null;
			}
		}
		return des;
	}

	public void dealReady(RelativeLayout rl, int position) {
		// Any recording icon is removed before the add button is shown.
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		showAddButton(position,rl);
		hideProgressBar(rl);
		hideRefreshButton(rl);
	}
	/**
	 * Clears the preview to black and shows the add button; the pause button turns off only when
	 * this is the selected window.
	 */
	public void dealStop(RelativeLayout rl, int position) {
		if (!mIsPictureMode&&recorderCores.indexOfKey(getGlobalPos(position,false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		if (operationListener != null
				&& position == getGlobalPos(mCurrentPos, false)) {
			operationListener.operatePauseOrResume(false);
		}
		if (rl != null) {
			ImageView mPreViewImage = (ImageView) rl.findViewById(R.id.preview_image_id);
			if (mPreViewImage != null && isAdded()) {
				mPreViewImage.setBackgroundColor(getResources().getColor(R.color.black));
				mPreViewImage.setImageBitmap(null);
			}
			showAddButton(position,rl);
			hideProgressBar(rl);
			hideRefreshButton(rl);
		}

	}

	/**
	 * Shows the refresh button and saves the position for a later seek. StateThread reports the
	 * failure every 500 ms and each report adds 1 to the count, so counts 0, 3, 6 and 9 reconnect:
	 * four attempts about 1.5 s apart, and none after that.
	 */
	public void dealPlayFail(RelativeLayout rl, int position) {
		hideProgressBar(rl);
		hideAddButton(rl);
		showRefreshButton(rl, position);
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}

		int curPos = getGlobalPos(mCurrentPos, false);
		if (position == curPos) {
			scalePanel.setTimeData(null);
			Video video = videoList.get(position);
			if (video != null) {
				video.setNeedSeekToStart(true);
				video.setSeek(video.getCurrentPos());
			}
		}
		int retryCount = reTryList.get(position, 0);
		PlayerCore pc = pcList.get(position);
		LogUtils.d("position="+position+";retryCount="+retryCount);

		Device device = deviceList.get(position);
		// A device the user stopped is not retried.
		if (device != null && !device.isStop() && pc != null) {// 如果该窗口的状态不是主动停止
			if (retryCount % 3 == 0 && retryCount < 10) {
				Video video = videoList.get(position);
				TVideoFile file = null;
				if(video != null){
					file = video.getCurrentFile();
				}
				pc.SetSnapVideo(false);
				reConnectThread( position, handler, pc, device,file);
			}
			++retryCount;
			reTryList.put(position, retryCount);
		}
	}

	/**
	 * Stops the player on a new thread, then posts setPlayParams to the given handler so the views
	 * are updated on its thread.
	 */
	public void reConnectThread(final int position, final Handler handler,
			final PlayerCore pc, final Device device, final TVideoFile file) {
		new Thread() {
			@Override
			public void run() {
				pc.Stop();
				handler.post(new Runnable() {
					@Override
					public void run() {
						setPlayParams(position, pc, device, file);
					}
				});
				super.run();
			}
		}.start();
	}

	/**
	 * Same overlay and saved seek as dealPlayFail, without counting or reconnecting; used for
	 * password and access errors.
	 */
	public void dealPlayFailWithoutReConnect(RelativeLayout rl, int position) {
		hideProgressBar(rl);
		hideAddButton(rl);
		showRefreshButton(rl, position);
		if (recorderCores.indexOfKey(getGlobalPos(position, false)) >= 0) {
			removeRecordeStatusIcon(position, false);
		}
		int curPos = getGlobalPos(mCurrentPos, false);
		if (position == curPos) {
			scalePanel.setTimeData(null);
			Video video = videoList.get(position);
			if (video != null) {
				video.setNeedSeekToStart(true);
				video.setSeek(video.getCurrentPos());
			}
		}
	}

	public void dealConnecting(RelativeLayout rl, int position) {
		hideRefreshButton(rl);
		showPBar(position,rl);
		hideAddButton(rl);
	}

	/**
	 * The button is removed from the layout, not just hidden, so showAddButton creates a new one
	 * next time. Returns whether one was there.
	 */
	public boolean hideAddButton(RelativeLayout rl) {
		boolean isHided = false;
		ImageView btAdd = (ImageView) rl.findViewById(R.id.adddeviceid);
		if (btAdd != null) {
			btAdd.setVisibility(View.GONE);
			rl.removeView(btAdd);
			isHided = true;
		}
		return isHided;
	}

	/**
	 * The button is a third of Constants.playImageViewWidth, halved with one window: 600 gives
	 * 200, or 100. Its tag is the global position, which the click turns back into a page index: 6
	 * on page 1 with 4 windows gives 2.
	 */
	public void showAddButton(int position,RelativeLayout rl) {
		ImageView btAdd = (ImageView) rl.findViewById(R.id.adddeviceid);
		if (btAdd == null&& isAdded()) {
			btAdd = new ImageView(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = Constants.playImageViewWidth / 3;
			lp.height = Constants.playImageViewWidth / 3;
			if (mPlayWindow.getWindowNum() == 1) {
				lp.width = lp.width / 2;
				lp.height = lp.height / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			btAdd.setId(R.id.adddeviceid);
			btAdd.setImageResource(R.drawable.selector_btn_addcam2);
			btAdd.setLayoutParams(lp);

			btAdd.setTag(position);
			btAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();

					mCurrentPos = position;
					selectSingleDevice(position - mPlayWindow.getWindowNum()* currentPage);

				}
			});
			rl.addView(btAdd);
			
		}
	}

	/**
	 * True while the count is 0 to 9; -1 means no entry.
	 */
	private boolean isRetrying(int position) {
		int count = reTryList.get(position, -1);
		return count >= 0 && count < 10;
	}

	/**
	 * Opens single-device selection only for an empty window or one in camera state 4, 0 or 7; any
	 * other state only selects the window.
	 */
	@Override
	public void selectSingleDevice(int i) {
		mCurrentPos = i;
		changeSelectedWndBGColor(mPlayWindow.getWindowNum() * currentPage+ mCurrentPos);
		int state = 0;
		PlayerCore pc = pcList.get(mCurrentPos + currentPage* mPlayWindow.getWindowNum());
		if (pc != null) {
			state = pc.PlayCoreGetCameraPlayerState();
			LogUtils.i("playstate=" + state);
		}
		if (pc == null || state == 4
				|| state == 0 || state == 7) {
			selectDevice(ChoiceMode.SINGLE);
		}
	}

	public boolean hideRefreshButton(RelativeLayout rl) {
		boolean isHided = false;
		ImageView ivRefresh = (ImageView) rl.findViewById(R.id.refreshid);
		if (ivRefresh != null) {
			ivRefresh.setVisibility(View.GONE);
			rl.removeView(ivRefresh);
			isHided = true;
		}
		return isHided;
	}

	/**
	 * Created only if the cell has none; tapping it calls rePlay for the position in its tag.
	 */
	private void showRefreshButton(RelativeLayout rl, int position) {
		ImageView ivRefresh = (ImageView) rl.findViewById(R.id.refreshid);
		if (ivRefresh == null) {
			ivRefresh = new ImageView(getActivity());
			ivRefresh.setId(R.id.refreshid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = Constants.playImageViewWidth / 3;
			lp.height = Constants.playImageViewWidth / 3;
			if (mPlayWindow.getWindowNum() == 1) {
				lp.width = lp.width / 2;
				lp.height = lp.height / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			ivRefresh.setLayoutParams(lp);
			ivRefresh.setImageResource(R.drawable.live_btn_reflash);
			ivRefresh.setTag(position);
			ImageView preiv = (ImageView) rl.findViewById(R.id.preview_image_id);
			preiv.setImageResource(R.color.black);
			ivRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = (Integer) v.getTag();
					PlayerCore pc = pcList.get(position);
					rePlay(pc, position);
				}
			});
			rl.addView(ivRefresh);
		}

	}

	public boolean hideProgressBar(RelativeLayout rl) {
		boolean isHided = false;
		ProgressBar pBar = (ProgressBar) rl.findViewById(R.id.progressbarid);
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
			rl.removeView(pBar);
			isHided = true;
		}
		return isHided;
	}

	/**
	 * Same size rules as the add button; nothing is added once the fragment has no activity.
	 */
	private void showPBar(int position,RelativeLayout rl) {
		ProgressBar pBar = (ProgressBar) rl.findViewById(R.id.progressbarid);
		if (pBar == null && getActivity() != null) {
			pBar = new ProgressBar(getActivity());
			pBar.setId(R.id.progressbarid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = Constants.playImageViewWidth / 3;
			lp.height = Constants.playImageViewWidth / 3;
			if (mPlayWindow.getWindowNum() == 1) {
				lp.width = lp.width / 2;
				lp.height = lp.height / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			pBar.setLayoutParams(lp);
			rl.addView(pBar);
		}
	}
	
	
	/**
	 * Returns null when the cell or its child is missing, because the exception is caught;
	 * handleAccordingState then skips the window.
	 */
	public RelativeLayout getPlayItemViewGroup(int position){
	
		RelativeLayout rl = null;

		try {
		
			rl = (RelativeLayout) ((RelativeLayout) mPagedDragDropGrid.getChildAtPos(position))
					.findViewById(R.id.rl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rl;
	}
	
	/**
	 * Writes the device name and text into the cell's name label. States 4, 0 and 7 blank it,
	 * once, through lastDes. In picture mode a running slideshow appends index+1 and the count, so
	 * index 4 of 12 shows "5/12", and other windows show nothing.
	 */
	public void showState(int position,String des,RelativeLayout rl ,final int state){
		TextView tvState = (TextView) ((ViewGroup)rl.getParent()).findViewById(R.id.device_name);
		Device device = deviceList.get(position);
		String last = lastDes.get(position);
		if (des != null && device != null) {
			// An empty text does not overwrite a stored one.
			if (TextUtils.isEmpty(last) || !TextUtils.isEmpty(des)) {
				if (state != 4
						&& state != 0
						&& state != 7) {
					if(!mIsPictureMode){
						tvState.setText(device.getDevicename() + "  " + des);
					}else{
						if(picIsPlayingList.get(position)){//若不是处于正在播放状态则不显示
							if(mPicSizeList.get(position) != null){//当选择设备后正在查找文件，在加载图片之前state=1
								if(!isChangingValueList.get(position)){
									tvState.setText(device.getDevicename() + "  " + des + "     " +(mIndexList.get(position) +1)+ "/" + mPicSizeList.get(position));
								}
							}else {
								tvState.setText(device.getDevicename() + "  " + des);
							}
						}else{
							tvState.setText("");
						}				
					}				
					lastDes.put(position, des);
				} else {
					if (!"".equals(last)) {
						tvState.setText("");
						lastDes.put(position, "");
					}
				}
			}
		} else {
			tvState.setText("");
		}
	}
	
	/**
	 * Passes the global position of the selected cell: page 1, 4 windows, index 2 gives 6. Going
	 * back to four picture windows refreshes every window's overlay.
	 */
	public void selectWindow(int num) {
		if (mPlayWindow != null) {
			int oldWndNum = mPlayWindow.getWindowNum();
			LogUtils.i("selectWindow page = " + currentPage + ";position=" + (currentPage * oldWndNum + mCurrentPos));
			int position = currentPage*oldWndNum;
			mPlayWindow.setWindowNum(num, mCurrentPos + position,false, true, -1);
			if(num == 4 && mIsPictureMode ){
				refreshRlList();
				for(int i = 0;i < 4;i++){				
					RelativeLayout rlGroup = rlGroupList.get(i);
					if(picIsPlayingList.get(i)){
						if(!pausePlayList.get(i)){
							showState(i,getString(R.string.playing),rlGroup,2);
							operationListener.operatePauseOrResume(false);
						}else{
							showState(i,getString(R.string.pause),rlGroup,6);
							operationListener.operatePauseOrResume(true);
						}
					}else{
						dealStop(rlGroup, i);
					}
				}
			}
		}
	}

	/**
	 * Record mode asks the player for a snapshot in player state 1 or 6. Picture mode copies the
	 * shown picture file and reports any error as a toast.
	 */
	public void capture() {
		if (!mIsPictureMode) {
			if (mPC != null&& (mPC.GetPlayerState() == 1|| mPC.GetPlayerState() == 6)) {
				mPC.SetSnapPicture(true);
				toast(format(getString(R.string.pic_saved), imageDir));
			}
		} else {
			int pos = getGlobalPos(mCurrentPos, false);
			if (picIsPlayingList.get(pos)) {
				try {
					copyPic();
					toast(format(getString(R.string.pic_saved), imageDir));
				} catch (Exception e1) {
					e1.printStackTrace();
					toast("picture is not found");
				}
			}
		}
	}

	/**
	 * Copies the shown picture from the download folder into the image folder under a millisecond
	 * timestamp name. The first pass writes 0 bytes and each read is written on the next pass,
	 * until read returns -1.
	 */
	public void copyPic() throws Exception {
		int pos = getGlobalPos(mCurrentPos, false);
		String path = sdCardPath + "/" + getString(R.string.app_name)
				+ "/load_pic/" + getFileName(pos, mIndexList.get(pos)) + ".jpeg";
		FileInputStream fi = new FileInputStream(path);
		BufferedInputStream in = new BufferedInputStream(fi);
		// The streams are closed also when creating the output or copying throws.
		try {
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String dateString = dateFormat.format(date);
			FileOutputStream fo = new FileOutputStream(sdCardPath + "/"
					+ getString(R.string.app_name) + "/image/" + dateString
					+ ".jpeg");
			BufferedOutputStream out = new BufferedOutputStream(fo);
			try {
				int len = 0;
				byte[] buf = new byte[4096];
				while (len != -1) {
					out.write(buf, 0, len);
					len = in.read(buf);
				}
			} finally {
				out.close();
				fo.close();
			}
		} finally {
			in.close();
			fi.close();
		}
	}

	/**
	 * Turns off every active recording and its icon, then toasts once and clears all recorder
	 * cores; nothing happens when none exist.
	 */
	public void stopRecord() {
		if (recorderCores.size() > 0) {
			for (int i = 0; i < recorderCores.size(); i++) {
				int position = recorderCores.keyAt(i);
				PlayerCore recordePc = recorderCores.get(position);
				if (recordePc != null && recordePc.GetIsSnapVideo()) {
					recordePc.SetSnapVideo(false);
					position = getGlobalPos(position, true);
					removeRecordIcon(position);
				}
			}
			toast(getString(R.string.end_record));
			operationListener.operateRecord(false);
			recorderCores.clear();
		}
	}

	/**
	 * Acts only while playing or paused. isClose forces audio off, and false toggles it: an open
	 * stream (voice not paused) is closed, a closed one opened.
	 */
	public void OpenOrCloseSound(boolean isClose) {
		if (mPC != null) {
			if (2 == mPC.PlayCoreGetCameraPlayerState()
					|| mPC.IsPausing) {
				if (isClose || (isClose == false && mPC.GetIsVoicePause() == false)) {
					mPC.CloseAudio();//关闭音频
					operationListener.operateSound(false);
					audioList.put(getGlobalPos(mCurrentPos, false),false);
				} else {
					mPC.OpenAudio();//打开音频
					operationListener.operateSound(true);
					audioList.put(getGlobalPos(mCurrentPos, false),true);
				}
			}
		}
	}
	
	/**
	 * Record mode toggles pause on the selected player in player state 1 or 6. Picture mode
	 * resumes by searching again from the saved index, or pauses by setting the flag that the loop
	 * and downloads check.
	 */
	public void pauseOrResumePlay(boolean isPause) {
		if (!mIsPictureMode) {
			if (mPC != null && (mPC.GetPlayerState() == 1 || mPC.GetPlayerState() == 6)) {
				if (mPC.IsPausing == false) {
					mPC.Pause();
					operationListener.operatePauseOrResume(true);				
				} else {
					mPC.Resume();
					operationListener.operatePauseOrResume(false);
				}
			} 
		} else {
			if(picIsPlayingList.get(getGlobalPos(mCurrentPos, false))){
				if(pausePlayList.get(getGlobalPos(mCurrentPos, false))){//点击之前的状态是暂停状态
					pausePlayList.put(getGlobalPos(mCurrentPos, false), false);
					preAndNextList.put(getGlobalPos(mCurrentPos, false), false);
					operationListener.operatePauseOrResume(false);//之后点击之前的暂停状态点击播放
					Device device = deviceList.get(getGlobalPos(mCurrentPos, false));
					int startIndex;
					if(!preAndNextList.get(getGlobalPos(mCurrentPos, false))){//如果不是点击的上一张下一张
						startIndex = mIndexList.get(getGlobalPos(mCurrentPos, false));
					}else{
						startIndex = mIndexList.get(getGlobalPos(mCurrentPos, false));
					}
					// Resume reloads from the shown index, cancels the window's queued downloads
					// and shows the progress bar.
					searchPicture(device, getGlobalPos(mCurrentPos, false), startIndex, false);
					removeRunnalbeFromListAndMap(getGlobalPos(mCurrentPos, false));
					RelativeLayout rl = rlGroupList.get(getGlobalPos(mCurrentPos, false));
					showPBar(getGlobalPos(mCurrentPos, false),rl);
				}else{
					pausePlayList.put(getGlobalPos(mCurrentPos, false), true);
					operationListener.operatePauseOrResume(true);
					RelativeLayout rl = rlGroupList.get(getGlobalPos(mCurrentPos,false));
					showState(getGlobalPos(mCurrentPos,false),getString(R.string.pause),rl,6);
				}
			}
		}
	}

	public void playPrevPic() {
		int pos = getGlobalPos(mCurrentPos, false);
		int i = mIndexList.get(pos);
		preAndNextList.put(pos, true);
		// Marking the window paused and stepping stops the slideshow loop and queued downloads
		// from advancing, so only the stepped picture changes.
		pausePlayList.put(pos, true);
		if(picIsPlayingList.get(pos)){
			if(!pausePlayList.get(pos)){//如果现在的状态是播放状态
				pausePlayList.put(pos, true);//将其设置为切换上一张图片后的暂停状态
				operationListener.operatePauseOrResume(true);
				Device device = deviceList.get(pos);
				if(mIndexList.get(pos) > 0){
					mIndexList.put(pos, i-1);
					searchPicture(device, pos, i-1, true);		
					RelativeLayout rl = rlGroupList.get(pos);
					showState(pos,getString(R.string.pause),rl,6);
				}else{
					toast("It's already the first picture");
				}
			}else{//此时状态是暂停，点击上一张显示时也要显示暂停
				// Steps back one picture: a cached name is shown at once, otherwise only that
				// index is downloaded and posted. Index 0 only toasts.
				pausePlayList.put(pos, true);
				operationListener.operatePauseOrResume(true);
				Device device = deviceList.get(pos);
				if(mIndexList.get(pos) > 0){
					mIndexList.put(pos, i-1);
					String fileName = getFileName(pos, i-1);
					if(fileName != null ){
						showPic(fileName, pos,getCalendar(pos,i-1),i-1);
					}else{
						searchPicture(device, pos,  i-1, true);
					}
				}else{
					toast("It's already the first picture");
				}
			}
		}
	}

	public void playNextPic() {
		int pos = getGlobalPos(mCurrentPos, false);
		int i = mIndexList.get(pos);
		preAndNextList.put(pos, true);
		pausePlayList.put(pos, true);
		if(picIsPlayingList.get(pos)){
			if(!pausePlayList.get(pos)){
				pausePlayList.put(pos, true);
				operationListener.operatePauseOrResume(true);
				Device device = deviceList.get(pos);
				if(i < mPicSizeList.get(pos) - 1){
					mIndexList.put(pos, i+1);
					searchPicture(device, pos, i+1, true);		
					RelativeLayout rl = rlGroupList.get(pos);
					showState(pos,getString(R.string.pause),rl,6);
				}else{
					toast("It's alreay the last picture");
				}
			}else{
				operationListener.operatePauseOrResume(true);
				Device device = deviceList.get(pos);
				// The last valid index is one less than the count: with 12 pictures, 11 is the
				// last.
				if(i < mPicSizeList.get(pos) - 1){
					mIndexList.put(pos, i+1);
					String fileName = getFileName(pos, i+1);
					if(fileName != null ){
						showPic(fileName, pos,getCalendar(pos,i+1),i+1);
					}else{
						searchPicture(device, pos,  i+1, true);
					}
				}else{
					toast("It's already the last picture");
				}
			}
		}
	}

	/**
	 * Parses each element's text as an int and returns the smallest: [5, "3", 8] gives 3. An empty
	 * list gives 0, and a non-numeric element throws NumberFormatException.
	 */
	public int ArrayListMin(ArrayList sampleList) {
		try {
			int mixDevation = 0;
			int totalCount = sampleList.size();

			if (totalCount < 1) {
				return mixDevation;
			} else {
				int min = Integer.parseInt(sampleList.get(0).toString());
				for (int i = 0; i < totalCount; i++) {
					int temp = Integer.parseInt(sampleList.get(i).toString());
					if (min > temp) {
						min = temp;
					}
				}
				mixDevation = min;
				return mixDevation;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void setOperationListener(SimpleOperationListener operationListener) {
		this.operationListener = operationListener;
	}

	/**
	 * Fills year, month, day, hour and minute from the parsed string; month uses Calendar's
	 * 0-based value and seconds are not set.
	 */
	public void strToDate(Date_Time time, Calendar calendar, String str) {
		Date date = Utils.strToDate(str);
		calendar.setTime(date);
		time.year = (short) calendar.get(Calendar.YEAR);
		time.month = (short) calendar.get(Calendar.MONTH);
		time.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		time.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		time.minute = (byte) calendar.get(Calendar.MINUTE);
	}

	/**
	 * Resets one picture window and frees its device, so a new selection starts from index 0.
	 */
	private void initParameter(int position){
		deviceList.remove(position);
		mStartIndexList.put(position, 0);
		mPicSizeList.put(position, 0);
		preAndNextList.put(position, false);
		mIndexList.put(position, 0);
		pausePlayList.put(position, false);
		picIsPlayingList.put(position, false);
		searchStartTimeList.put(position, null);
		searchEndTimeList.put(position, null);
		calendarList.put(position, null);
		isChangingValueList.put(position, false);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag makes onResume start the searches for this selection. Change flags are cleared
		// first so no old loop keeps breaking.
		mIsActivityResult = true;
		for(int i = 0;i < 4; i ++){
			isChangingValueList.put(i, false);
		}
		if (requestCode == this.requestCode && data != null) {
			searchStartTime = data.getStringExtra("startTime");
			searchEndTime = data.getStringExtra("endTime");
			recordType = data.getIntExtra("fileType",PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_ALL);			
			if (!mIsPictureMode) {
				// Result 200 carries several devices: all players are dropped, the grid goes back
				// to four windows and the devices fill windows 0, 1, 2 in order. Each device
				// fetches its info first, then its video search.
				if (resultCode == 200) {
					mAllStop = false;
					mPlayer.clearAll();
					deviceList.clear();
					if(mPlayWindow.getWindowNum() == 1){						
						mPlayWindow.setWindowNum(4, 0, false, true, -1);
					}
					 List<Device> devicelist = (List<Device>) data.getSerializableExtra("selectedDevices");
					for (int i = 0; i < devicelist.size(); i++) {
						Device device = devicelist.get(i);
	 					  		
						deviceList.put(i, device);
					}
					LogUtils.i("device list size=" + devicelist.size());	
					Set<Integer> keys = deviceList.keySet();
					for (final Integer i : keys) {
						final Device device = deviceList.get(i);
						DeviceHelper.getInstance().getDeviceAllInfo(device, false,new LoadListenerImpl() {										
							@Override
							public void onSuccess(Object result) {
								super.onSuccess(result);
								searchRemoteFile(device, i);
							} 
						});
					}
				}  
				// Result 201 places the first returned device in the selected window, which is
				// lastPosition when one window is shown.
				if (resultCode == 201) {
					mAllStop = false;
					List<Device> result = (List<Device>) data.getSerializableExtra("selectedDevices");
					if (result.size() == 0) {
						return;
					}
					final Device device = result.get(0);
					int pos;
					if (mPlayWindow.getWindowNum() == 1) {
						pos = lastPosition;
					} else {
						pos = mCurrentPos;
					}
					deviceList.put(pos, device);
					final int position = pos;
						DeviceHelper.getInstance().getDeviceAllInfo(device, false,new LoadListenerImpl() {											
						@Override
						public void onSuccess(Object result) {
							super.onSuccess(result);
							searchRemoteFile(device, position);
						} 
					}); 			
				}			
			}else{
				// Picture mode only records devices and time ranges here; onResume starts the
				// searches.
				mPlayer.clearAll();
				if(resultCode == 200){
					for(int i = 0;i < 4;i++){
						initParameter(i);
					}										
					deviceList.clear();
					if(mPlayWindow.getWindowNum() == 1){		
						mPlayWindow.setWindowNum(4, 0, false, true, -1);
					}
					List<Device> selectDevList = (List<Device>) data.getSerializableExtra("selectedDevices");
					for (int i = 0; i < selectDevList.size(); i++) {
						Device device = selectDevList.get(i);
						deviceList.put(i, device);			 						
						searchStartTimeList.put(i, searchStartTime);
						searchEndTimeList.put(i, searchEndTime);
					}
				}else if(resultCode == 201){
					int position;
					initParameter(getGlobalPos(mCurrentPos, false));
					List<Device> result = (List<Device>) data.getSerializableExtra("selectedDevices");
					if (result.size() == 0) {
						return;
					}
					Device device = result.get(0);				
					if(mPlayWindow.getWindowNum() == 1){
						position = lastPosition;
					}else{
						position = mCurrentPos;
					}
					searchStartTimeList.put(position, searchStartTime);
					searchEndTimeList.put(position, searchEndTime);						
					deviceList.put(position, device);
				}										
			}
			super.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 避免休眠
		}
	}

	@Override
	public void onValueChange(float v) {
		
	}
	/**
	 * Shows the progress bar and removes the add button on the selected window.
	 */
	private void showProgressBar(){
		showPBar(getGlobalPos(mCurrentPos, false),rlGroupList.get(getGlobalPos(mCurrentPos, false)));
		hideAddButton(rlGroupList.get(getGlobalPos(mCurrentPos, false)));
	}
	/**
	 * 拖动时间轴结束后进行视频seek或切换图片
	 */
	@Override
	public void onValueChangeEnd(Calendar calendar) {
		int pos = getGlobalPos(mCurrentPos, false);
		if(!mIsPictureMode){
			
			Video video = videoList.get(pos);
			if(video != null){
				
				
				List<TVideoFile> files = video.getData();	
				Calendar tmpEndTimeCal = null;						
				for (int i = 0; i < files.size(); i++) {
					TVideoFile tVideoFile = files.get(i);
					Calendar startTimeCal = VideoUtil.getFileStartTime(tVideoFile);
					Calendar endTimeCal = VideoUtil.getFileEndTime(tVideoFile);
					// 时间设定为第一个视频录像文件开始之前
					if (i == 0&&calendar.before(startTimeCal)) {
						scalePanel.setCalendar(startTimeCal);							
						playAndSeek(pos,0,tVideoFile,video,i);
						return;
						// 时间设定为视频与视频之间
					} else if (tmpEndTimeCal!=null&&calendar.after(tmpEndTimeCal)
							&&calendar.before(startTimeCal)) {
						// 设置为后面开始时间
						scalePanel.setCalendar(startTimeCal);		
						if(pcList != null){
							playAndSeek(pos,0,tVideoFile,video,i);
							return;
						}
						// 时间设定为视频录像文件当中
					} else if (calendar.after(startTimeCal)
							&&calendar.before(endTimeCal)) {
						long start = startTimeCal.getTimeInMillis();
						long currentPos = calendar.getTimeInMillis();
						// Offset within the file: start 10:00:00 and drop at 10:05:30 gives 330000
						// ms.
						long seek = currentPos - start;//求得在当前文件中需要seek的值（中间位置）
						if(pcList != null)
							playAndSeek(pos,seek,tVideoFile,video,i);
						return;
						// 时间设定为最后一个视频录像文件结束之后
					} else if (i == files.size() - 1) {
						LogUtils.i("last seek到最后一点");
						scalePanel.setCalendar(endTimeCal);	
						playAndSeek(pos,VideoUtil.GetLen(tVideoFile), tVideoFile,video,i);						
						return;
					} else {
						tmpEndTimeCal = endTimeCal;// 重新计算
					}
				}
			}
		}else{//图片播放模式
			if(deviceList.get(getGlobalPos(mCurrentPos, false))!=null){
				picIsPlayingList.put(getGlobalPos(mCurrentPos, false), true);
				if(picIsPlayingList.get(getGlobalPos(mCurrentPos,false))){
					// Dropping past the last picture while the last one is shown only toasts.
					// Otherwise the old downloads are cancelled, the change flag stops the running
					// loop, and the window is unpaused.
					if(mIndexList.get(getGlobalPos(mCurrentPos, false)) + 1 == mPicSizeList.get(getGlobalPos(mCurrentPos, false))){
						Picture pics = picsList.get(pos);
						if(pics != null){
							List<TVideoFile> files = pics.getData();
							if(files.size() <= 0){
								return;
							}
							TVideoFile tLastPicFile= files.get(files.size()-1);
							Calendar lastCalendar = VideoUtil.getFileStartTime(tLastPicFile);
							if(calendar.after(lastCalendar)){
								toast("It's alreay the last picture");		
							}else{
								showProgressBar();
							}
						}else{
							showProgressBar();
						}
					}else{
						showProgressBar();
						removeRunnalbeFromListAndMap(getGlobalPos(mCurrentPos, false));
						isChangingValueList.put(getGlobalPos(mCurrentPos, false), true);
						pausePlayList.put(getGlobalPos(mCurrentPos, false), false);
						preAndNextList.put(getGlobalPos(mCurrentPos, false), false);
						operationListener.operatePauseOrResume(false);
					}
				}
				Picture pics = picsList.get(pos);
				if(pics != null){
					List<TVideoFile> files = pics.getData();
						if(files.size() > 0){
							TVideoFile tFirstPicFile = files.get(0);
							TVideoFile tLastPicFile= files.get(files.size()-1);
							Calendar firstCalendar = VideoUtil.getFileStartTime(tFirstPicFile);
							Calendar lastCalendar = VideoUtil.getFileStartTime(tLastPicFile);
							// Before the first picture the slideshow restarts at 0.
							if(calendar.before(firstCalendar)){						
								searchPicture(deviceList.get(pos), pos,0, false);	
								return;
							}
							// calendarList is reused as picture index to start time. Starts 10:00,
							// 10:05 and 10:10 with a drop at 10:07 give index 2. At the last index
							// get(i+1) is null and Calendar.before(null) returns false.
							if(calendar.after(firstCalendar)&&calendar.before(lastCalendar)){
								for(int i = 0;i < files.size();i++){
									TVideoFile singleTVideoFile = files.get(i);
									Calendar singlePicStartTime = VideoUtil.getFileStartTime(singleTVideoFile);
									calendarList.put(i, singlePicStartTime);
								}
								for(int i = 0;i < calendarList.size();i++){
									if(calendar.after(calendarList.get(i))&&calendar.before(calendarList.get(i+1))){
										indexAfterChangeValue = i+1;
									}
								}
								
								searchPicture(deviceList.get(pos), pos,indexAfterChangeValue, false);
								return;
							}
							if(calendar.after(lastCalendar)){
								indexAfterChangeValue = files.size()-1;						
								searchPicture(deviceList.get(pos), pos, indexAfterChangeValue, false);
								return;
							}
						}
				
				}
			}
		}			
	}

	/**
	 * Acts only when the window's player has a device: a paused player is resumed, and in camera
	 * state 2 or 4 it reconnects with the chosen file. 50 ms later the seek target, file index and
	 * seek flag are set, and the state handler seeks once player state is 1.
	 */
	public void playAndSeek(final int pos,final long seek,final TVideoFile tVideoFile,final Video video,final int i){
		PlayerCore pcCore = pcList.get(pos);
		if (pcCore!=null&&!TextUtils.isEmpty(pcCore.DeviceNo)) {// 如果播放窗口内选中的监控点是正在播放着的那么切换到该窗口同时改变seekbar
			if(pcCore.IsPausing){
				pcCore.Resume();
				operationListener.operatePauseOrResume(false);
			}
			if(2==pcCore.PlayCoreGetCameraPlayerState()|| 4 == pcCore.PlayCoreGetCameraPlayerState()){
				reConnectThread( pos, handler, pcCore,deviceList.get(pos), tVideoFile);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						video.setCurrentPos(seek);
						video.setSeek(seek);
						video.setDataIndex(i);		
						video.setNeedSeekToStart(true);
					}
				}, 50);
			}
			
		}
	}

	/**
	 * If the file starts before the search start, seeks to the difference: file at 09:58:00 and
	 * search from 10:00:00 give 120000 ms.
	 */
	public void adjustStartTime(Video video,TVideoFile tVideoFile){
		Date startTime = video.getStartDateTime();
		Date videoStartTime = VideoUtil.getFileStartTime(tVideoFile).getTime();
		if (videoStartTime.before(startTime)) {
			video.setCurrentPos(startTime.getTime()-videoStartTime.getTime());
			video.setSeek(startTime.getTime()-videoStartTime.getTime());
			video.setNeedSeekToStart(true);
		}
	}
	@Override
	protected void setFullScreen(boolean isFullScreen) {
		
		// Makes the next showPicture refresh its cached views too.
		isChangeScreen = true;
		refreshRlList();
		if (isFullScreen) {
			titleLayout.setVisibility(View.GONE);
			// Outside PlayMode.Other, full screen hides the timeline and bottom bar; in Other the
			// timeline stays, drawn translucent.
			if(playMode != PlayMode.Other){
				scalePanel.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				scaleAdjustBtn.setVisibility(View.GONE);
			}else{
				setAlpha(scalePanel,true,false);
			}
			setAlpha(((ViewGroup)bottomMenu.getView()).getChildAt(0),true,true);
			// Drops the ABOVE rule so the timeline can overlay the grid instead of sitting above
			// the menu.
			setAbove(scalePanel,false);
		} else {
			setAlpha(scalePanel,false,false);
			setAlpha(((ViewGroup)bottomMenu.getView()).getChildAt(0),false,true);
			setAbove(scalePanel,true);
			titleLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			scaleAdjustBtn.setVisibility(View.VISIBLE);
			scalePanel.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void setAbove(View view,boolean isAbove){
		// ABOVE with anchor 0 removes the rule.
		if(isAbove){
			((RelativeLayout.LayoutParams)view.getLayoutParams()).addRule(RelativeLayout.ABOVE,R.id.menu_layout_container);
		}else{
			((RelativeLayout.LayoutParams)view.getLayoutParams()).addRule(RelativeLayout.ABOVE,0);
		}
	}
	@Override
	public void setAlpha(View view,boolean isTransparent, boolean isBottom) {
		// Translucent bottom bar gets alpha 150 on a set color, the translucent timeline 100 on
		// its existing background; opaque mode restores the colors with alpha 255.
		int alpha;
		if(isTransparent){
			if(isBottom){
				view.setBackgroundColor(Color.parseColor("#322D28"));
				alpha = 150;
			}else{
				alpha = 100;
			}
		}else{
			if(isBottom){
				view.setBackgroundColor(this.getResources().getColor(R.color.bottom_menu_bg));
			}else{
				view.setBackgroundColor(Color.WHITE);
			}
			alpha = 255;
		}
		view.getBackground().setAlpha(alpha);
	}
	
	public void showScalePanel(boolean show){
		// INVISIBLE keeps the panel's layout space, unlike GONE.
		int visibility = show ?View.VISIBLE:View.INVISIBLE;
		scalePanel.setVisibility(visibility);
		
	}
}
