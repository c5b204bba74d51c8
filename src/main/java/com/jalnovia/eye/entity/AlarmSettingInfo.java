/*
 * Serializable holder exposing one TAlarmSetInfor value through a public field of the same name.
 */
package com.jalnovia.eye.entity;

import com.Player.Source.TAlarmSetInfor;

import java.io.Serializable;

public final class AlarmSettingInfo implements Serializable {

	private static final long serialVersionUID = 1580769906916869502L;
	public TAlarmSetInfor TAlarmSetInfor;
}
