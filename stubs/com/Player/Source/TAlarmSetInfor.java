// Stand-in for the camera SDK's per-device alarm settings (com.Player.Source.TAlarmSetInfor).
package com.Player.Source;

import java.io.Serializable;

public class TAlarmSetInfor implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Comma list of enabled app alarm codes, e.g. "2,3,4". */
	public String sAlarmTypeTable = "";
	/** Notify type of slot n: 0 unset, PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH for a phone push. */
	public int iNotifyType_1;
	public int iNotifyType_2;
	public int iNotifyType_3;
	public int iNotifyType_4;
	public int iNotifyType_5;
	public int iNotifyType_6;
	/** Parameter of slot n (the phone's IMSI for a phone push). */
	public String sNotifyParam_1 = "";
	public String sNotifyParam_2 = "";
	public String sNotifyParam_3 = "";
	public String sNotifyParam_4 = "";
	public String sNotifyParam_5 = "";
	public String sNotifyParam_6 = "";
}
