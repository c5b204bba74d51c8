/*
 * Plays a local MP4 recording through a PlayerCore that draws into an ImageView, with pause and
 * resume, snapshots, seeking, and a layout that switches between portrait and fullscreen
 * landscape. onCreate reads the path, title and portrait height from the intent, prepares the
 * image and video folders, starts playback, and sizes both seek bars in whole seconds from the
 * file's total time. While the activity is started, StateThread posts a message every 500 ms. The
 * handler copies the current play time into the labels and seek bars, and finishes the activity
 * when the last second is reached. Seeking is deferred: onProgressChanged records the dragged
 * target, and onStopTrackingTouch chooses Backward or Forward by comparing it with the last polled
 * time.
 */
package com.jalnovia.eye.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.Source.TMp4FileInfo;
import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.DensityUtil;
import com.jalnovia.eye.utils.FileUtils;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.SdCard;
import com.jalnovia.eye.utils.SpUtil;

/**
 * The activity is its own click, seek bar and touch listener. There are two copies of the seek bar
 * and time labels, one under the video for portrait and one in the title area for landscape, and
 * every update writes both.
 */
public class PlayVideoActivity extends BaseActivity implements View.OnClickListener , SeekBar.OnSeekBarChangeListener , View.OnTouchListener
{
    private String				path;
    private ImageView			mIcon;
    private ImageView			btCapture;
    private ImageView			btPause;
    private String				sdCardPath;
    private String				imageDir;
    private String				videoDir;
    private PlayerCore			pc;
    /**
     * True while playback should run. A non-finishing onPause sets it back to true after pausing,
     * so that onStart resumes playback.
     */
    private boolean				isPlay = false;
    /**
     * Loop condition of StateThread. It is set in onStart and cleared in onStop, in a finishing
     * onPause, or when the end of playback is detected.
     */
    private boolean				isRun;
    /**
     * Length of the recording in whole seconds and the max of both seek bars. It stays 0 if
     * GetMp4FileInfo returns null, and then the end-of-playback check never fires.
     */
    int							total;
    /**
     * Last polled play position as returned by the player; every comparison and label first
     * divides it by 1000.
     */
    int							played;
    private ImageView			ivPlay;
    private ImageView			ivBack;
    /**
     * Height for the video view in portrait, taken from the intent; a value of 0 makes onCreate
     * finish.
     */
    private int height;
    private SeekBar				playController;
    private TextView			tvSatus;
    private TextView			tvTotal;
    private SeekBar				playControllerIntitle;
    private TextView			tvSatusIntitle;
    private TextView			tvTotalIntitle;
    private RelativeLayout		playLayout;
    private RelativeLayout		titleLaoyout;
    private LinearLayout		bottomLayout;
    private LinearLayout		seekLayout;
    private LinearLayout		seekLayoutInTitle;
    private TMp4FileInfo		fileInfo;
    private TextView indicator;
    private Intent intent;
    private String	titleString;
    
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.act_play_video );

		intent = getIntent();

		// A path and a nonzero height are both required; without them the activity closes before a
		// player is created.
		if( intent != null )
		{
			path = intent.getStringExtra( "path" );
			titleString = intent.getStringExtra( "titleString" );
			height = intent.getIntExtra( "height", 0 );
			if( path == null || height == 0 ) {
				finish();
				return;
			}
		}
		else {
			finish();
			return;
		}
		
		playLayout = (RelativeLayout) findViewById( R.id.rl_in_rl ); 
		playLayout.setOnTouchListener( this );
		titleLaoyout = (RelativeLayout) findViewById( R.id.rl_title );	
		bottomLayout = (LinearLayout) findViewById( R.id.bottom_layout );
		seekLayout = (LinearLayout) findViewById( R.id.line_playlocalrecord_seekbar );
		seekLayoutInTitle = (LinearLayout) findViewById( R.id.line_playlocalrecord_seekbar_in_title );
		ivPlay = (ImageView) findViewById( R.id.iv_play );	
		indicator = (TextView) findViewById( R.id.indicator );
		ivBack = (ImageView) findViewById( R.id.iv_back );
		ivBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
		indicator.setText( titleString );
		btCapture = (ImageView) findViewById( R.id.menu_capture );
		btPause = (ImageView) findViewById( R.id.menu_pause );
		btCapture.setOnClickListener( this );
		btPause.setOnClickListener( this );
		mIcon = (ImageView) findViewById( R.id.iv_video_bg );
		mIcon.setOnClickListener( this );
		playController = (SeekBar) findViewById( R.id.play_controller );
		playController.setOnSeekBarChangeListener( this );
		tvSatus = (TextView) findViewById( R.id.tv_status );
		tvTotal = (TextView) findViewById( R.id.tv_total );
		playControllerIntitle = (SeekBar) findViewById( R.id.play_controller_in_title );
		playControllerIntitle.setOnSeekBarChangeListener( this );
		tvSatusIntitle = (TextView) findViewById( R.id.tv_status_in_title );
		tvTotalIntitle = (TextView) findViewById( R.id.tv_total_in_title );
		pc = new PlayerCore( PlayVideoActivity.this , 100 );
		// Without an SD card, imageDir and videoDir stay null and are passed to the player as they
		// are.
		if( SdCard.getInstance().isAvailable() )
		{
			sdCardPath = SdCard.getInstance().getSdCardPath();
			LogUtils.i( "sdcardPath=" + sdCardPath );

			// The folders are <sdcard>/<app name>/video/ and /image/. They are created if needed
			// and stored through SpUtil.
			videoDir = sdCardPath + "/" + getString( R.string.app_name ) + "/video/";

			imageDir = sdCardPath + "/" + getString( R.string.app_name ) + "/image/";

			FileUtils.mkdir( imageDir );
			FileUtils.mkdir( videoDir );
			
			SpUtil.getInstance( this ).setVideoDir( videoDir );
			SpUtil.getInstance( this ).setImageDir( imageDir );
		}
		else
		{
			toast( getString( R.string.no_sdcard ) );
		}
		pc.SetAlbumPath( imageDir );
		pc.SetVideoPath( videoDir );
		pc.InitParam( path, 0, ivPlay );
		
		pc.Play();
		isPlay = true;
		// The file's total time is divided by 1000, so a totaltime of 95400 gives total 95 and
		// seek bars that run from 0 to 95.
		fileInfo = pc.GetMp4FileInfo( path );
		if( fileInfo != null )
		{
			total = fileInfo.totaltime;
			total = total / 1000;
		}
		tvTotal.setText( long2time( total ) );
		playController.setMax( total );
		tvTotalIntitle.setText( long2time( total ) );
		playControllerIntitle.setMax( total );	
	}
	
    @Override
    protected void onResume() {
    	// Reapplies the portrait or landscape layout every time the activity comes back to the
    	// foreground.
    	super.onResume();
    	setOrientation( getResources().getConfiguration().orientation );
    }
    
    /**
     * Landscape sets fullscreen, stretches the video to the parent and shows the title-area seek
     * row. Portrait clears fullscreen, centers the video at the intent height and
     * Constants.sWidth, and shows the seek row above the bottom bar.
     */
    public void setOrientation( int orientation )
    {
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT );
		// A 20 dp strip used for whichever seek row is shown.
		android.widget.RelativeLayout.LayoutParams lp2 = new android.widget.RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT , DensityUtil.dip2px( getApplicationContext(), 20 ) );
		LogUtils.i( "setOrientation" + orientation );
		switch( orientation )
		{
			case Configuration.ORIENTATION_LANDSCAPE:

				LogUtils.i( "ORIENTATION_LANDSCAPE" );
				// 设置全屏
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
				isLand = true;
				ivPlay.setLayoutParams( lp );
				ivPlay.setScaleType( ImageView.ScaleType.FIT_XY );
				seekLayout.setVisibility( android.view.View.GONE );
				seekLayoutInTitle.setVisibility( android.view.View.VISIBLE );
				lp2.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				lp.addRule( RelativeLayout.ABOVE , R.id.line_playlocalrecord_seekbar );
				// Two seconds after entering landscape, showMenu toggles the controls off, but
				// only if they are still shown and the screen is still landscape.
				handler.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						if( !isShow )
						return;
						if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
						{
							showMenu();
						}
						
					}
				}, 2000 );
				seekLayoutInTitle.setLayoutParams( lp2 );
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				LogUtils.i( "ORIENTATION_PORTRAIT" );
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				isLand = false;
				seekLayout.setVisibility( android.view.View.VISIBLE );
				seekLayoutInTitle.setVisibility( android.view.View.GONE );
				// Portrait always shows the bars, and isShow is forced back to true so that the
				// next landscape switch starts from the shown state.
				if( !isShow )
				{
					isShow = true;
					titleLaoyout.setVisibility( android.view.View.VISIBLE );
					bottomLayout.setVisibility( android.view.View.VISIBLE );
					seekLayout.setVisibility( android.view.View.VISIBLE );
				}
				lp.addRule( RelativeLayout.CENTER_IN_PARENT );
				lp.height = height;
				lp.width = Constants.sWidth;
				lp2.bottomMargin =   DensityUtil.dip2px( getApplicationContext(), 0 );
				lp2.addRule( RelativeLayout.ABOVE , R.id.bottom_layout );
				ivPlay.setLayoutParams( lp );
				ivPlay.setScaleType( ImageView.ScaleType.FIT_CENTER );
				seekLayout.setLayoutParams( lp2 );
				break;
		}
	}
    
    private static final int GET_PLAY_STATE = 0;
	/**
	 * Runs on the main thread and turns each StateThread tick into label and seek bar updates.
	 */
	private Handler handler = new Handler(){
		public void handleMessage( Message msg )
		{
			super.handleMessage( msg );
			switch( msg.what )
			{
				case GET_PLAY_STATE:
					
					if( pc != null )
					{
						played = pc.GetCurrentPlayTime_Int();
						tvSatus.setText( long2time( played/ 1000 ) );
						tvSatusIntitle.setText( long2time( played/ 1000 ) );
						
						// A time of 0 leaves the bars where they are.
						if( played > 0 )
						{
						
							// Skipped while a dragged seek is still pending, so that polling does
							// not overwrite the position the user chose.
							if( isNeedSeek == false )
							{  
								playController.setProgress( played / 1000 );
								playControllerIntitle.setProgress( played / 1000 );
							}
						}
						// Playback counts as finished only when the current second exactly equals
						// a known total. Clearing isRun ends the polling loop in StateThread.
						if( total > 0 && played / 1000 == total )
						{
							isPlay = false;
							finish();
							isRun = false;
						}
					}
					
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Reapplies the layout when the orientation changes without the activity being recreated.
	 */
	@Override public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		setOrientation( newConfig.orientation );
	};

	/**
	 * Set by setOrientation; onTouch toggles the menu only when it is true.
	 */
	boolean isLand = false;
	private boolean	isShow = true;

	/**
	 * Pending user seek. onProgressChanged sets it, and it is reset by Backward, Forward or
	 * onStopTrackingTouch.
	 */
	private boolean	isNeedSeek = false;
	private int	seek = 0;
	/**
	 * Toggles the title bar, bottom bar and title-area seek row together. The portrait seek row is
	 * always hidden here because showMenu is only reached in landscape.
	 */
	public void showMenu()
	{
		isShow = !isShow;

		int visable = isShow ? View.VISIBLE : View.GONE;
		titleLaoyout.setVisibility( visable );
		bottomLayout.setVisibility( visable );
		seekLayout.setVisibility( View.GONE );
		seekLayoutInTitle.setVisibility( visable );
	};

	/**
	 * Toggles the controls on ACTION_DOWN or ACTION_CANCEL, and returns false so the touch is not
	 * consumed.
	 */
	@Override public boolean onTouch( View v, MotionEvent ev )
	{
		int action = ev.getAction();
		switch( action )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
				if( isLand )
					showMenu();
				break;

			default:
				break;
		}

		return false;
	}

    /**
     * Splits the seconds into two-digit hours, minutes and seconds: 3725 gives 1 h, 2 min and 5 s,
     * shown as 01:02:05.
     */
    public String long2time(long seconds){
         String time ="";
                 int minute =(int) (seconds%3600/60);
                 int second =(int) (seconds%60);
                 int hour=(int)(seconds/3600);
                 time=int2TwoDigits(hour) + ":" +int2TwoDigits(minute)+":"+int2TwoDigits(second);
        return time;
        
    }
    /**
     * A single digit gets a leading zero, and three or more digits become an empty string, so an
     * hour value of 100 leaves the text starting with a bare colon.
     */
    public String int2TwoDigits(int i)
    {
         String str=String.valueOf(i);
         switch(str.length())
         {
             case 1:
                 str="0"+str;
                 break;
             case 2:
                 str=""+str;
                 break;
             default:
                 str="";
                 break;
         }
         return str;
    }
    
    

	@Override
	protected void onStart() {
		super.onStart();
		isRun = true;
		// Each start launches a new StateThread, and it polls only while isRun is true, until onStop.
		ThreadPool.getInstance().getExecutorService().execute( new StateThread() );
		// isPlay survives a non-finishing onPause, so returning to the screen continues playback.
		// On the first start this calls Resume just after onCreate's Play.
		if( isPlay )
			resume();
	}

	@Override
	public void onClick( View v )
	{
		if( v == btCapture )
		{
			// 6: player paused
			if( isPlay || pc.GetPlayerState() == 6 )
			{
				// Requests a snapshot from the player, and the toast names imageDir as the target
				// folder.
				pc.SetSnapPicture( true );
				toast( format( getString( R.string.pic_saved ) , imageDir ) );
			}
		}
		else if( v == btPause )
		{
			if( isPlay )
			{	
				pause();
			}
			else
			{	
				resume();
			}
		}
		else if( v == mIcon )
		{	
			resume();
		}
	}
	/**
	 * Keeps isPlay, the pause button image and the overlay in step with the player; pause does the
	 * reverse.
	 */
	public void resume()
	{
		isPlay = true;
		btPause.setImageResource( R.drawable.selector_playback_btn_stop );
		pc.Resume();
		mIcon.setVisibility( android.view.View.GONE );
	}
	public void pause()
	{
		isPlay = false;
		pc.Pause();
		btPause.setImageResource( R.drawable.selector_playback_btn_play );
		mIcon.setVisibility( android.view.View.VISIBLE );
	}
    @Override
    protected void onPause() {
    	LogUtils.e( "play local video activity onPause isFinishing="+isFinishing() );
    	super.onPause();
    	// When finishing, it stops polling, stops and releases the player, and drops pending
    	// handler work, including the delayed menu toggle.
    	if( isFinishing() ){
    		isRun = false;
			if( pc != null ){
				pc.Stop();
				pc.Realse();
			}
			handler.removeCallbacksAndMessages( null );
		}
    	else
    	{
    		if( isPlay )
    		{
    			pause();
    			// pause() cleared isPlay; setting it again records that playback should continue
    			// when the activity returns.
    			isPlay = true;
    		}
    	}
    	
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Ends the StateThread of this start; the next onStart launches a new one.
    	isRun = false;
    }

	/**
	 * Every 500 ms it posts a GET_PLAY_STATE message with the player state in arg1 and the frame
	 * rate and bit rate in a bundle. isRun is checked only between rounds, so one more message can
	 * follow after it is cleared.
	 */
	class StateThread implements Runnable{

		@Override
		public void run() {
			while( isRun ){
				try {
					// An interrupt is only printed, and the loop continues while isRun holds.
					Thread.sleep( 500 );
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.what = GET_PLAY_STATE;
				if( pc != null )
				{
					msg.arg1 = pc.PlayCoreGetCameraPlayerState();
					Bundle bundle = new Bundle();
					bundle.putInt( "fps" , pc.GetPlayFrameRate() );
					bundle.putInt( "kbps" , pc.GetFrameBitRate() );
					msg.setData( bundle );
					handler.sendMessage( msg );
				}
			}
			LogUtils.e( "stateThread stop" );
		}
		
	}

	@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Updates set by the handler arrive with fromUser false and are ignored; only drags record
		// a target.
		if( fromUser )
		{
			seek = progress;
			isNeedSeek = true;
		}
	}
	
	/**
	 * Clamps the target at 0 and passes 0 as the second argument, where Forward passes 1. It then
	 * clears the pending seek so that polling moves the bars again.
	 */
	public void Backward( int loc )
	{
		int seekTime = loc;
		if( seekTime < 0 ) seekTime = 0;
		pc.SeekFilePos( seekTime , 0 );
		LogUtils.i( "seek=" + loc );
		isNeedSeek = false;
		seek = 0;
	}

	/**
	 * Clamps the target at total: with total 95, a target of 100 seeks to 95.
	 */
	public void Forward( int loc )
	{
		int seekTime = loc;
		if( seekTime > total ) seekTime = total;
		LogUtils.i( "seek=" + loc );
		pc.SeekFilePos( seekTime , 1 );
		isNeedSeek = false;
		seek = 0;
	}

	@Override public void onStartTrackingTouch( SeekBar seekBar )
	{
		
	}

	@Override public void onStopTrackingTouch( SeekBar seekBar )
	{
		// Example: played 40300 is second 40, so a target of 25 goes to Backward and a target of
		// 60 goes to Forward.
		if( isNeedSeek )
		{
			// The target is compared in whole seconds with the current play time. If they are
			// equal, no seek happens and isNeedSeek is cleared.
			if( seek < played / 1000 ) Backward( seek );
			else if( seek > played / 1000 ) Forward( seek );
			else isNeedSeek = false;
		}
	}
	
	/**
	 * Maps a status code to a localized string and falls back to connect_fail for codes not
	 * listed. Codes 4 and 1 also check the player's own state to choose between two texts.
	 */
	public String getDescription( Context con , int para_CameraStatus )
	{
		// A null context returns a literal marker string instead of a resource text.
		if( con == null )
		{
			return "con==null";
		}

		LogUtils.d( "GetDescription:" + para_CameraStatus );

		String result = con.getString( R.string.connect_fail );

		switch( para_CameraStatus )
		{
			case 4:

				if( pc != null && pc.GetPlayerState() == 4 )
					result = con.getString( R.string.connecting );
				else
					result = con.getString( R.string.stop );
				break;

			case 0:
				result = con.getString( R.string.ready );
				break;

			/**
			 * 通道连接中
			 */
			case 1:
				if( pc != null && pc.GetPlayerState() == 6 )
					result = con.getString( R.string.pause );
				else
					result = con.getString( R.string.connecting );
				break;

			// 打开视频成功
			case 2:
				result = con.getString( R.string.playing );
				break;
			case -9:// 网络连接失败
				result = con.getString( R.string.networkerro );
				break;
			case -102:
				result = con.getString( R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR );
				break;
			case -101:
				result = con.getString( R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR );
				break;
			case 111:
				result = con.getString( R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS );
				break;
			case 3:
				result = con.getString( R.string.connect_fail );
				break;
			default:
				break;
		}

		return result;
	}
}
