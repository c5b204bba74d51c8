// Stand-in for the camera SDK's file query (com.Player.Core.PlayerQueryFile): the same hourly record
// files and pictures as the PlayerSearchCore stand-in, for any stream.
package com.Player.Core;

import com.Player.Source.Date_Time;
import com.Player.Source.TVideoFile;

import java.util.ArrayList;
import java.util.List;

public class PlayerQueryFile {

	public static final int NPC_D_MON_FILE_TYPE_RECORD = 0;
	public static final int NPC_D_MON_FILE_TYPE_PICTRUE = 1;
	public static final int NPC_D_MON_FILE_CREATE_MODE_ALL = 0;
	public static final int NPC_D_MON_ALARM_EVENT_ALL = 0;

	private List<TVideoFile> results = new ArrayList<TVideoFile>();

	public PlayerQueryFile() {
	}

	public synchronized int QueryFile(String devId, int stream, Date_Time start, Date_Time end, int fileType,
			int createMode, int alarmEvent) {
		results = PlayerSearchCore.search(devId, start, end, fileType == NPC_D_MON_FILE_TYPE_PICTRUE, fileType);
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
}
