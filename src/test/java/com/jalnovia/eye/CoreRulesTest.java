/*
 * Checks the app's core rules through real callers and a shared test client rather than through
 * unit mocks. loginFresh registers an account, turns off local login and logs in through
 * UserHelper, so later calls run on the application's PlayerClient. Device trees come from
 * SdkApi.GetDevList and DeviceManager. LoadHandler results arrive through DeviceHelper callbacks
 * and are collected by Probe while AppTestSupport.waitFor runs the main looper. The last few tests
 * build entities directly: Child selection under a Group with a listener that accepts at most one
 * device, channel counts, PlayWindow window-count events and the Player slot swap.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerClient;
import com.Player.Source.TFileListNode;
import com.Player.Core.PlayerCore;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.entity.Child;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.Group;
import com.jalnovia.eye.entity.Player;
import com.jalnovia.eye.entity.PlayNode;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.entity.Video;
import com.jalnovia.eye.listener.OnDeviceSelectedListener;
import com.jalnovia.eye.listener.WindowNumListener;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.utils.DeviceManager;
import com.jalnovia.eye.utils.SpUtil;
import com.jalnovia.eye.utils.UserHelper;
import com.jalnovia.eye.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the shared base classes and of the first commit's entities, through their callers. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers and logs a fresh cloud account in on the shared client, the way the app does. */
	private PlayerClient loginFresh(String name) {
		// Each test uses its own account name, so devices added by one test never show up in
		// another test's lists.
		AppTestSupport.register(name, "secret1", name + "@example.com");
		// Local login is switched off first so that UserHelper.login takes the cloud path that the
		// registered account needs.
		SpUtil.getInstance(ctx()).setLocalLogin(false);
		User u = new User();
		u.setUsername(name);
		u.setPwd("secret1");
		u.setImsi(Utils.GetIMSI(ctx()));
		u.setConfigPath(Utils.getConfigPath(ctx()));
		assertTrue(UserHelper.getInstance().login(u, ctx()));
		// The devices added by the tests go onto this shared client, the same one that SdkApi,
		// DeviceManager and DeviceHelper read.
		return AndroidApplication.getInstance().getPc();
	}

	/**
	 * Linear search by display name; returns null when no device matches, so a later call on the
	 * result fails the test.
	 */
	private static Device byName(List<Device> list, String name) {
		for (Device d : list) {
			if (name.equals(d.getDevicename())) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void devListFlattensTheTreeAndDeviceListLeavesOutDvrChannels() {
		PlayerClient pc = loginFresh("core_tree");
		// The DVR is added with 3 channels, which is why the flat list holds three Dvr_CH rows
		// below it.
		assertTrue(pc.UMEye_AddDirectDev(null, "Dvr", 1009, "127.0.0.1", 5813, "admin", "", 3, 2) > 0);
		assertTrue(pc.UMEye_AddP2pCloudCamera(null, "Cam", "SN1", "admin", "", 1, 2) > 0);
		TFileListNode folder = new TFileListNode();
		folder.dwNodeId = PlayerClient.addFolder(null, "Grp");
		assertTrue(pc.UMEye_AddP2pCloudCamera(folder, "InCam", "SN3", "admin", "", 1, 2) > 0);

		// The flat list holds 7 entries: Dvr plus its 3 channel rows (4), Cam (5), the Grp folder
		// (6) and InCam inside it (7).
		ArrayList<Device> all = SdkApi.GetDevList(pc, 0, null, false);
		assertEquals(7, all.size());
		assertTrue(byName(all, "Grp").isDirectory());
		Device dvr = byName(all, "Dvr");
		assertTrue(dvr.isDvr());
		assertEquals(3, dvr.getChild().size());
		Device ch = byName(all, "Dvr_CH2");
		assertTrue(ch.isCamera());
		assertEquals(dvr.getDeviceId(), ch.getParentDevId());
		// The same Device object is also registered in AndroidApplication.deviceMap under its id,
		// so lookups by id return the list's instance.
		assertSame(ch, AndroidApplication.deviceMap.get(ch.getDeviceId()));

		// The shown list keeps only 3 of the 7 entries: Dvr, Cam and InCam. The folder and the
		// DVR's channel rows are left out, while a camera inside a folder still appears.
		List<Device> shown = DeviceManager.getDevicelist(ctx(), false);
		assertEquals(3, shown.size());
		assertNotNull(byName(shown, "InCam"));
		assertNotNull(byName(shown, "Dvr"));
		assertNotNull(byName(shown, "Cam"));
	}

	@Test
	public void deviceWithItsPlayNodeSurvivesAnIntentExtra() {
		PlayerClient pc = loginFresh("core_parcel");
		pc.UMEye_AddP2pCloudDev(null, "Box", "SN2", "admin", "", 2, 2);
		Device dvr = byName(SdkApi.GetDevList(pc, 0, null, false), "Box");

		Intent intent = new Intent().putExtra("device", dvr);
		// The round trip serialises the Device through a Parcel, so Device and the PlayNode it
		// carries must survive Java serialisation with online state, channel count and node id
		// intact.
		Device back = (Device) AppTestSupport.parcel(intent).getSerializableExtra("device");

		assertEquals("Box", back.getDevicename());
		assertEquals(dvr.getDeviceId(), back.getDeviceId());
		assertTrue(back.isDvr());
		assertTrue(back.getPlaynode().isOnline());
		assertEquals(2, back.getChannels());
		assertEquals(dvr.getPlaynode().node.dwNodeId, back.getPlaynode().node.dwNodeId);
	}

	/** Records what a LoadHandler hands to its listener. */
	private static class Probe extends LoadListenerImpl {
		/**
		 * Counts onStart calls, so the test can check that each load announces its start exactly
		 * once.
		 */
		int starts;
		Object success;
		boolean failed;

		@Override
		public void onStart() {
			starts++;
		}

		@Override
		public void onSuccess(Object result) {
			// Keeps the last payload; a non-null value is what the waits below poll for.
			success = result;
		}

		@Override
		public void onFail() {
			failed = true;
		}
	}

	@Test
	public void loadHandlerDeliversStartSuccessWithPayloadAndFail() {
		PlayerClient pc = loginFresh("core_handler");
		pc.UMEye_AddP2pCloudCamera(null, "HCam", "SN3", "admin", "", 1, 2);
		final Probe ok = new Probe();
		// The device list loads asynchronously, and waitFor keeps the main looper running until
		// the handler delivers its success.
		DeviceHelper.getInstance().getDeviceList(ok, ctx(), false);
		AppTestSupport.waitFor(() -> ok.success != null);
		assertEquals(1, ok.starts);
		assertEquals("HCam", ((Device) ((List<?>) ok.success).get(0)).getDevicename());

		// A result sent in the Bundle under "result" arrives as the payload too.
		final Probe bundle = new Probe();
		Video video = new Video();
		video.setStarttime(new Date(0));
		video.setEndtime(new Date());
		// An unknown device id still leads to a success whose payload is a List, taken from the
		// Bundle's "result" entry.
		DeviceHelper.getInstance().searchRemoteVideo("dev-none", video, ctx(), bundle, 0);
		AppTestSupport.waitFor(() -> bundle.success != null);
		assertTrue(bundle.success instanceof List);

		// A second, empty account replaces the first on the shared client, so the same device-list
		// call now ends in onFail with no payload.
		loginFresh("core_handler_empty");
		final Probe fail = new Probe();
		DeviceHelper.getInstance().getDeviceList(fail, ctx(), false);
		AppTestSupport.waitFor(() -> fail.failed);
		assertNull(fail.success);
	}

	@Test
	public void timeLabelsRoundTrip() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 9, 23, 59, 0);
		// Calendar.getInstance keeps the current milliseconds and set leaves them as they are, so
		// they are cleared for the round-tripped Date to compare equal.
		c.set(Calendar.MILLISECOND, 0);
		String label = Utils.date2Str(c.getTime());
		assertEquals(c.getTime(), Utils.strToDate(label));
		// A null label gives null rather than an exception.
		assertNull(Utils.strToDate(null));
	}

	@Test
	public void childSelectionMovesGroupCountsAndARefusedSelectStaysUnchecked() {
		Group g = new Group(new Device(), "g");
		final List<Device> accepted = new ArrayList<Device>();
		OnDeviceSelectedListener l = new OnDeviceSelectedListener() {
			@Override
			public boolean onSelectedListener(Device device) {
				// Accepts a device only while the list is empty: the first select returns true and
				// adds it, and any later select returns false without adding.
				return accepted.size() < 1 && accepted.add(device);
			}

			@Override
			public void onUnSelectedListener(Device device) {
				accepted.remove(device);
			}
		};
		Device da = new Device();
		da.setDevicename("a");
		Device db = new Device();
		db.setDevicename("b");
		Child a = new Child(da);
		Child b = new Child(db);
		// Each child needs both the listener and its parent group; the group's selected count is
		// updated through that parent link when a child toggles.
		for (Child c : new Child[] { a, b }) {
			c.setListener(l);
			c.addParent(g);
			g.addChildrenItem(c);
		}
		a.toggle();
		assertTrue(a.getChecked());
		assertEquals(1, g.getSelectedChildCount());
		// The group stays unchecked because only 1 of its 2 children is selected.
		assertFalse(g.getChecked());

		b.toggle(); // refused: only one may be selected
		assertFalse(b.getChecked());
		assertEquals(1, g.getSelectedChildCount());

		a.toggle();
		assertFalse(a.getChecked());
		assertEquals(0, g.getSelectedChildCount());
		b.toggle();
		// Once a is deselected, b gets the single slot, so a's next select is refused and the
		// count stays at 1.
		a.toggle(); // now refused, b holds the slot
		assertEquals(1, g.getSelectedChildCount());
	}

	@Test
	public void deviceCountsItsChannelsFromItsChildren() {
		Device d = new Device();
		d.setPlaynode(new PlayNode());
		ArrayList<Device> children = new ArrayList<Device>();
		for (int i = 0; i < 4; i++) {
			children.add(new Device());
		}
		d.setChild(children);
		// With a PlayNode set, the channel count is the number of child devices, here 4.
		assertEquals(4, d.getChannels());
	}

	@Test
	public void playWindowTellsOldAndNewCount() {
		final int[] seen = new int[2];
		PlayWindow w = new PlayWindow();
		w.setListener(new WindowNumListener() {
			@Override
			public void onWndNumChanged(int oldNum, int newNum, int position, boolean isForce, boolean isPlay,
					int maxCount) {
				seen[0] = oldNum;
				seen[1] = newNum;
			}
		});
		w.setWindowNum(4, 0, false, false, 16);
		// Only the last event is kept in seen, so this second call must report the earlier count 4
		// as old and 9 as new.
		w.setWindowNum(9, 0, false, false, 16);
		assertEquals(4, seen[0]);
		assertEquals(9, seen[1]);
	}

	@Test
	public void playerSwapMovesCoreAndLayoutTogether() {
		Player player = new Player();
		PlayerCore c0 = new PlayerCore(ctx());
		RelativeLayout l0 = new RelativeLayout(ctx());
		RelativeLayout l1 = new RelativeLayout(ctx());
		player.getPlayer().put(0, c0);
		player.getRLArray().put(0, l0);
		player.getRLArray().put(1, l1);
		// Slot 1 had no core before the swap, so after it slot 0 holds none, while the two layouts
		// simply trade places.
		player.swap(0, 1);
		assertSame(c0, player.getPlayer().get(1));
		assertNull(player.getPlayer().get(0));
		assertSame(l0, player.getRLArray().get(1));
		assertSame(l1, player.getRLArray().get(0));
	}
}
