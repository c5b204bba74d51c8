/*
 * onCreate starts one polling thread that calls check, then sleeps, for as long as the running
 * flag holds; onDestroy clears the flag. Each check resets the newest record, asks SdkApi for the
 * alarm list with a listener that records every unseen alarm id and keeps the latest of those,
 * then posts that record if one was found. The seen set lasts for the life of the service, so a
 * record is notified at most once.
 */
package com.jalnovia.eye.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.entity.MessageInfo;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs from a cloud login until logout stops it. It checks the account's alarm records every few
 * seconds; when a check finds records it has not seen, the newest of them is posted as
 * notification 1, which opens MainActivity on the alarm list.
 */
public class GetPushAlarmService extends Service {
	/**
	 * A fixed id makes each new alarm replace the previous notification instead of adding another
	 * one.
	 */
	private static final int NOTIFY_ID = 1;
	/**
	 * Pause in milliseconds between the end of one check and the start of the next.
	 */
	private static final long INTERVAL = 3000;
	/**
	 * Channel id, used only on API 26 and above.
	 */
	private static final String CHANNEL = "alarm";

	/**
	 * Volatile because onDestroy writes it on the main thread while the polling thread reads it.
	 */
	private volatile boolean running;
	/**
	 * Alarm ids already counted; it is never cleared while the service lives.
	 */
	private final Set<String> seen = new HashSet<String>();
	private MessageInfo newest;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the thread starts, so the loop's first test passes.
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					check();
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt ends the polling thread just as a cleared flag would.
						return;
					}
				}
			}
		}).start();
	}

	private void check() {
		// Cleared at the start of each check, so a check that finds no unseen records does not
		// post the previous one again.
		newest = null;
		SdkApi.getAlarmList(null, 0, null, null, Utils.getClient(), new LoadListenerImpl() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				for (MessageInfo msg : (List<MessageInfo>) result) {
					// seen.add is evaluated first, so every unseen record is marked seen even when
					// it is not the newest. For unseen A at one time and B at a later one, both
					// are added and B is kept; on the next check both are duplicates and nothing
					// is kept.
					if (seen.add(msg.getAlarmId())
							&& (newest == null || msg.getTime().compareTo(newest.getTime()) > 0)) {
						newest = msg;
					}
				}
			}
		});
		// Re-checking running keeps a check that was already under way from posting after
		// onDestroy.
		if (newest != null && running) {
			notifyAlarm(newest);
		}
	}

	private void notifyAlarm(MessageInfo msg) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification must name a channel, so the channel is created before the
		// builder is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.alarmmanager_menu), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		// MainActivity is singleTask, so the intent reaches its onNewIntent, which shows the alarm list.
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK is needed because the activity is started from a service context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across notifications.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.main_btn_alarm)
				.setContentTitle(getString(R.string.new_alarm_info))
				.setContentText(msg.getName() + " " + msg.getTime())
				.setContentIntent(pi)
				.setAutoCancel(true);
		// Posting under the same id replaces any alarm notification still shown.
		manager.notify(NOTIFY_ID, builder.build());
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}
}
