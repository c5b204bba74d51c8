/*
 * Keeps a playlist of recorded video files with a cursor, dataIndex, plus the device, time range
 * and seek position for one playback. hasNext and next move the cursor forward through data, and
 * getCurrentFile reads the entry under it. The start and end getters turn the stored Date values
 * into Date_Time values, and the other fields are state that callers set and read.
 */
package com.jalnovia.eye.entity;

import com.Player.Source.Date_Time;
import com.Player.Source.TDownFrame;
import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Picture {

	/**
	 * Starts as an empty list so that hasNext and next can call size() before setData.
	 * getCurrentFile checks for a null list, but hasNext and next call size() directly.
	 */
	private List<TVideoFile> data= new ArrayList<TVideoFile>();
	
	private String deviceid;
	
	private int type;
	
	private long id;
	public String name;
	
	private TVideoFile currentFile;
	private int recordType;
	
	private String path;
	
	private Date starttime;
	private Date endtime;
	private long currentPos;
    public  int fileSize;
	private long seek;
	
	/**
	 * Starts at 0, so the first file is current before any call to next.
	 */
	private int dataIndex;
	public final int LOCAL_VIDEO = 1;
	public final int REMOTE_VIDEO = 2;

	private boolean isNeedSeekToStart;
	private boolean isTimeNeedSeekToStart;
	
	

	private TDownFrame tDownFrame;

	public  boolean isTimeNeedSeekToStart() {
		return isTimeNeedSeekToStart;
	}

	public  void setTimeNeedSeekToStart(boolean isTimeNeedSeekToStart) {
		this.isTimeNeedSeekToStart = isTimeNeedSeekToStart;
	}

	public  boolean isNeedSeekToStart() {
		return isNeedSeekToStart;
	}

	public void setNeedSeekToStart(boolean isNeedSeekToStart) {
		this.isNeedSeekToStart = isNeedSeekToStart;
	}

	/**
	 * True unless the list is non-empty and the cursor is on its last index. An empty list gives
	 * true, but next still returns null because it checks size first. With three files and
	 * dataIndex 1 this is true; after next moves the cursor to 2, it becomes false.
	 */
	public boolean hasNext() {
		return !(data.size() > 0 && dataIndex == data.size()-1);

	}

	/**
	 * Increments before reading, so this never returns index 0; that first file is read through
	 * getCurrentFile.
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

	public String getName() {
		return name;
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
	 * Builds a new Date_Time on each call, or returns null when no start time was set. The fields
	 * come from a default Calendar. MONTH is raised by one because Calendar counts months from 0,
	 * so a March date gives 2 and is stored as 3. Hours use the 24-hour clock.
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

	/**
	 * When dataIndex is in range, refreshes the cached currentFile from the list and returns it.
	 * When the list is null or empty, or the index is past its end, returns null and leaves the
	 * cached value as it was. A value passed to setCurrentFile therefore lasts only until the next
	 * in-range call.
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

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	
}
