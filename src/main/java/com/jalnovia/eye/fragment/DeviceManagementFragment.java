/*
 * Lists the user's devices and manages them. The list comes from DeviceHelper.getDeviceListAllInfo
 * and is kept in the static devList, which the adapter, the name list sent to other screens and
 * the delete path all share. A long press deletes a device after the user confirms. The add icon
 * opens a small dialog with two routes: manual add or searching online devices. Tapping a row
 * opens AddDeviceActivity with that device. All three screens start with request code 100; a
 * result of 100 carrying "preview" = true switches the main activity to a PreviewFragment with at
 * most 32 channels.
 */
package com.jalnovia.eye.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.AddDeviceActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.SearchOnlineDevActivity;
import com.jalnovia.eye.adapter.DeviceListAdapter;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.exception.DeviceException;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.widget.XRefreshView.XRefreshView;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagementFragment extends BaseFrg implements
		AdapterView.OnItemClickListener, View.OnClickListener, MainActivity.OnContentShowCompletedListener{
    
    //设备名称的key
    public static final String DEVICE_NAME_LIST = "devNameList";
    /**
     * Static, so the list outlives this fragment instance. It is cleared and refilled in place,
     * never replaced, so the adapter built in onCreateView keeps pointing at the same object.
     */
    public static List<Device> devList = new ArrayList<Device>();
    //自绘UI控件
    public ListView listView;
    public Button btAddCloudDev;
    private View mView;
    private MainActivity activity;
    private LinearLayout llManualAdd;
    private LinearLayout llOnlineDev;
    private Dialog alertDialog;
    private DeviceListAdapter adapter;
    //是否正在跳转到预览界面
    private boolean mIsToPreview = false;
    //XRefreshView的刷新
    private XRefreshView mXRefreshView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_devmanagement, null);
        activity = (MainActivity) getActivity();
        initAppTitle(mView,getString(R.string.devmmanager_menu),5);

        // 初始化控件
        initView();
        // 注册动画播放完成之后的监听器接口
        activity.setOnContentShowCompletedListener(this);
        // The adapter gets the shared list object itself, so changes made to devList appear once
        // notifyDataSetChanged is called.
        adapter = new DeviceListAdapter(devList, getActivity());
        // 列表适配
        listView.setAdapter(adapter);
        // 添加项目的点击监听
        listView.setOnItemClickListener(this);
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int pos, long id) {
                // Returning true uses up the long press, so onItemClick does not fire for the same
                // touch.
                deleteDevice(pos, getActivity());
                return true;
            }
        });
        return mView;
    }
    
    
    /**
     * 删除设备
     */
    protected void deleteDevice(final int pos, final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.resure_delete))
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The device is looked up by the row position captured at the long press, when the
                // user confirms.
                Device device = devList.get(pos);
                DeviceHelper.getInstance().deleteDevice(device, context,new LoadListenerImpl(context){
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        toast(getString(R.string.delete_succeed));
                        // The row leaves the list only once DeviceHelper reports success; on
                        // failure the list is left as it was and only a toast is shown.
                        devList.remove(pos);
                        adapter.setData(devList);
                        adapter.notifyDataSetChanged();
                    }
                    

                    public void onFail() {
                        super.onFail();
                        toast(getString(R.string.delete_failed));
                    }
                    
                    
                });
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            // 点击事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
               
            }
        }).create();
        alertDialog.show();
    }


    @Override
    public void onShowCompleted() {
    }

    /**
     * 加载数据
     */
    public void loadData(boolean isGetAll) {
        // isGetAll is passed straight to DeviceHelper. Both callbacks call stopRefresh, so the
        // pull-to-refresh indicator ends whether the load works or fails.
        DeviceHelper.getInstance().getDeviceListAllInfo(getActivity(), isGetAll,new LoadListenerImpl() {
            public void onFail() {
                super.onFail();
                mXRefreshView.stopRefresh();
            };

            @SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
                super.onSuccess(result);
                // This local list hides the static field, which is why the next lines name
                // DeviceManagementFragment.devList in full.
                List<Device> devList = (List<Device>) result;
                // The list is cleared and refilled rather than reassigned, so every holder of the
                // static list sees the new devices.
                DeviceManagementFragment.devList.clear();
                DeviceManagementFragment.devList.addAll(devList);
                adapter.setData(DeviceManagementFragment.devList);
                adapter.notifyDataSetChanged();
                mXRefreshView.stopRefresh();
            }
        });
    }

    /**
     * Set true in initView and read once in the next onResume, which then skips its own load. Each
     * onResume sets it back to false.
     */
    private boolean mIsHasLoadData = false;
    
    /**
     * 初始化控件
     * 
     */
    private void initView() {
        ivMenu.setOnClickListener(this);
        ivAddDev.setOnClickListener(this);
        listView = (ListView) mView.findViewById(R.id.devlist);
        
        mXRefreshView = (XRefreshView) mView.findViewById(R.id.xrefreshview);
        mXRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener(){
            public void onRefresh() {
                loadData(false);
            };
        });
        // initView raises mIsHasLoadData here together with turning on auto refresh, so the first
        // onResume after the view is built does not call loadData a second time.
        mXRefreshView.setAutoRefresh(true);
        mIsHasLoadData = true;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A load runs on resume only when the view was not just built and the user is not coming
        // back from a preview result. Both flags are then reset, so the next resume loads again.
        if(!mIsHasLoadData && !mIsToPreview){
            loadData(false);
        }
        mIsToPreview = false;
        mIsHasLoadData = false;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            // Hiding and showing the fragment go through the same pause and resume logic, so
            // showing it again reloads the list as a resume would.
            onPause();
        }else{
            onResume();
        }
    }

    /**
     * 监听点击事件
     */
    @Override
    public void onClick(View v) {
        if (v == ivMenu) {
            activity.toggle();
        } else if (v == ivAddDev) {
        	// The dialog view is inflated again on each tap. llManualAdd and llOnlineDev are
        	// replaced each time, so the checks further down compare against the rows of the
        	// dialog now on screen.
        	LinearLayout dialogView = (LinearLayout) getInflater().inflate(R.layout.add_device_dialog, null);
        	llManualAdd = (LinearLayout)dialogView.findViewById(R.id.ll_manual_add);
        	llManualAdd.setOnClickListener(this);
        	llOnlineDev = (LinearLayout)dialogView.findViewById(R.id.ll_online_dev);
        	llOnlineDev.setOnClickListener(this);
        	alertDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        	alertDialog.setContentView(dialogView);
        	
    		Window window = alertDialog.getWindow();
    		WindowManager manager = getActivity().getWindowManager();
    		Display display = manager.getDefaultDisplay();
    		int screenWidth = display.getWidth();
    		int screenHeight = display.getHeight();
    		
    		WindowManager.LayoutParams lp = window.getAttributes();
    		// Position and size are fractions of the screen. On a 1080×1920 display: x = 226, y =
    		// 1920*-30/100 = -576, width = 594, height = 320.
    		lp.x = screenWidth*21/100;
    		lp.y = screenHeight*-30/100;
    		lp.width = screenWidth* 55/100;
    		lp.height = screenHeight/6;
    		window.setAttributes(lp);
        	alertDialog.show();
        } else if (v == llManualAdd) {
        	addDevice();
        	// The dialog is dismissed after the activity is started; both options use request code
        	// 100.
        	alertDialog.dismiss();
        }else if (v == llOnlineDev) {
        	SearchOnlineDev();
        	alertDialog.dismiss();
        }
    }
    
    /***
     * 进入SearchOnlineDevActivity界面查找在线设备
     */
    private void SearchOnlineDev() {
    	Intent intent = new Intent(getActivity(), SearchOnlineDevActivity.class);
    	// The cast holds because getDiviceNameList always builds an ArrayList. The names let the
    	// next screen see which device names already exist.
    	intent.putStringArrayListExtra(DEVICE_NAME_LIST, (ArrayList<String>) getDiviceNameList());
    	startActivityForResult(intent, 100);
	}


	/**
     * 进入AddDeviceActivity添加设备
     */
    private void addDevice(){
        Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
        intent.putStringArrayListExtra(DEVICE_NAME_LIST, (ArrayList<String>) getDiviceNameList());
        startActivityForResult(intent, 100);
    }
    
    /**
     * 获取当前所有设备的名称集合
     * @return
     */
    private List<String> getDiviceNameList(){
        // One name per device, in devList order. Returns an empty list when no devices are loaded.
        List<String> deviceNameList = new ArrayList<String>();
        for (Device device : devList) {
            deviceNameList.add(device.getDevicename());
        }
        return deviceNameList;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100){
            if(data != null && resultCode == 100){
                // Set before the preview switch, so the onResume that follows the return from the
                // activity skips loadData.
                mIsToPreview = true;
                boolean isPreview = data.getBooleanExtra("preview", false);
                Device device = (Device) data.getSerializableExtra("device");
                if(isPreview)toPreview(device);
            }
        }
    }
    
    private void toPreview(Device device){
        if(activity == null){
            activity = (MainActivity) getActivity();
        }
        ArrayList<Device> deviceList = null;
        try {
            // Reads the channel list of the device with null for the two middle arguments. If it
            // throws, nothing is previewed.
            deviceList = DeviceHelper.getInstance().getChanelList(device,null,null,new LoadListenerImpl());
        } catch (DeviceException e) {
            e.printStackTrace();
            // Without the channel list there is nothing to preview.
            return;
        }
        
        
        ArrayList<Device> devList = new ArrayList<Device>();
        // At most 32 channels go to the preview. With 40 channels, indexes 0–31 are copied and the
        // max-channel toast is shown. With 10, the returned list is used as it is.
        if(deviceList.size() > 32){
            for (int i = 0; i < 32; i++) {
                devList.add(deviceList.get(i));
            }
            Toast.makeText(getActivity(), getString(R.string.max_preview_channel_num), Toast.LENGTH_SHORT).show();
        }else{
            devList = deviceList;
        }
        
        // The channel list goes in the arguments under "devicelist". The static flag in Constants
        // is set before the activity switches fragments.
        BaseFrg fragment = new PreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("devicelist", devList);
        fragment.setArguments(bundle);
        Constants.isFromAlarmOrDeviceBrg = true;
        activity.switchPreviewFragment(fragment);
    }

    /**
     * 监听点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	// A row tap opens the same add/edit screen as manual add, but with the chosen device under
    	// "device". It also uses request code 100, so its result goes through onActivityResult in
    	// the same way.
    	Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
    	Device device = devList.get(position);
    	intent.putStringArrayListExtra(DEVICE_NAME_LIST, (ArrayList<String>) getDiviceNameList());
    	intent.putExtra("device", device);
        startActivityForResult(intent, 100);
    }
}
