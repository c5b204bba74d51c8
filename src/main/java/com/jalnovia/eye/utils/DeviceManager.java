/*
 * Holds the app-wide device cache in the static dlist and rebuilds it from the SDK. getDevicelist
 * logs in and reloads the raw node list through init. It then flattens that list so folders are
 * replaced by the devices under them, and stores the result back in dlist. Other classes read and
 * edit dlist directly. status records whether the last load succeeded.
 */
package com.jalnovia.eye.utils;

import android.content.Context;

import com.Player.Core.PlayerClient;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.entity.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理类 初始化一次之后可以使用
 */
public class DeviceManager {
	public static  List<Device> dlist = new ArrayList<Device>();
	public static final int UN_INIT = 0;
	public static final int INIT = 1;
	private static int status = UN_INIT;
	/**
	 * 获取设备列表
	 * @param isGetAll 
	 * @param context 
	 * 
	 * @return
	 */
	public static List<Device> getDevicelist(Context context, boolean isGetAll)  {
		boolean login = UserHelper.getInstance().login(context);
		if (login) {
			AndroidApplication app = AndroidApplication.getInstance();
			PlayerClient pcClient = app.getPc();
			boolean isNeedRefresh = SdkApi.refreshData(pcClient);
			LogUtils.i("isNeedRefresh="+isNeedRefresh);
			SpUtil sp = SpUtil.getInstance(context);
			boolean isLocalLogin = sp.isLocalLogin();
			// Forced to true, so the list is reloaded on every call whatever the refresh result or
			// local-login flag.
			isNeedRefresh=true;
			if (dlist.isEmpty() || isNeedRefresh|| isLocalLogin) {
				init(isGetAll);
			}
			List<Device> AllNodesExceptDirList = new ArrayList<Device>();
			for (int i = 0; i < dlist.size(); i ++) {
				Device temp = dlist.get(i);
				// Starts from every cached node and skips any already gathered. Example: a folder
				// holding a camera and a nested folder with a DVR yields the camera and the DVR,
				// but neither folder.
				if (!AllNodesExceptDirList.contains(temp) ) {
					GetAllNodesExceptDir(temp, AllNodesExceptDirList);
				}
			}
			dlist = AllNodesExceptDirList;
		}
		return dlist;
	}
	/**
	 * 递归获取非目录节点（IPC，DVR）
	 * @param device
	 * @param AllNodesExceptDirList
	 */
	private static void GetAllNodesExceptDir(Device device, List<Device> AllNodesExceptDirList) {
		if (device != null) {
			if (device.isDirectory()) {
				for (int i = 0; i < dlist.size(); i ++) {
					Device tmpDevice = dlist.get(i);
					// A node counts as this folder's child when its parent id equals the folder's
					// node id.
					if (tmpDevice != null && tmpDevice.getPlaynode().node.dwParentNodeId == device.getPlaynode().node.dwNodeId) {
						if (tmpDevice.isDirectory()) {
							GetAllNodesExceptDir(tmpDevice, AllNodesExceptDirList );
						}
						else {
							if (!AllNodesExceptDirList.contains(tmpDevice)) {
								AllNodesExceptDirList.add(tmpDevice);
							}
						}
					}
				}				
			}	
			else if (device.isDvr()) {
				// A DVR is kept here only at the top level, parent id 0; one inside a folder is
				// picked up by that folder's pass.
				if (device.getPlaynode().node.dwParentNodeId == 0) {
					AllNodesExceptDirList.add(device);
				}							
			}
			else if (device.isCamera()) {
				if (device.getPlaynode().node.dwParentNodeId == 0) {
					AllNodesExceptDirList.add(device);
				}		
				else {
					// A camera with a parent is kept only when that parent is not a DVR, so DVR
					// channels stay out of the flat list.
					for (int i = 0; i < dlist.size(); i ++) {
						Device tmpDevice = dlist.get(i);
						if (tmpDevice != null && tmpDevice.getPlaynode().node.dwNodeId == device.getPlaynode().node.dwParentNodeId
								&& !tmpDevice.isDvr()) {
							AllNodesExceptDirList.add(device);
						}
					}	
				}
			}
		}
	}
	/**
	 * 获取本地缓存设备列表
	 * @return
	 */
	public static List<Device> getDevices(){
		return dlist;
	}
	/**
	 *  更新设备列表的数据
	 * @param dlist
	 */
	public static void setDevicelist(List<Device> dlist){
		if(dlist!=null){
			DeviceManager.dlist = dlist;
			LogUtils.i("dlist.size="+dlist.size());
		}
	}
	/**
	 * 初始化本地数据
	 * @param isGetAll 
	 */
	private static void init(boolean isGetAll) {
		// Cleared first, so a failed fetch leaves the cache empty with status UN_INIT.
		dlist.clear();
		try {
			AndroidApplication ua = AndroidApplication.getInstance();
			setDevicelist(SdkApi.GetDevList(ua.getPc(), 0, null, isGetAll) );
			status = INIT;
		} catch (Exception e) {
			e.printStackTrace();
			status = UN_INIT;
		}
	}
}
