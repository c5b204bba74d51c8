// Stand-in for the camera SDK's record/picture file entry (com.Player.Source.TVideoFile).
package com.Player.Source;

import java.io.Serializable;

public class TVideoFile implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Unique name, no '/'. */
	public String FileName;
	public int nFileSize;
	public int nFileType;
	public int nParam1;
	public int nParam2;
	public int Channel;
	/** Start time; month 1-based. */
	public int syear, smonth, sday, shour, sminute, ssecond;
	/** End time; month 1-based. */
	public int eyear, emonth, eday, ehour, eminute, esecond;
}
