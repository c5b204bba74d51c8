/*
 * Device or channel record, filled from custom fields, a cloud entry or an IP link, or backed by a
 * PlayNode. When a play node is attached, the name, id, camera flag and child list are read from
 * it, and the name and id setters also write to it; otherwise the plain fields answer. The channel
 * count falls back to the number of children, and equality compares trimmed names.
 */
package com.jalnovia.eye.entity;

import com.Player.Source.TFileListNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Device implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * igms云数据
	 */
	public String deviceId;
	public String serial;
	
	
	/** 增加自定义云数据  **/
	public int vendor;
	public String address;
	public int port;
	public String username;
	public String pwd;
	public int streamAll; //码流类型
	public int previewStream; //预览码流
	public int playbackStream; //回放码流
	
	public boolean isCamera;
	public int iChNo;	
	public int linktype;
	
	/**
	 * Parent tree node, given by the two constructors that add a device.
	 */
	public TFileListNode  addNodeParent;
	
	public int channels;
	
	public int getStreamAll() {
		return streamAll;
	}

	public void setStreamAll(int streamAll) {
		this.streamAll = streamAll;
	}

	public String getParentDevId() {
		return parentDevId;
	}



	public Device() {

	}
	
	/**
	 * 添加自定义设备
	 * */
	public Device(boolean iscamera, TFileListNode parent, String devicename, String address, int port, int vendor,int channels,String username, String device_pwd,int streamtype){
		// Custom device: keeps address, port and vendor, but no serial or device id.
		this.devicename=devicename;
		this.addNodeParent=parent;
		this.isCamera = iscamera;
		this.channels=channels;
		this.username=username;
		this.pwd=device_pwd;
		this.streamAll=streamtype;
		this.address=address;
		this.port=port;
		this.vendor=vendor;
	}
	
	/**
	 * iplink 构造
	 */
	public Device(String serial,String ipAddress,String username,int channel,int port){
		// Leaves the password, name and device id unset.
		this.serial=serial;
		this.address=ipAddress;
		this.username=username;		
		this.channels=channel;
		this.port=port;
	}	
	
	public int getPort() {
		return port;
	}
	
	public String getIpAddress() {
		return address;
	}	
	
	/**
	 * 添加云平台的数据设备
	 * */
	public Device(boolean iscamera, TFileListNode parent, String devicename, String device_id, int iCh,String username, String device_pwd, int streamtype){
		this.devicename=devicename;
		this.addNodeParent=parent;
		this.isCamera = iscamera;
		this.channels=iCh;
		this.username=username;
		this.pwd=device_pwd;
		this.streamAll=streamtype;
		// The cloud device id is stored as serial, not in deviceId.
		this.serial=device_id;
	}
	
	//child节点与父节点的关系
	private String parentDevId;
	public void setParentDevId(String parentDevId) {
		this.parentDevId = parentDevId;
	}



	/**
	 * Stop flag, only stored and returned here.
	 */
	private boolean isStop = false;
	public boolean isStop() {
		return isStop;
	}
	
	public String getSerial() {
		return serial;
	}



	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}



	public int getChannels() {
		// Zero means unknown: the children are counted once and the result is cached, so a node
		// with 4 child play nodes yields 4. A later nonzero value stays even if the children
		// change.
		if(channels==0){
			if(getChild()!=null){
				channels=getChild().size();
			}
		}
		return channels;
	}



	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getPreviewStream() {
		return previewStream;
	}

	public void setPreviewStream(int streamtype) {
		this.previewStream = streamtype;
	}

	public int getPlaybackStream() {
		return playbackStream;
	}
	public void setPlaybackStream(int streamtype) {
		this.playbackStream = streamtype;
	}	

	private ArrayList<Device> child;

	private long id;
	private String cloudId;
	/**
	 * 设备(通道)名称
	 */
	public String devicename;
	/**
	 * 设备状态
	 */
	private int status;
	/**
	 * 录像状态
	 */
	private int videoStatus;
	/**
	 * 文件夹名称
	 */
	private String foldername;
	
	private PlayNode playnode;

	public static final int DEVICE_ONLINE = 1;//设备在线
	public static final int DEVICE_UNLINE = 0;

	public static final int DEVICE_RECORDVIDEO = 1;//正在录像
	public static final int DEVICE_UNRECORDVIDEO = 0;

	/**
	 * 主码流
	 */
	public static final int DEVICE_MAINSTREAM = 0;
	/**
	 * 子码流
	 */
	public static final int DEVICE_SUBSTREAM = 1;

	/**
	 * p2p码流
	 */
	public static final int DEVICE_P2PLINK = 0;
	/**
	 * 流媒体码流
	 */
	public static final int DEVICE_IPLINK = 1;


	public String getDeviceId() {
		// The play node's id wins and is copied into the field, so the field mirrors the node
		// after each read.
		if(playnode!=null){
			deviceId=playnode.getDeviceId();
		}
		return deviceId;
	}

	public void setDeviceId(String device_id) {
		// Also writes to the play node, so both getter paths agree.
		if(playnode!=null){
			playnode.setDeviceId(device_id);
		}		
		this.deviceId = device_id;
	}	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getDevicename() {
		// The name comes from the play node when one is present; the local field is returned only
		// without one.
		if(playnode!=null){
			return playnode.getName();
		}
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
		if(playnode!=null){
			playnode.setName(devicename);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getVideoStatus() {
		return videoStatus;
	}

	public void setVideoStatus(int videoStatus) {
		this.videoStatus = videoStatus;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getFolderName() {
		return foldername;
	}

	public void setFolderName(String folderName) {
		this.foldername = folderName;
	}


	public PlayNode getPlaynode() {
		return playnode;
	}

	public void setPlaynode(PlayNode playnode) {
		this.playnode = playnode;
	}

	/**
	 * Reads only the play node, which must be attached before calling.
	 */
	public boolean isDvr(){
		return playnode.IsDvr();
	}

	public boolean isDirectory(){
		return playnode.IsDirectory();
	}

	public boolean isCamera(){
		// Without a play node, the flag set by the constructors answers.
		if(playnode==null)
		{
			return isCamera;
		}
		else
		{
			return playnode.isCamera();
		}
	}

	public ArrayList<Device> getChild() {
		// Builds fresh wrapper Devices around the child play nodes on every call, so edits to the
		// returned list are not kept. Only when the node's child list is null or empty is the
		// stored child list returned.
		List<PlayNode> cs= playnode.getChildnodelist();
		if(cs!=null&&cs.size()>0){
			ArrayList<Device> list=new ArrayList<Device>();
			for (PlayNode n : cs) {
				Device d=new Device();
				d.setPlaynode(n);
				list.add(d);
			}
			return list;
		}
		return child;
	}

	public void setChild(ArrayList<Device> child) {
		this.child = child;
	}



	/**
	 * 如果名称一样为同一个设备
	 * */
	@Override
	public boolean equals(Object o) {
		// Matches by trimmed display name only: " Cam 1" equals "Cam 1", and a null name never
		// matches, not even on the same object.
		if (o instanceof Device) {
			Device d = (Device) o;
			if (d.getDevicename() != null && this.getDevicename() != null
					&& d.getDevicename().trim().equals(this.getDevicename().trim())) {
				return true;
			}
		}
		return false;
	}		


}
