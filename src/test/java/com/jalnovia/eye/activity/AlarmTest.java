/*
 * Logs into a newly registered cloud account, adds cameras through SdkApi and has PlayerClient
 * raise alarms at chosen times. It then drives the alarm page that main keeps at fragment index 3:
 * loading, pull to refresh, search through the channel and type chooser, deletion in edit mode,
 * the push service's notification and the per-device alarm settings screen. Results are read back
 * from list rows, toasts, notifications and the records and settings PlayerClient holds. Each test
 * registers under its own user name.
 */
package com.jalnovia.eye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.Player.Source.TFileListNode;
import com.jalnovia.eye.AppTestSupport;
import com.jalnovia.eye.R;
import com.jalnovia.eye.adapter.DevicesAdapter;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.fragment.AlarmFragment;
import com.jalnovia.eye.service.GetPushAlarmService;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.XRefreshView.XRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the alarm list, search, delete, push notice and per-device alarm settings, after a cloud login. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private static final long HOUR = 3600 * 1000L;

	private static MainActivity login(String user) {
		AppTestSupport.register(user, "alarmpw1", user + "@example.com");
		return AppTestSupport.loginToMain(user, "alarmpw1");
	}

	/** Adds a cloud camera to the logged-in account; returns its device id on the platform. */
	private static String addCamera(String name) {
		PlayerClient pc = AndroidApplication.getInstance().getPc();
		int id = SdkApi.AddUmeyeCloud(pc, true, null, name, "SN-" + name, 1, "admin", "", 2);
		// Walks the device list query to find the node whose id AddUmeyeCloud returned and reads
		// its device id, returning null if none matches; the handle is released after the walk.
		int h = pc.DevListQuery(0);
		String devId = null;
		TFileListNode n;
		while ((n = pc.DevListGetNextNode(h)) != null) {
			if (n.dwNodeId == id) {
				devId = n.sDevId;
			}
		}
		pc.DevListRelease(h);
		return devId;
	}

	private static long at(String time) throws Exception {
		// Locale.US keeps the parse of the fixed pattern independent of the default locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time).getTime();
	}

	private static void tapMenu(MainActivity main, int row) {
		// Row 3 opens the alarm page and row 0 the page main keeps at index 0.
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
	}

	/** The menu's alarm row; returns the shown fragment once its first load is done. */
	private static AlarmFragment openAlarms(MainActivity main) {
		tapMenu(main, 3);
		AppTestSupport.waitFor(() -> main.getFrg(3) != null && main.getFrg(3).getView() != null);
		AlarmFragment f = (AlarmFragment) main.getFrg(3);
		// The refresh line hides when the load has answered.
		XRefreshView refresh = (XRefreshView) f.getView().findViewById(R.id.out_refreshview);
		// Relies on the refresh header being the XRefreshView's first child.
		AppTestSupport.waitFor(() -> refresh.getChildAt(0).getVisibility() == View.GONE);
		return f;
	}

	private static ListView list(AlarmFragment f) {
		return (ListView) f.getView().findViewById(R.id.lv_alarm);
	}

	/** Device name, type label and time of each shown row. */
	private static List<String> rows(AlarmFragment f) {
		ListView lv = list(f);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Each row becomes name|type|time so a whole list compares as one List.
			out.add(text(row, R.id.tv_devname) + "|" + text(row, R.id.tv_alarmtype) + "|" + text(row, R.id.tv_time));
		}
		return out;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitRows(AlarmFragment f, int n) {
		// Only an exact count ends the wait, so a list that overshoots n keeps it waiting.
		AppTestSupport.waitFor(() -> list(f).getAdapter().getCount() == n);
	}

	private static int platformCount(String devId) {
		PlayerClient pc = AndroidApplication.getInstance().getPc();
		// Counts the records PlayerClient still holds for the device by walking its query handle,
		// so deletions are checked beyond what the list shows.
		int h = pc.AlarmRecordQueryAll(devId);
		int n = 0;
		while (pc.Client_AlarmRecordGetNext(h) != null) {
			n++;
		}
		pc.AlarmRecordRelease(h);
		return n;
	}

	/** In the chooser, taps the channel of the camera named name and returns the result to the screen that asked. */
	private static void choose(android.app.Activity asker, ShadowActivity.IntentForResult request, String name) {
		// Builds the chooser from the requested intent and waits until a group titled name has
		// loaded, the last match winning if titles repeat. It then expands that group and clicks
		// its first child at its flat list position.
		assertEquals(DevicesListActivity.class.getName(), request.intent.getComponent().getClassName());
		DevicesListActivity d = Robolectric.buildActivity(DevicesListActivity.class, request.intent).setup().get();
		ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.list_tree);
		DevicesAdapter adapter = (DevicesAdapter) lv.getExpandableListAdapter();
		final int[] g = { -1 };
		AppTestSupport.waitFor(() -> {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				if (adapter.getGroup(i).getTitle().equals(name)) {
					g[0] = i;
				}
			}
			return g[0] >= 0;
		});
		lv.expandGroup(g[0]);
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g[0], 0));
		lv.performItemClick(adapter.getChildView(g[0], 0, false, null, lv), flat, 0);
		// The chooser must have set result code 201; that code and its result intent are handed to
		// the asking activity as its result.
		assertEquals(201, shadowOf(d).getResultCode());
		shadowOf(asker).receiveResult(request.intent, 201, shadowOf(d).getResultIntent());
	}

	@Test
	public void listShowsRecordsNewestFirstAndReloads() throws Exception {
		MainActivity main = login("alarm_list");
		String gate = addCamera("gate");
		// Raised out of time order; the list must sort by time, newest first.
		PlayerClient.cameraRaisesAlarm(gate, 3, at("2024-05-01 08:00"));
		PlayerClient.cameraRaisesAlarm(gate, 4, at("2024-05-01 10:00"));
		PlayerClient.cameraRaisesAlarm(gate, 10, at("2024-05-01 09:00"));
		AlarmFragment f = openAlarms(main);
		waitRows(f, 3);
		String loss = main.getString(R.string.ALARM_TYPE_VIDEO_LOSS);
		String cross = main.getString(R.string.ALARM_TYPE_VIDEO_CROSS);
		String blind = main.getString(R.string.ALARM_TYPE_VIDEO_BLIND);
		// Rows show the time with seconds appended.
		assertEquals(List.of("gate|" + loss + "|2024-05-01 10:00:00", "gate|" + cross + "|2024-05-01 09:00:00",
				"gate|" + blind + "|2024-05-01 08:00:00"), rows(f));

		// Pull to refresh shows a new record on top.
		PlayerClient.cameraRaisesAlarm(gate, 11, at("2024-05-01 11:00"));
		((XRefreshView) f.getView().findViewById(R.id.out_refreshview)).startRefresh();
		waitRows(f, 4);
		// The record raised at 11:00 is the newest, so it comes first.
		assertEquals("gate|" + main.getString(R.string.ALARM_TYPE_VIDEO_AREA) + "|2024-05-01 11:00:00", rows(f).get(0));

		// Shown again, it reloads.
		PlayerClient.cameraRaisesAlarm(gate, 3, at("2024-05-01 12:00"));
		// Switching to page 0 and back shows the alarm page again, which reloads; the same
		// fragment f is reused.
		tapMenu(main, 0);
		tapMenu(main, 3);
		waitRows(f, 5);
		assertTrue(rows(f).get(0).endsWith("2024-05-01 12:00:00"));
	}

	@Test
	public void noRecordsShowsNoData() {
		MainActivity main = login("alarm_none");
		addCamera("shed");
		openAlarms(main);
		// With a camera but no records, the load ends with the no-data toast rather than rows.
		AppTestSupport.waitFor(() -> main.getString(R.string.nodataerro).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchShowsOnlyTheDeviceTypeAndTimeAsked() throws Exception {
		MainActivity main = login("alarm_search");
		String front = addCamera("front");
		PlayerClient.cameraRaisesAlarm(front, 3, at("2024-05-01 10:00"));
		PlayerClient.cameraRaisesAlarm(front, 4, at("2024-05-01 11:00"));
		// An older record of the first type, outside the span searched below.
		PlayerClient.cameraRaisesAlarm(front, 3, at("2024-04-20 10:00"));
		AlarmFragment f = openAlarms(main);
		waitRows(f, 3);
		// A second camera with an alarm of the same type and time, not chosen below.
		PlayerClient.cameraRaisesAlarm(addCamera("back"), 3, at("2024-05-01 10:30"));

		// The search span is set in the shared static fields before the search screen opens.
		Constants.startTime = "2024-05-01 00:00";
		Constants.endTime = "2024-05-02 12:00";
		f.getView().findViewById(R.id.iv_search).performClick();
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectChannelActivity.class.getName(), search.intent.getComponent().getClassName());
		// The search screen opened from the alarm page carries isFromAlarm set to true.
		assertTrue(search.intent.getBooleanExtra("isFromAlarm", false));
		SelectChannelActivity sel = Robolectric.buildActivity(SelectChannelActivity.class, search.intent).setup().get();
		sel.findViewById(R.id.rl_channel).performClick();
		choose(sel, shadowOf(sel).getNextStartedActivityForResult(), "front");
		assertEquals("front", text(sel.getWindow().getDecorView(), R.id.tv_channel_name));
		// Opens the type choices and ticks one type box before confirming.
		sel.findViewById(R.id.rl_channel_type).performClick();
		sel.findViewById(R.id.cb_blind).performClick();
		sel.findViewById(R.id.to_playback).performClick();
		// Confirming returns 202, which is passed back to main like the chooser's result.
		assertEquals(202, shadowOf(sel).getResultCode());
		shadowOf(main).receiveResult(search.intent, 202, shadowOf(sel).getResultIntent());
		// Only front's record of the ticked type inside the span remains: back was not chosen, and
		// the other type and the older record are filtered out.
		waitRows(f, 1);
		assertEquals(List.of("front|" + main.getString(R.string.ALARM_TYPE_VIDEO_BLIND) + "|2024-05-01 10:00:00"),
				rows(f));
	}

	@Test
	public void deleteSelectedThenSelectAllAndDelete() throws Exception {
		MainActivity main = login("alarm_delete");
		String yard = addCamera("yard");
		PlayerClient.cameraRaisesAlarm(yard, 3, at("2024-05-01 08:00"));
		PlayerClient.cameraRaisesAlarm(yard, 4, at("2024-05-01 09:00"));
		PlayerClient.cameraRaisesAlarm(yard, 10, at("2024-05-01 10:00"));
		AlarmFragment f = openAlarms(main);
		waitRows(f, 3);
		View page = f.getView();
		// The edit button shows the edit bar; clicking a row in edit mode ticks its check box.
		page.findViewById(R.id.iv_file_edit).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_edit).getVisibility());
		ListView lv = list(f);
		// Row 0 is the newest record, the one at 10:00.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb_item_alarm)).isChecked());
		page.findViewById(R.id.iv_delete).performClick();
		// Once the dialog is confirmed, the row goes from both the list and the platform, a toast
		// reports success and edit mode ends.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRows(f, 2);
		assertEquals(main.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
		assertFalse(rows(f).get(0).endsWith("10:00:00"));
		assertEquals(2, platformCount(yard));
		assertEquals(View.GONE, page.findViewById(R.id.rl_edit).getVisibility());

		page.findViewById(R.id.iv_file_edit).performClick();
		// Select all then delete empties both the list and the platform's records.
		page.findViewById(R.id.iv_all_select).performClick();
		page.findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRows(f, 0);
		assertEquals(0, platformCount(yard));
	}

	@Test
	public void newRecordRaisesNotificationThatOpensTheAlarmList() throws Exception {
		MainActivity main = login("alarm_push");
		String door = addCamera("door");
		// Logging in started the push service; Robolectric only records the start, so the service
		// is created and started here by hand.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GetPushAlarmService.class.getName(), service.getComponent().getClassName());
		ServiceController<GetPushAlarmService> sc = Robolectric.buildService(GetPushAlarmService.class, service)
				.create().startCommand(0, 1);
		// The service is destroyed in finally, so it is torn down even when an assertion fails.
		try {
			PlayerClient.cameraRaisesAlarm(door, 4, System.currentTimeMillis());
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// Waits for notification id 1 from the new record; its text begins with the device
			// name and a space.
			AppTestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null);
			Notification n = shadowOf(nm).getNotification(1);
			assertTrue(shadowOf(n).getContentText().toString().startsWith("door "));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			// Delivers the notification's intent to the running main screen, which must show the
			// alarm page, hide page 0 and mark menu position 3 selected.
			main.onNewIntent(open);
			AppTestSupport.waitFor(() -> main.getFrg(3) instanceof AlarmFragment && main.getFrg(3).isVisible());
			assertTrue(main.getFrg(0).isHidden());
			assertEquals(3, Constants.rightMenuLastSelectedPosition);
			waitRows((AlarmFragment) main.getFrg(3), 1);
		} finally {
			sc.destroy();
		}
	}

	@Test
	public void alarmSettingsLoadSaveAndCancel() throws Exception {
		MainActivity main = login("alarm_set");
		String porch = addCamera("porch");
		// The stored setting sends phone push to this device's IMSI, so the screen should show
		// push ticked.
		String imsi = Utils.GetIMSI(RuntimeEnvironment.getApplication());
		TAlarmSetInfor stored = new TAlarmSetInfor();
		stored.sAlarmTypeTable = "2,4,12";
		stored.iNotifyType_2 = PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH;
		stored.sNotifyParam_2 = imsi;
		PlayerClient.setAlarmSetting(porch, stored);
		AlarmFragment f = openAlarms(main);
		// The settings button goes through the same chooser, after which main starts the settings
		// screen for the chosen camera.
		f.getView().findViewById(R.id.iv_alarm_setting).performClick();
		choose(main, shadowOf(main).getNextStartedActivityForResult(), "porch");
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AlarmDetailsSettingActivity.class.getName(), open.getComponent().getClassName());

		AlarmDetailsSettingActivity a = Robolectric.buildActivity(AlarmDetailsSettingActivity.class, open).setup().get();
		// Waits until loading has ticked motion, then checks every box against the stored table.
		AppTestSupport.waitFor(() -> box(a, R.id.motion_type));
		assertEquals("motion blind loss cross area push: true false true false false true", boxes(a));
		// Ticks blind, unticks motion and push, then saves; the stored table becomes 3,4 and the
		// push notify type 0.
		a.findViewById(R.id.blind_type).performClick();
		a.findViewById(R.id.motion_type).performClick();
		a.findViewById(R.id.cb_push).performClick();
		a.findViewById(R.id.iv_save).performClick();
		AppTestSupport.waitFor(() -> "3,4".equals(PlayerClient.getAlarmSetting(porch).sAlarmTypeTable)
				&& PlayerClient.getAlarmSetting(porch).iNotifyType_2 == 0);
		assertEquals(a.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());

		// A fresh screen on the same intent loads what was saved.
		AlarmDetailsSettingActivity again = Robolectric.buildActivity(AlarmDetailsSettingActivity.class, open).setup().get();
		AppTestSupport.waitFor(() -> box(again, R.id.blind_type));
		assertEquals("motion blind loss cross area push: false true true false false false", boxes(again));
		// Unticking every type cancels the device's alarms.
		again.findViewById(R.id.blind_type).performClick();
		again.findViewById(R.id.loss_type).performClick();
		again.findViewById(R.id.iv_save).performClick();
		// The saved table is empty and every box, push included, ends unticked.
		AppTestSupport.waitFor(() -> "".equals(PlayerClient.getAlarmSetting(porch).sAlarmTypeTable)
				&& again.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("motion blind loss cross area push: false false false false false false", boxes(again));
	}

	@Test
	public void boxesTappedBeforeTheSettingsLoadGiveWayToThem() {
		Device shed = new Device();
		shed.setDeviceId("dev-early");
		shed.setDevicename("shed");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AlarmDetailsSettingActivity.class);
		// A device never added to the platform, so its settings load with nothing ticked.
		open.putExtra("device", shed);
		// Only create has run, so the activity is not yet started when the boxes are tapped.
		ActivityController<AlarmDetailsSettingActivity> c = Robolectric.buildActivity(AlarmDetailsSettingActivity.class, open).create();
		AlarmDetailsSettingActivity a = c.get();
		// Tapped while the settings (nothing ticked) are still loading.
		a.findViewById(R.id.motion_type).performClick();
		a.findViewById(R.id.blind_type).performClick();
		c.start().resume().visible();
		// The loaded settings overwrite the early taps, leaving both boxes unticked.
		AppTestSupport.waitFor(() -> !box(a, R.id.motion_type) && !box(a, R.id.blind_type));
		a.findViewById(R.id.loss_type).performClick();
		a.findViewById(R.id.iv_save).performClick();
		AppTestSupport.waitFor(() -> a.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
		// Only the box ticked after loading is saved.
		assertEquals("4", PlayerClient.getAlarmSetting("dev-early").sAlarmTypeTable);
	}

	private static boolean box(android.app.Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static String boxes(android.app.Activity a) {
		// Lists the boxes in the order motion, blind, loss, cross, area, then push, matching the
		// expected strings above.
		return "motion blind loss cross area push: " + box(a, R.id.motion_type) + " " + box(a, R.id.blind_type) + " "
				+ box(a, R.id.loss_type) + " " + box(a, R.id.cross_type) + " " + box(a, R.id.area_type) + " "
				+ box(a, R.id.cb_push);
	}
}
