// Stand-in for the camera SDK's alarm record (com.Player.Source.TAlarmPushInfor).
package com.Player.Source;

import java.io.Serializable;

public class TAlarmPushInfor implements Serializable {
	private static final long serialVersionUID = 1L;
	public int iAlarmState;
	/** App alarm code, e.g. 2, 3, 4, 10, 11, 12. */
	public int iAlarmType;
	public String sDevName;
	public String sDevId;
	public String sAlarmInfo;
	/** Unique id of the record, the argument of PlayerClient.Client_AlarmRecordDelete. */
	public String sAlarmRecordId;
	/** Alarm time as text "yyyy-MM-dd HH:mm:ss". */
	public String tAlarmTime;
}
