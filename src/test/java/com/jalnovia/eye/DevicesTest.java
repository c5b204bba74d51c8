/*
 * Drives the device screens end to end with Robolectric: each test registers an account, logs in
 * up to MainActivity and puts 4-channel serial DVRs on the platform. From there it opens the
 * devices page through the side menu, taps views the way a user would and checks both the rows
 * shown and what the platform stores. Screens started for a result are rebuilt from their
 * parcelled intent by next, which also records the intent in started. result and backToMain send a
 * finished screen's outcome back to the screen that opened it, so the calls go in order: next, the
 * actions on the new screen, then result or backToMain. Toast and list checks poll with
 * AppTestSupport.waitFor because the loads run asynchronously.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Player.Core.PlayerClient;
import com.Player.Source.TDevNodeInfor;
import com.jalnovia.eye.activity.AddDeviceActivity;
import com.jalnovia.eye.activity.DevicesListActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.SearchOnlineDevActivity;
import com.jalnovia.eye.activity.SelectChannelActivity;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.fragment.DeviceManagementFragment;
import com.jalnovia.eye.fragment.PreviewFragment;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the device list, add (serial, IP, QR, LAN search), edit, delete, preview now, and the channel chooser. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private static final String PW = "devpw1";
	/**
	 * Set by login, and reused by next, backToMain and result as the screen that opens and
	 * receives the other screens.
	 */
	private MainActivity main;
	/** The last intent a screen started for its result. */
	private Intent started;

	// ---- helpers ----

	/** A new cloud account with the given 4-channel serial DVRs on the platform, logged in up to the main screen. */
	private void login(String user, String... devices) {
		// The email is derived from the user name, so every test's account is distinct as long as
		// its user name is.
		AppTestSupport.register(user, PW, user + "@example.com");
		main = AppTestSupport.loginToMain(user, PW);
		for (String d : devices) {
			addOnPlatform(d, 4);
		}
	}

	private static void addOnPlatform(String name, int channels) {
		// The serial is always "SN-" plus the name, which is what the edit and storage checks
		// later expect; a result of 0 or less fails the test.
		assertTrue(SdkApi.AddUmeyeCloud(pc(), false, null, name, "SN-" + name, channels, "admin", "", 2) > 0);
	}

	private static PlayerClient pc() {
		return AndroidApplication.getInstance().getPc();
	}

	/** The menu's devices row, then the loaded list. */
	private DeviceManagementFragment openDevices(String user, String... devices) {
		login(user, devices);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Menu row 2 is the devices entry; performItemClick needs a row view, so one is built from
		// the adapter.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		final DeviceManagementFragment[] f = new DeviceManagementFragment[1];
		AppTestSupport.waitFor(() -> {
			for (Fragment x : main.getSupportFragmentManager().getFragments()) {
				if (x instanceof DeviceManagementFragment && x.getView() != null) {
					f[0] = (DeviceManagementFragment) x;
				}
			}
			// Waits for both the fragment's view and a row count equal to the number of devices
			// added, so callers can read the rows at once.
			return f[0] != null && names(f[0]).size() == devices.length;
		});
		return f[0];
	}

	private static ListView list(DeviceManagementFragment f) {
		return (ListView) f.getView().findViewById(R.id.devlist);
	}

	/** The rows as the list draws them. */
	private static List<String> names(DeviceManagementFragment f) {
		ListView lv = list(f);
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			n.add(((TextView) row(lv, i).findViewById(R.id.tv_devname)).getText().toString());
		}
		return n;
	}

	private static View row(ListView lv, int pos) {
		// A ListView creates its child rows only after measure and layout, so the list is laid out
		// at 480 by 800 before getChildAt. Positions map directly to children only while every row
		// fits on that screen, which holds for these short lists.
		layout(lv);
		return lv.getChildAt(pos);
	}

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Top-level device names on the platform. */
	private static List<String> platformNames() {
		List<String> n = new ArrayList<String>();
		for (Device d : SdkApi.GetDevList(pc(), 0, null, false)) {
			// A parent node id of 0 marks a top-level node, so channel rows under a DVR are left
			// out.
			if (d.getPlaynode().node.dwParentNodeId == 0) {
				n.add(d.getDevicename());
			}
		}
		return n;
	}

	private static TDevNodeInfor stored(String name) {
		for (Device d : SdkApi.GetDevList(pc(), 0, null, false)) {
			if (d.getDevicename().equals(name)) {
				// Reads the stored record straight from the client, bypassing the screens, so the
				// test sees what was actually saved.
				return pc().QueryDevNodeInfo(d.getPlaynode().node);
			}
		}
		throw new AssertionError("no device " + name);
	}

	/** Takes the activity the given screen started for a result, and starts it as Android would (parcelled extras). */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the next intent the given screen started for a result; the assertion fails when
		// the screen started a different class.
		started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// The intent is sent through a Parcel before use, so the new screen gets serialised copies
		// of its extras, as it does on a device.
		return (T) Robolectric.buildActivity(cls, AppTestSupport.parcel(started)).setup().get();
	}

	/** Back from a screen started by the main screen: no result, and the main screen resumes. */
	private void backToMain() {
		// The cancelled result followed by pause and resume walks the main screen through its
		// normal return steps, which is where its list gets reloaded.
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
	}

	/** Passes what a finished screen set as its result to the screen that started it. */
	private void result(Activity from, Activity to) {
		// The screen must already have called finish; the result code and data it set are then
		// passed on, with the data parcelled like a real result.
		assertTrue(from.isFinishing());
		Intent data = shadowOf(from).getResultIntent();
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), data == null ? null : AppTestSupport.parcel(data));
	}

	private static void toastAfter(Runnable action, int resId) {
		toastAfter(action, RuntimeEnvironment.getApplication().getString(resId));
	}

	private static void toastAfter(Runnable action, String want) {
		// The toast record is reset first so that a toast left over from an earlier step cannot
		// satisfy the wait.
		ShadowToast.reset();
		action.run();
		AppTestSupport.waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	private AddDeviceActivity openManualAdd(DeviceManagementFragment f) {
		f.getView().findViewById(R.id.iv_add_dev).performClick();
		// The add icon opens a choice dialog; its manual-add row starts AddDeviceActivity for a
		// result.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_manual_add).performClick();
		return next(main, AddDeviceActivity.class);
	}

	/** Opens a picker of the add screen and taps one of its rows. */
	private static void pick(AddDeviceActivity a, int field, int rowPos) {
		a.findViewById(field).performClick();
		// Each picker opens as a dialog with a list under lv_adddev; the tapped row sets the
		// field.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_adddev);
		lv.performItemClick(row(lv, rowPos), rowPos, rowPos);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** A device row of the list, opened as the tap does, with its stored details loaded. */
	private AddDeviceActivity openRow(DeviceManagementFragment f, int pos) {
		ListView lv = list(f);
		lv.performItemClick(row(lv, pos), pos, pos);
		AddDeviceActivity a = next(main, AddDeviceActivity.class);
		// The detail view becomes visible only once the stored details are loaded, so the test
		// waits for it before reading any field.
		AppTestSupport.waitFor(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
		return a;
	}

	private static List<String> deviceNames(List<Device> devices) {
		List<String> n = new ArrayList<String>();
		for (Device d : devices) {
			n.add(d.getDevicename());
		}
		return n;
	}

	// ---- job 1 ----

	@Test
	public void listShowsAccountDevicesAndPullRefreshes() {
		DeviceManagementFragment f = openDevices("devs_list", "front", "back");
		assertEquals(Arrays.asList("front", "back"), names(f));

		addOnPlatform("side", 4);
		View pull = f.getView().findViewById(R.id.xrefreshview);
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0));
		AppTestSupport.waitFor(() -> names(f).equals(Arrays.asList("front", "back", "side")));
	}

	// ---- job 2 ----

	@Test
	public void addBySerialChecksFieldsAndNameThenListsDevice() {
		DeviceManagementFragment f = openDevices("devs_add_sn", "yard");
		AddDeviceActivity a = openManualAdd(f);
		View save = a.findViewById(R.id.iv_right);
		// The save checks run in order: empty name first, then serial, user name, a name already
		// in use, and finally the add itself.
		toastAfter(save::performClick, R.string.input_device_name);
		set(a, R.id.et_name, "porch");
		toastAfter(save::performClick, R.string.input_serial);
		set(a, R.id.et_serial, "SN-porch");
		set(a, R.id.et_uname, "");
		toastAfter(save::performClick, R.string.input_username);
		set(a, R.id.et_uname, "admin");
		set(a, R.id.et_name, "yard");
		toastAfter(save::performClick, R.string.devicename_already_exist);
		set(a, R.id.et_name, "porch");
		// A successful add shows the preview-now button and locks the name field.
		toastAfter(save::performClick, R.string.add_succeed);
		assertEquals(View.VISIBLE, a.findViewById(R.id.to_preview).getVisibility());
		assertFalse(a.findViewById(R.id.et_name).isEnabled());

		backToMain();
		AppTestSupport.waitFor(() -> names(f).equals(Arrays.asList("yard", "porch")));
		assertEquals("SN-porch", stored("porch").pDevId);
		// The channel count was never touched on the form, and the stored record holds 8.
		assertEquals(8, stored("porch").iChNo);
	}

	// ---- job 3 ----

	@Test
	public void addByAddressAndPortChecksBothThenListsDevice() {
		DeviceManagementFragment f = openDevices("devs_add_ip");
		AddDeviceActivity a = openManualAdd(f);
		// Row 1 of the type picker switches the form to address mode: the server field appears,
		// the serial field is hidden and the port is prefilled with Constants.ip_port.
		pick(a, R.id.et_devtype, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.et_server).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.et_serial).getVisibility());
		assertEquals(String.valueOf(Constants.ip_port), text(a, R.id.et_server_port));
		View save = a.findViewById(R.id.iv_right);
		set(a, R.id.et_name, "gate");
		toastAfter(save::performClick, R.string.input_service_address);
		set(a, R.id.et_server, "127.0.0.5");
		set(a, R.id.et_server_port, "");
		toastAfter(save::performClick, R.string.input_service_port);
		set(a, R.id.et_server_port, "6001");
		toastAfter(save::performClick, R.string.add_succeed);

		backToMain();
		AppTestSupport.waitFor(() -> names(f).equals(Arrays.asList("gate")));
		TDevNodeInfor info = stored("gate");
		// The stored record uses the address connection mode with the address and port typed into
		// the form.
		assertEquals(PlayerClient.NPC_D_MPI_MON_DEV_NODE_CONNECT_DER, info.iConnMode);
		assertEquals("127.0.0.5", info.pAddress);
		assertEquals(6001, info.devport);
	}

	// ---- job 4 ----

	@Test
	public void qrIconScansSerialIntoField() {
		DeviceManagementFragment f = openDevices("devs_qr");
		AddDeviceActivity a = openManualAdd(f);
		EditText serial = (EditText) a.findViewById(R.id.et_serial);
		layout(a.getWindow().getDecorView());
		// The touch lands 2 pixels inside the right padding, at mid height, which is where the
		// field's trailing icon sits; the window is laid out first so that width and height are
		// real.
		int x = serial.getWidth() - serial.getPaddingRight() - 2;
		int y = serial.getHeight() / 2;
		assertTrue(serial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));

		CaptureActivity scan = next(a, CaptureActivity.class);
		// The scan screen's content holds a group whose first child is a text field; its second
		// child, clicked below, returns the typed text as the scan result.
		EditText typed = (EditText) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		typed.setText("SN-QR-77");
		((ViewGroup) typed.getParent()).getChildAt(1).performClick();
		result(scan, a);
		assertEquals("SN-QR-77", serial.getText().toString());
	}

	// ---- job 5 ----

	@Test
	public void lanSearchListsCamerasAndPrefillsAddScreen() {
		// The camera is put on the LAN before the search screen opens, so the first search already
		// finds it.
		PlayerClient.putCameraOnLan("lan cam", "SN-LAN-1", "127.0.0.31", 5810, "lanuser", true, 6, 0, "IPC");
		DeviceManagementFragment f = openDevices("devs_lan");
		f.getView().findViewById(R.id.iv_add_dev).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_online_dev).performClick();
		SearchOnlineDevActivity s = next(main, SearchOnlineDevActivity.class);
		ListView lv = (ListView) s.findViewById(R.id.devlist_online_search);
		AppTestSupport.waitFor(() -> indexOfIp(lv, "127.0.0.31") >= 0);

		PlayerClient.putCameraOnLan("lan cam 2", "SN-LAN-2", "127.0.0.32", 5811, "lanuser", true, 8, 0, "NVR");
		// The second camera appears only after the refresh icon is tapped, which shows that the
		// icon runs a new search.
		s.findViewById(R.id.iv_add_dev_online).performClick();
		AppTestSupport.waitFor(() -> indexOfIp(lv, "127.0.0.32") >= 0);

		int pos = indexOfIp(lv, "127.0.0.31");
		lv.performItemClick(row(lv, pos), pos, pos);
		AddDeviceActivity a = next(s, AddDeviceActivity.class);
		// A LAN device fills in the address form: type row 1 together with the found address,
		// port, user and channel count.
		assertEquals(a.getResources().getStringArray(R.array.devType)[1], text(a, R.id.et_devtype));
		assertEquals("127.0.0.31", text(a, R.id.et_server));
		assertEquals("5810", text(a, R.id.et_server_port));
		assertEquals("lanuser", text(a, R.id.et_uname));
		assertEquals("6", text(a, R.id.et_chanel));
		// A count that is not in the channel list is saved as shown.
		set(a, R.id.et_name, "lan cam");
		toastAfter(a.findViewById(R.id.iv_right)::performClick, R.string.add_succeed);
		assertEquals(6, stored("lan cam").iChNo);
	}

	private static int indexOfIp(ListView lv, String ip) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (ip.equals(((TextView) row(lv, i).findViewById(R.id.tv_ipaddress)).getText().toString())) {
				return i;
			}
		}
		// Returns -1 when no row shows the address, which keeps the waits above polling.
		return -1;
	}

	// ---- job 6 ----

	@Test
	public void viewShowsStoredDetailsAndEditSavesNameAndStream() {
		DeviceManagementFragment f = openDevices("devs_edit", "hall");
		AddDeviceActivity a = openRow(f, 0);
		assertEquals("hall", text(a, R.id.et_name));
		assertEquals("SN-hall", text(a, R.id.et_serial));
		assertEquals("admin", text(a, R.id.et_uname));
		assertEquals("4", text(a, R.id.et_chanel));
		assertFalse(a.findViewById(R.id.et_name).isEnabled());

		// The first tap on the right icon only turns on editing; the second one saves.
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(a.findViewById(R.id.et_name).isEnabled());
		set(a, R.id.et_name, "hall2");
		// Stream picker row 0 is stored as stream type 0.
		pick(a, R.id.et_real, 0);
		toastAfter(a.findViewById(R.id.iv_right)::performClick, R.string.modify_success);

		backToMain();
		AppTestSupport.waitFor(() -> names(f).equals(Arrays.asList("hall2")));
		assertEquals(0, stored("hall2").streamtype);
	}

	// ---- job 7 ----

	@Test
	public void longPressDeleteRemovesRowAndPlatformDevice() {
		DeviceManagementFragment f = openDevices("devs_del", "shed", "barn");
		// A long press on the first row opens the confirmation dialog; its positive button deletes
		// the device.
		assertTrue(row(list(f), 0).performLongClick());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		toastAfter(confirm.getButton(AlertDialog.BUTTON_POSITIVE)::performClick, R.string.delete_succeed);
		assertEquals(Arrays.asList("barn"), names(f));
		// The row leaves both the list on screen and the platform's top-level devices.
		assertEquals(Arrays.asList("barn"), platformNames());
	}

	// ---- job 8 ----

	@Test
	public void previewNowShowsDeviceChannelsInPreview() {
		DeviceManagementFragment f = openDevices("devs_prev", "court");
		// The current preview fragment is kept so the test can check afterwards that it was
		// replaced.
		Fragment old = main.getFrg(0);
		AddDeviceActivity a = openRow(f, 0);
		a.findViewById(R.id.to_preview).performClick();
		// Preview now finishes the detail screen with a result; passing it to the main screen
		// makes the main screen open a new preview.
		result(a, main);
		AppTestSupport.waitFor(() -> {
			for (Fragment x : main.getSupportFragmentManager().getFragments()) {
				if (x instanceof PreviewFragment && x.isVisible()) {
					return PreviewFragment.mDeviceList.size() == 4;
				}
			}
			return false;
		});
		for (int i = 0; i < 4; i++) {
			// Channel rows are named after their device with _CH and a number that starts at 1.
			assertEquals("court_CH" + (i + 1), PreviewFragment.mDeviceList.get(i).getDevicename());
		}
		// The new preview takes the old one's place and brings back the mobile-data warning.
		assertFalse(old.isAdded());
		assertTrue(Constants.isInPreviewOrPlaybackModule);
	}

	// ---- job 9 ----

	/** The chooser once its groups are loaded. */
	private static ExpandableListView tree(DevicesListActivity d, int groups) {
		ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.list_tree);
		// Groups load asynchronously, one per device, so callers wait for the count they expect
		// before tapping.
		AppTestSupport.waitFor(() -> lv.getExpandableListAdapter().getGroupCount() == groups);
		return lv;
	}

	private static View tapChild(ExpandableListView lv, int group, int child) {
		// The group must be expanded first, otherwise the child has no flat list position to
		// click.
		lv.expandGroup(group);
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// A fresh child view is built for the click, and it is returned so callers can inspect the
		// tapped row.
		View v = lv.getExpandableListAdapter().getChildView(group, child, false, null, lv);
		lv.performItemClick(v, flat, child);
		return v;
	}

	@Test
	public void chooserMultipleFromPreviewReturnsCheckedChannelsAndMarksShownOnes() {
		login("devs_multi", "north", "south");
		PreviewFragment preview = null;
		for (Fragment x : main.getSupportFragmentManager().getFragments()) {
			if (x instanceof PreviewFragment) {
				preview = (PreviewFragment) x;
			}
		}
		preview.getView().findViewById(R.id.iv_device).performClick();
		DevicesListActivity d = next(main, DevicesListActivity.class);
		ExpandableListView lv = tree(d, 2);
		tapChild(lv, 0, 1);
		tapChild(lv, 1, 0);
		d.findViewById(R.id.confirm).performClick();
		// Confirm returns result code 200 with the checked channels in group and child order under
		// selectedDevices.
		assertEquals(200, shadowOf(d).getResultCode());
		@SuppressWarnings("unchecked")
		List<Device> chosen = (List<Device>) AppTestSupport.parcel(shadowOf(d).getResultIntent()).getSerializableExtra("selectedDevices");
		assertEquals(Arrays.asList("north_CH2", "south_CH1"), deviceNames(chosen));
		assertNotNull(chosen.get(0).getPlaynode().node);
		result(d, main);
		AppTestSupport.waitFor(() -> PreviewFragment.mDeviceList.size() == 2);
		assertEquals("south_CH1", PreviewFragment.mDeviceList.get(1).getDevicename());

		preview.getView().findViewById(R.id.iv_device).performClick();
		DevicesListActivity again = next(main, DevicesListActivity.class);
		ExpandableListView lv2 = tree(again, 2);
		lv2.expandGroup(0);
		// Opening the chooser again marks the channel already shown in the preview as checked, and
		// confirming without changes returns the same two channels.
		assertTrue(((CheckBox) lv2.getExpandableListAdapter().getChildView(0, 1, false, null, lv2)
				.findViewById(R.id.cb_item_device)).isChecked());
		again.findViewById(R.id.confirm).performClick();
		@SuppressWarnings("unchecked")
		List<Device> kept = (List<Device>) shadowOf(again).getResultIntent().getSerializableExtra("selectedDevices");
		assertEquals(Arrays.asList("north_CH2", "south_CH1"), deviceNames(kept));
	}

	/** The playback search screen as PlaybackFragment starts it, with the given choice mode. */
	private SelectChannelActivity searchScreen(ChoiceMode mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectChannelActivity.class);
		intent.putExtra("choiceMode", mode);
		intent.putExtra("isFromPlayBack", true);
		// An empty map of selected devices is passed, so the chooser starts with nothing checked.
		intent.putExtra("selectDevs", new ConcurrentHashMap<Integer, Device>());
		intent.putExtra("isPicMode", false);
		return Robolectric.buildActivity(SelectChannelActivity.class, AppTestSupport.parcel(intent)).setup().get();
	}

	@Test
	public void chooserSingleFromPlaybackSearchReturnsTappedChannel() {
		login("devs_single", "dock");
		SelectChannelActivity search = searchScreen(ChoiceMode.SINGLE);
		search.findViewById(R.id.rl_channel).performClick();
		DevicesListActivity d = next(search, DevicesListActivity.class);
		ExpandableListView lv = tree(d, 1);
		// In single mode there is no confirm button and no row checkbox; tapping a row ends the
		// chooser at once with result code 201.
		assertEquals(View.GONE, d.findViewById(R.id.confirm).getVisibility());
		View row = tapChild(lv, 0, 2);
		assertEquals(View.GONE, row.findViewById(R.id.cb_item_device).getVisibility());
		assertEquals(201, shadowOf(d).getResultCode());
		result(d, search);
		// Child 2 of the only group is the third channel, and its name is shown on the search
		// screen.
		assertEquals("dock_CH3", text(search, R.id.tv_channel_name));
	}

	@Test
	public void chooserForPlaybackKeepsFourChannels() {
		login("devs_limit");
		addOnPlatform("depot", 8);
		SelectChannelActivity search = searchScreen(ChoiceMode.MULTIPLE);
		search.findViewById(R.id.rl_channel).performClick();
		DevicesListActivity d = next(search, DevicesListActivity.class);
		ExpandableListView lv = tree(d, 1);
		View group = lv.getExpandableListAdapter().getGroupView(0, false, null, lv);
		// Checking the whole 8-channel device from the playback search shows the 4-channel limit
		// toast, and only the first 4 channels stay checked.
		toastAfter(group.findViewById(R.id.cb_item_device)::performClick, d.getString(R.string.limit, 4));
		d.findViewById(R.id.confirm).performClick();
		@SuppressWarnings("unchecked")
		List<Device> chosen = (List<Device>) shadowOf(d).getResultIntent().getSerializableExtra("selectedDevices");
		assertEquals(Arrays.asList("depot_CH1", "depot_CH2", "depot_CH3", "depot_CH4"), deviceNames(chosen));
	}
}
