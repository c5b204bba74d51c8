/*
 * Holds one alarm push as a serializable list item. The constructor copies the alarm record's
 * state, device name and id, text, type, time and record id into private fields, and the getters
 * and setters then expose them.
 */
package com.jalnovia.eye.entity;

import com.Player.Source.TAlarmPushInfor;

import java.io.Serializable;

public class MessageInfo extends BaseItem implements Serializable{
	
	/**
	 * A fixed serialVersionUID lets stored instances load again as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -4826959073341616431L;
	
	/**
	 * The constructor does not fill section, so it stays 0 until setSection is called.
	 */
	private int section;
	private int type;
	private int state;
	private String id;
	private String name;
	private String message;
	private String time;
	private String alarmId;
	/**
	 * YM is public, is never set in this class, and is left out of toString.
	 */
	public String YM;
	
	public MessageInfo(TAlarmPushInfor alarmPushInfor){
		
		this.state = alarmPushInfor.iAlarmState;
		this.name = alarmPushInfor.sDevName;
		this.id = alarmPushInfor.sDevId;
		this.message = alarmPushInfor.sAlarmInfo;
		this.type = alarmPushInfor.iAlarmType;
		this.time = alarmPushInfor.tAlarmTime;
		this.alarmId = alarmPushInfor.sAlarmRecordId;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	/**
	 * Overrides the BaseItem method, so code that handles any BaseItem gets the alarm time string
	 * taken from tAlarmTime.
	 */
	@Override
	public String getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setState(int state) {
		this.state = state;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}

	
	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	/**
	 * section and YM are not included in the output.
	 */
	@Override
	public String toString() {
		return "MessageInfo [alarmId=" + alarmId + ", id=" + id + ", message="
				+ message + ", name=" + name + ", state=" + state + ", time="
				+ time + ", type=" + type + "]";
	}
	
	
	
}
