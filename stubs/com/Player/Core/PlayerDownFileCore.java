// Stand-in for the camera SDK's file download (com.Player.Core.PlayerDownFileCore): a picture named by a
// search of a device of the logged-in account downloads as a plain placeholder JPEG, in one frame.
package com.Player.Core;

import com.Player.Source.TDateTime;
import com.Player.Source.TDownFrame;

public class PlayerDownFileCore {

	public volatile int CurrentDownSize;
	public volatile int AllFileSize;

	private final String devId;
	private byte[] data;

	public PlayerDownFileCore(String devId) {
		this.devId = devId;
	}

	/** Non-zero when the download started; 0 (with GetLastError set) when not. */
	public synchronized int StartDownFile(String fileName, int size, int mode, TDateTime start, TDateTime end) {
		if (PlayerClient.findSessionNode(devId) == null || fileName == null || !fileName.startsWith(devId + "_")) {
			PlayerClient.setLastError("no such file: " + fileName);
			return 0;
		}
		data = PlayerCore.placeholderJpeg();
		AllFileSize = data.length;
		CurrentDownSize = 0;
		return 1;
	}

	/** The whole file in one frame, or null when nothing is being downloaded. */
	public synchronized TDownFrame GetDownFileData() {
		if (data == null) {
			return null;
		}
		TDownFrame frame = new TDownFrame();
		frame.iData = data;
		CurrentDownSize = AllFileSize;
		return frame;
	}

	public synchronized void StopDownFile() {
		data = null;
	}
}
