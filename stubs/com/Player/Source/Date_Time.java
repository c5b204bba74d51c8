// Stand-in for the camera SDK's date-time value (com.Player.Source.Date_Time): a plain holder, month 1-based.
package com.Player.Source;

public class Date_Time {
	public short year;
	public short month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
}
