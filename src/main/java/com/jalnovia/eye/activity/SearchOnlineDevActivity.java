/*
 * Lists devices found by an online search and lets the user pick one to add. The XRefreshView has
 * auto-refresh enabled and can be restarted from the refresh icon. Each refresh calls
 * DeviceHelper.searchOnlineDev, and its callback refills the shared mOnlineList and stops the
 * refresh indicator. Tapping an item builds a Device from that entry and opens AddDeviceActivity
 * with the caller's device-name list. A result that comes back with data is passed on to the
 * caller with code 100, and this screen closes.
 */
package com.jalnovia.eye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.adapter.OnlineListAdapter;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.OnlineDevice;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.widget.XRefreshView.XRefreshView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SearchOnlineDevActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	public ListView mListView;
	private ImageView iv_refreshDevice;
	private List<String> mDevNameList;
	private XRefreshView mXRefreshView;
	
	private OnlineListAdapter mOnlineAdapter;
	/**
	 * The single list behind the adapter. It is cleared and refilled in place, so positions in
	 * onItemClick match the rows shown.
	 */
	private List<OnlineDevice> mOnlineList = new ArrayList<OnlineDevice>();

	@Override public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_search_online );
        initAppTitle( getString( R.string.online_device ) , 1 );
        initView();
        // mOnlineAdapter exists only after initView has run.
        mListView.setAdapter( mOnlineAdapter );
        
    }
    
	private void initView() {
		
		iv_refreshDevice = (ImageView)findViewById( R.id.iv_add_dev_online );
		iv_refreshDevice.setVisibility( android.view.View.VISIBLE );
		
		Intent intent = getIntent();
		mDevNameList = intent.getStringArrayListExtra( "devNameList" );
		mXRefreshView = (XRefreshView) findViewById( R.id.xrefreshview );
		
		mListView = (ListView)findViewById( R.id.devlist_online_search );
		mOnlineAdapter  = new OnlineListAdapter( mOnlineList,this );

		mListView.setOnItemClickListener( this );
		iv_refreshDevice.setOnClickListener( this );
		mXRefreshView.setXRefreshViewListener( new XRefreshView.SimpleXRefreshListener() {
			@Override
			public void onRefresh() {
				// Each refresh, whether pulled or started from the icon, runs a new online search.
				onlineSearch();
			}

		} );
		mXRefreshView.setAutoRefresh( true );
		
	}
	
	public void onlineSearch( ) {		
		DeviceHelper.getInstance().searchOnlineDev( this , new LoadListenerImpl(){

			@Override public void onSuccess( Object result )
			{
				super.onSuccess( result );
				// The result is cast to a list of OnlineDevice without a check.
				List<OnlineDevice> list = (List<OnlineDevice>)result;
				mOnlineList.clear();;
				mOnlineList.addAll( list );
				mOnlineAdapter.setData( mOnlineList );
				mOnlineAdapter.notifyDataSetChanged();
				mXRefreshView.stopRefresh();
			}

			// A failed search empties the list instead of keeping the previous results. Both paths
			// stop the refresh indicator.
			@Override public void onFail()
			{
				super.onFail();
				mOnlineList.clear();
				mOnlineAdapter.setData( mOnlineList );
				mOnlineAdapter.notifyDataSetChanged();
				mXRefreshView.stopRefresh();
			}
			
		} );
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.iv_add_dev_online ){
			mXRefreshView.startRefresh();
		}
	}

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position,
            long id ) {
        
        OnlineDevice info = this.mOnlineList.get( position );
        // The Device is built from the chosen entry's id, first IP address, user name, channel
        // count and port.
        Device selectDevice = new Device( info.sDevId , info.sIpaddr_1, info.sDevUserName ,info.usChNum , info.iDevPort);
        Intent intentToAddDevice = new Intent( this, AddDeviceActivity.class );
        // getStringArrayListExtra yields an ArrayList, so the cast holds; if the extra is missing,
        // null is passed on.
        intentToAddDevice.putStringArrayListExtra( "devNameList" , ( ArrayList<String> )mDevNameList );
        intentToAddDevice.putExtra("selectDev", selectDevice);
        startActivityForResult( intentToAddDevice , 100 );              

    }

	@Override
    protected void onActivityResult( int requestCode ,int resultCode , Intent data ){
		super.onActivityResult( requestCode, resultCode, data );
		// Only results that carry data are passed on, so a return with no intent leaves this
		// screen open.
		if( requestCode == 100 && data != null )
		{
			try
			{
				setResult( 100 , data );
			}
			catch( ConcurrentModificationException e )
			{
				throw e;
			}
			catch( RuntimeException e )
			{
				throw e;
			}
			finish();
		}
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

}
