/*
 * Keeps a playlist of recorded video files with a cursor, dataIndex, plus the device, time range
 * and seek position for one playback. hasNext and next move the cursor forward, and getCurrentFile
 * reads and caches the entry under it. getName prefers the FileName of that cached entry over the
 * stored name. The start and end getters convert the stored Date values into Date_Time.
 */
package com.jalnovia.eye.entity;

import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Video {

	/**
	 * Starts empty so that hasNext and next work before setData. Only getCurrentFile checks for a
	 * null list.
	 */
	private List<TVideoFile> data= new ArrayList<TVideoFile>();
	
	private String deviceid;
	
	private int type;
	
	private long id;
	private String name;
	
	private TVideoFile currentFile;
	private int recordType;
	
	private String path;
	
	private Date starttime;
	private Date endtime;
	private long currentPos;

	private long seek;
	
	private int dataIndex;
	public final int LOCAL_VIDEO = 1;
	public final int REMOTE_VIDEO = 2;

	private boolean isNeedSeekToStart;
	
	

	public  boolean isNeedSeekToStart() {
		return isNeedSeekToStart;
	}

	public void setNeedSeekToStart(boolean isNeedSeekToStart) {
		this.isNeedSeekToStart = isNeedSeekToStart;
	}

	/**
	 * False only when the cursor is on the last index of a non-empty list. On an empty list it is
	 * true, and next still returns null. With two files and dataIndex 0 it is true, and it turns
	 * false after one call to next.
	 */
	public boolean hasNext() {
		return !(data.size() > 0 && dataIndex == data.size()-1);

	}

	/**
	 * Increments before reading, so it returns index 1 onward; index 0 is read through
	 * getCurrentFile. The cached currentFile is not updated here.
	 */
	public  TVideoFile next() {
		
		TVideoFile tvf =  null;
		if (data.size() > 0 && hasNext()) {
			dataIndex++;

			tvf = data.get(dataIndex);
	
		}
		return tvf;
	}
	
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * currentFile changes only in getCurrentFile and setCurrentFile. After next, the name stays
	 * that of the last file read until getCurrentFile runs again.
	 */
	public String getName() {
		return currentFile != null ? currentFile.FileName : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<TVideoFile> getData() {
		return data;
	}

	public void setData(List<TVideoFile> data) {
		this.data = data;
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}

	/**
	 * Returns a new Date_Time, or null when no start time is set. Calendar months count from 0, so
	 * a January date stores month 1.
	 */
	public Date_Time getStarttime() {
		Date_Time s = new Date_Time();
		if(starttime !=null){
			Calendar cal = Calendar.getInstance();  
			cal.setTime(starttime);  
			s.year = (short)cal.get(Calendar.YEAR);  
			s.month = (short)(cal.get(Calendar.MONTH)+1);
			s.day = (byte)cal.get(Calendar.DATE);
			s.hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
			s.minute = (byte)cal.get(Calendar.MINUTE);
			s.second = (byte)cal.get(Calendar.SECOND);
		}
		else
		{
			s = null;
		}
		return s;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	
	public Date getStartDateTime() {
		return starttime;
	}

	public long getCurrentPos() {
		return currentPos;
	}

	public void setCurrentPos(long currentPos) {
		this.currentPos = currentPos;
	}

	public long getSeek() {
		return seek;
	}

	public void setSeek(long seek) {
		this.seek = seek;
	}

	/**
	 * Same conversion as getStarttime, applied to endtime.
	 */
	public Date_Time getEndtime() {
		Date_Time s = new Date_Time();
		if(endtime !=null){
			Calendar cal = Calendar.getInstance();  
			cal.setTime(endtime);  
			s.year = (short)cal.get(Calendar.YEAR);  
			s.month = (short)(cal.get(Calendar.MONTH)+1);
			s.day = (byte)cal.get(Calendar.DATE);
			s.hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
			s.minute = (byte)cal.get(Calendar.MINUTE);
			s.second = (byte)cal.get(Calendar.SECOND);
		}
		else
		{
			s = null;
		}
		return s;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public Date getEndDateTime() {
		return endtime;
	}

	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	/**
	 * Caches data.get(dataIndex) in currentFile when the index is in range. Otherwise it returns
	 * null and keeps the old cached value, which getName still uses.
	 */
	public TVideoFile getCurrentFile() {
		// 判断索引是否失败
		if (data != null && data.size()>0 && dataIndex < data.size()) {
			
			currentFile = data.get(dataIndex);
		} else {
			return null;
		}
		return currentFile;
	}

	public void setCurrentFile(TVideoFile currentFile) {
		this.currentFile = currentFile;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	
}
