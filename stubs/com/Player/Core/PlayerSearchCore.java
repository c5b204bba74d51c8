// Stand-in for the camera SDK's record search (com.Player.Core.PlayerSearchCore). The stand-in camera
// records all the time: a search for a device of the logged-in account gives one record file per whole
// hour that overlaps the asked range, clipped to it (a picture search one picture per such hour).
package com.Player.Core;

import android.content.Context;

import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PlayerSearchCore {

	public static final int NPC_D_MON_REC_FILE_TYPE_ALL = 0;
	public static final int NPC_D_MON_REC_FILE_TYPE_GENERAL = 1;
	public static final int NPC_D_MON_REC_FILE_TYPE_MALUAL = 2;
	public static final int NPC_D_MON_REC_FILE_TYPE_ALARM = 3;
	public static final int NPC_D_MON_REC_FILE_TYPE_PIC_ALL = 10;

	private List<TVideoFile> results = new ArrayList<TVideoFile>();

	public PlayerSearchCore(Context context) {
	}

	public synchronized int SearchRecFileEx(String devId, Date_Time start, Date_Time end, int fileType) {
		results = search(devId, start, end, fileType == NPC_D_MON_REC_FILE_TYPE_PIC_ALL, fileType);
		return results == null ? -111 : results.size();
	}

	public synchronized TVideoFile GetNextRecFile() {
		if (results == null || results.isEmpty()) {
			return null;
		}
		return results.remove(0);
	}

	public synchronized void Release() {
		results = new ArrayList<TVideoFile>();
	}

	/**
	 * The hourly files, up to now, of a device of the logged-in account, or null when not logged in (the callers'
	 * -111). A device that is not the account's gives no file.
	 */
	static List<TVideoFile> search(String devId, Date_Time start, Date_Time end, boolean pictures, int fileType) {
		if (!PlayerClient.sessionActive()) {
			PlayerClient.setLastError("not logged in");
			return null;
		}
		List<TVideoFile> list = new ArrayList<TVideoFile>();
		if (PlayerClient.findSessionNode(devId) == null || start == null || end == null) {
			return list;
		}
		long from = PlayerCore.toCalendar(start.year, start.month, start.day, start.hour, start.minute,
				start.second).getTimeInMillis();
		// The camera has recorded nothing yet after now.
		long to = Math.min(PlayerCore.toCalendar(end.year, end.month, end.day, end.hour, end.minute, end.second)
				.getTimeInMillis(), System.currentTimeMillis());
		Calendar hour = Calendar.getInstance();
		hour.setTimeInMillis(from);
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		while (hour.getTimeInMillis() < to) {
			long s = Math.max(hour.getTimeInMillis(), from);
			hour.add(Calendar.HOUR_OF_DAY, 1);
			long e = Math.min(hour.getTimeInMillis(), to);
			if (s >= e) {
				continue;
			}
			TVideoFile f = new TVideoFile();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(s);
			f.syear = c.get(Calendar.YEAR);
			f.smonth = c.get(Calendar.MONTH) + 1;
			f.sday = c.get(Calendar.DAY_OF_MONTH);
			f.shour = c.get(Calendar.HOUR_OF_DAY);
			f.sminute = c.get(Calendar.MINUTE);
			f.ssecond = c.get(Calendar.SECOND);
			if (!pictures) {
				c.setTimeInMillis(e);
			}
			f.eyear = c.get(Calendar.YEAR);
			f.emonth = c.get(Calendar.MONTH) + 1;
			f.eday = c.get(Calendar.DAY_OF_MONTH);
			f.ehour = c.get(Calendar.HOUR_OF_DAY);
			f.eminute = c.get(Calendar.MINUTE);
			f.esecond = c.get(Calendar.SECOND);
			f.FileName = String.format(Locale.US, "%s_%04d%02d%02d%02d%02d%02d_%s", devId, f.syear, f.smonth,
					f.sday, f.shour, f.sminute, f.ssecond, pictures ? "pic" : "rec");
			f.nFileType = fileType;
			f.nFileSize = pictures ? 0 : (int) ((e - s) / 1000) * 1024;
			list.add(f);
		}
		return list;
	}
}
