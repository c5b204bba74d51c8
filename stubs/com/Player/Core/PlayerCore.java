// Stand-in for the camera SDK's video window core (com.Player.Core.PlayerCore): one camera stream,
// remote record file or local recording, with its renderer. It decodes nothing: while playing it shows a
// plain solid-colour frame in its ImageView, snapshots are plain JPEGs and recordings are small text
// files holding their length ("STANDIN-RECORDING" line, then the length in ms).
//
// Camera state (PlayCoreGetCameraPlayerState): 0 idle, 1 connecting, 2 playing (also while paused),
// 3 connect failed (target is neither a device node of the logged-in account nor an existing file),
// 4 stopped. Player state (GetPlayerState): 0 idle/connecting/stopped, 1 playing, 6 paused.
// Stand-in member for tests only: lastPtz(), the command of the last SetPtz.
package com.Player.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Source.TFileListNode;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TVideoFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerCore {

	static final String RECORDING_MAGIC = "STANDIN-RECORDING";
	/** Time from Play() until the stream counts as connected. */
	private static final long CONNECT_MS = 300;
	private static final AtomicInteger fileCounter = new AtomicInteger();

	/** The target given to InitParam (device id or local file path); kept by Stop(). */
	public String DeviceNo = "";
	public volatile boolean IsPausing;
	public volatile boolean isStop;

	private String albumPath;
	private String videoPath;
	private int playModel;
	private int stream;
	private ImageView view;

	private int cameraState;
	private int playerState;
	private long connectAt;
	/** Total length of the played file in ms, 0 for a live stream. */
	private int totalMs;
	/** Play position (ms) at baseNanos. */
	private long basePos;
	private long baseNanos;
	private boolean running;

	private boolean voicePause = true;
	private int mediaStream;
	private boolean pptMode;
	private boolean ppt;
	private byte lastPtz;

	private boolean snapVideo;
	private File recordFile;
	private long recordStartNanos;

	public PlayerCore(Context context) {
	}

	public PlayerCore(Context context, int mode) {
	}

	public synchronized void SetAlbumPath(String dir) {
		albumPath = dir;
	}

	public synchronized void SetVideoPath(String dir) {
		videoPath = dir;
	}

	public synchronized void SetPlayModel(int model) {
		playModel = model;
	}

	public synchronized void InitParam(String id, int stream, ImageView view) {
		DeviceNo = id == null ? "" : id;
		this.stream = stream;
		this.view = view;
	}

	private static boolean isLiveTarget(String devId) {
		TFileListNode n = PlayerClient.findSessionNode(devId);
		return n != null && n.iNodeType == 2;
	}

	private void start(boolean ok, int total) {
		isStop = false;
		IsPausing = false;
		running = false;
		basePos = 0;
		totalMs = total;
		if (ok) {
			cameraState = 1;
			playerState = 0;
			connectAt = System.nanoTime();
			showFrame();
		} else {
			cameraState = 3;
			playerState = 0;
			PlayerClient.setLastError("connect failed: " + DeviceNo);
		}
	}

	/** Live stream of a device node, or a local recording when DeviceNo is an existing file. */
	public synchronized void Play() {
		if (isLiveTarget(DeviceNo)) {
			start(true, 0);
		} else if (DeviceNo.length() > 0 && new File(DeviceNo).isFile()) {
			TMp4FileInfo info = GetMp4FileInfo(DeviceNo);
			start(true, info == null ? 0 : info.totaltime);
		} else {
			start(false, 0);
		}
	}

	/** Remote playback of a record file of the device. */
	public synchronized void Play(TVideoFile f) {
		if (f != null && isLiveTarget(DeviceNo)) {
			long len = toCalendar(f.eyear, f.emonth, f.eday, f.ehour, f.eminute, f.esecond).getTimeInMillis()
					- toCalendar(f.syear, f.smonth, f.sday, f.shour, f.sminute, f.ssecond).getTimeInMillis();
			start(true, (int) Math.max(0, len));
		} else {
			start(false, 0);
		}
	}

	static Calendar toCalendar(int y, int mo, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		return c;
	}

	/** Moves connecting to playing once the connect time has passed. */
	private void update() {
		if (cameraState == 1 && System.nanoTime() - connectAt >= CONNECT_MS * 1000000L) {
			cameraState = 2;
			playerState = 1;
			basePos = 0;
			baseNanos = System.nanoTime();
			running = true;
		}
	}

	private long position() {
		long pos = basePos;
		if (running) {
			pos += (System.nanoTime() - baseNanos) / 1000000L;
		}
		if (totalMs > 0 && pos > totalMs) {
			pos = totalMs;
		}
		return pos;
	}

	public synchronized void Stop() {
		update();
		cameraState = 4;
		playerState = 0;
		running = false;
		basePos = 0;
		IsPausing = false;
		isStop = true;
		ppt = false;
	}

	public synchronized void Pause() {
		update();
		if (cameraState == 2 && !IsPausing) {
			basePos = position();
			running = false;
			IsPausing = true;
			playerState = 6;
		}
	}

	public synchronized void Resume() {
		update();
		if (IsPausing) {
			IsPausing = false;
			baseNanos = System.nanoTime();
			running = true;
			playerState = 1;
		}
	}

	public synchronized void Realse() {
		Stop();
		SetSnapVideo(false);
		view = null;
	}

	public synchronized void SeekFilePos(int sec, int direction) {
		update();
		if (cameraState != 2) {
			return;
		}
		long pos = sec * 1000L;
		if (pos < 0) {
			pos = 0;
		}
		if (totalMs > 0 && pos > totalMs) {
			pos = totalMs;
		}
		basePos = pos;
		baseNanos = System.nanoTime();
	}

	public synchronized int GetCurrentPlayTime_Int() {
		update();
		if (cameraState != 2) {
			return 0;
		}
		return (int) position();
	}

	public synchronized int GetFileAllTime_Int() {
		update();
		return totalMs;
	}

	public synchronized int PlayCoreGetCameraPlayerState() {
		update();
		return cameraState;
	}

	public synchronized int GetPlayerState() {
		update();
		return playerState;
	}

	public synchronized int GetPlayFrameRate() {
		update();
		return playerState == 1 ? 25 : 0;
	}

	public synchronized int GetFrameBitRate() {
		update();
		return playerState == 1 ? (stream == 0 ? 1024 : 256) : 0;
	}

	// ---- audio, talk, PTZ ----

	public synchronized boolean GetIsVoicePause() {
		return voicePause;
	}

	public synchronized void OpenAudio() {
		voicePause = false;
	}

	public synchronized void CloseAudio() {
		voicePause = true;
	}

	public synchronized void PlayCtrlMediaStream(int on, int kind) {
		mediaStream = on;
	}

	public synchronized void SetPPtMode(boolean mode) {
		pptMode = mode;
	}

	public synchronized void StartPPTAudio() {
		ppt = true;
	}

	public synchronized void StopPPTAudio() {
		ppt = false;
	}

	public synchronized boolean GetIsPPT() {
		return ppt;
	}

	public synchronized void SetPtz(byte cmd, int step) {
		lastPtz = cmd;
	}

	/** Stand-in only, for tests: the command of the last SetPtz (0 = stop). */
	public synchronized byte lastPtz() {
		return lastPtz;
	}

	// ---- frame, snapshots, recordings ----

	/** A plain solid-colour bitmap. */
	static Bitmap placeholder(int color) {
		Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static byte[] placeholderJpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		placeholder(Color.DKGRAY).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	private void showFrame() {
		final ImageView v = view;
		if (v == null) {
			return;
		}
		final Bitmap frame = placeholder(Color.DKGRAY);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				v.setImageBitmap(frame);
			}
		});
	}

	private static String uniqueName(String prefix, String ext) {
		return prefix + "_" + System.currentTimeMillis() + "_" + fileCounter.incrementAndGet() + ext;
	}

	/** Writes one plain JPEG into the album path while a stream is shown. */
	public synchronized void SetSnapPicture(boolean snap) {
		update();
		if (!snap || cameraState != 2 || albumPath == null) {
			return;
		}
		new File(albumPath).mkdirs();
		File f = new File(albumPath, uniqueName("IMG", ".jpg"));
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(placeholderJpeg());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			PlayerClient.setLastError("snapshot failed: " + e.getMessage());
		}
	}

	/** true starts a recording file in the video path, false finishes it with its length. */
	public synchronized void SetSnapVideo(boolean record) {
		update();
		if (record) {
			if (snapVideo || cameraState != 2 || videoPath == null) {
				return;
			}
			new File(videoPath).mkdirs();
			recordFile = new File(videoPath, uniqueName("REC", ".mp4"));
			recordStartNanos = System.nanoTime();
			if (writeRecording(recordFile, 0)) {
				snapVideo = true;
			}
		} else if (snapVideo) {
			snapVideo = false;
			long ms = (System.nanoTime() - recordStartNanos) / 1000000L;
			// A recording holds at least one whole second; its length is rounded up to whole seconds.
			long secs = Math.max(1, (ms + 999) / 1000);
			writeRecording(recordFile, secs * 1000);
			recordFile = null;
		}
	}

	private static boolean writeRecording(File f, long lengthMs) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write((RECORDING_MAGIC + "\n" + lengthMs + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			PlayerClient.setLastError("record failed: " + e.getMessage());
			return false;
		}
	}

	public synchronized boolean GetIsSnapVideo() {
		return snapVideo;
	}

	/** The length of a recording written by SetSnapVideo, or null for any other file. */
	public TMp4FileInfo GetMp4FileInfo(String path) {
		if (path == null) {
			return null;
		}
		try {
			BufferedReader r = new BufferedReader(new FileReader(path));
			try {
				if (!RECORDING_MAGIC.equals(r.readLine())) {
					return null;
				}
				TMp4FileInfo info = new TMp4FileInfo();
				info.totaltime = Integer.parseInt(r.readLine().trim());
				return info;
			} finally {
				r.close();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
