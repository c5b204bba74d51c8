package com.jalnovia.eye.constants;

import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.ItemPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings and flags shared between the screens.
 */
public class Constants {
	/** Platform address; a default on this machine, replaced by the saved address at start. */
	public static String server = "127.0.0.1";
	public static int port = 8800;
	/** Default port of a device added by IP address. */
	public static int ip_port = 5813;

	/** Screen size in px, set when an activity is created. */
	public static int sWidth;
	public static int sHeight;
	/** Pixel width of one play cell, set by the widget that lays the cell out. */
	public static int playImageViewWidth;

	/** Selected play window; (-1,-1,-1) until a window is chosen, so the first click is a change. */
	public static ItemPosition selectedPos = new ItemPosition(-1, -1, -1);
	/** Devices picked elsewhere, waiting for a free preview window. */
	public static List<Device> devs = new ArrayList<Device>();

	public static String downloadDir;
	public static String startTime;
	public static String endTime;

	/** False after a search the platform refused for lack of rights. */
	public static boolean isHaveAccess = true;
	public static boolean isClickedContinue;
	public static boolean isClickedContinueInPreview;
	public static boolean isCliekedCancel;
	public static boolean isInPreviewOrPlaybackModule;
	public static int rightMenuLastSelectedPosition;
	/** Time-scale zoom of the playback ruler: 1, 2 or 12. */
	public static int SCALE_NUM = 1;
	public static boolean isStopVersionUpdate;
	public static boolean isPcNeedStop;
	public static boolean isFromHelpFrag;
	public static boolean isFromAlarmOrDeviceBrg;
	public static boolean aboutFrg;
	public static boolean modifypassprotectFrg;
	public static boolean passprotectSettingFrg;
}
