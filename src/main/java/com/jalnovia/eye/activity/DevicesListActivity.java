/*
 * onCreate reads the choice mode, the playback and alarm flags and the preselected map from the
 * intent, then starts loadDevices. When DeviceHelper reports success, groups and the selection are
 * rebuilt in place. Each channel child gets this activity as its OnDeviceSelectedListener, so
 * checking runs through onSelectedListener (capped, appended to selectedDevices) and unchecking
 * through onUnSelectedListener. Either a single tap or confirm ends in finishWith, which puts the
 * list under one extra and closes.
 */
package com.jalnovia.eye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.adapter.DevicesAdapter;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.entity.Child;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.Group;
import com.jalnovia.eye.exception.DeviceException;
import com.jalnovia.eye.listener.OnDeviceSelectedListener;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.DeviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Channel chooser: one group per device of the account, one child per channel. SINGLE returns the
 * tapped channel with result 201; otherwise the checked channels come back with result 200 on
 * confirm. Both under "selectedDevices", as channel Devices that keep their PlayNode.
 */
public class DevicesListActivity extends BaseActivity implements OnDeviceSelectedListener,
		ExpandableListView.OnChildClickListener, View.OnClickListener {

	/** Playback fills four windows; preview keeps at most 32 channels. */
	private static final int MAX_PLAYBACK = 4;
	private static final int MAX_PREVIEW = 32;

	private ChoiceMode mode;
	private boolean isFromPlayback;
	private boolean isFromAlarm;
	/**
	 * Keys are never read; only the values are matched against channels by device id. This stays
	 * null under alarm or when the extra is absent, so nothing is preselected.
	 */
	private Map<Integer, Device> selectDevs;
	private ExpandableListView mListView;
	private DevicesAdapter mAdapter;
	private List<Group> groups = new ArrayList<Group>();
	/** Checked channels, in the order they were checked. */
	private ArrayList<Device> selectedDevices = new ArrayList<Device>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_device);
		initAppTitle(getString(R.string.str_devlist), 1);

		Intent intent = getIntent();
		mode = (ChoiceMode) intent.getSerializableExtra("choiceMode");
		isFromPlayback = intent.getBooleanExtra("isFromPlayback", false);
		isFromAlarm = intent.getBooleanExtra("isFromAlarm", false);
		// Alarm searches start with nothing preselected.
		if (!isFromAlarm) {
			selectDevs = (Map<Integer, Device>) intent.getSerializableExtra("selectDevs");
		}

		mListView = (ExpandableListView) findViewById(R.id.list_tree);
		// The adapter is handed the same groups list that loadDevices clears and refills, so the
		// field must never be reassigned or the adapter would show a stale list.
		mAdapter = new DevicesAdapter(this, 0, mode);
		mAdapter.updateGroups(groups);
		mListView.setAdapter(mAdapter);
		mListView.setOnChildClickListener(this);

		Button btConfirm = (Button) findViewById(R.id.confirm);
		if (mode == ChoiceMode.SINGLE) {
			btConfirm.setVisibility(View.GONE);
		} else {
			btConfirm.setOnClickListener(this);
		}
		loadDevices();
	}

	private void loadDevices() {
		DeviceHelper.getInstance().getDeviceListAllInfo(this, false, new LoadListenerImpl(this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				List<Device> devices = (List<Device>) result;
				groups.clear();
				// Preselection adds channels again through onSelectedListener, so without this
				// clear a reload would keep old entries and count them against the cap.
				selectedDevices.clear();
				if (devices != null) {
					for (Device device : devices) {
						groups.add(buildGroup(device));
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private Group buildGroup(Device device) {
		Group group = new Group(device, device.getDevicename());
		ArrayList<Device> channels = null;
		try {
			channels = DeviceHelper.getInstance().getChanelList(device, null, null, null);
		} catch (DeviceException e) {
			e.printStackTrace();
		}
		for (Device ch : channels) {
			Child child = new Child(ch);
			child.addParent(group);
			child.setListener(this);
			group.addChildrenItem(child);
		}
		// Channels the caller already shows are checked, through the listener like a tap.
		for (int i = 0; i < group.getChildrenCount(); i++) {
			Child child = group.getChildItem(i);
			if (isPreselected(child.getDevice())) {
				// Because this goes through onSelectedListener, preselected channels count against
				// the cap: from playback, the fifth matching channel gets false back.
				child.setChecked(true, true);
			}
		}
		return group;
	}

	private boolean isPreselected(Device ch) {
		if (selectDevs == null) {
			return false;
		}
		for (Device d : selectDevs.values()) {
			// Matching is by device id only; TextUtils.equals also treats two null ids as equal.
			if (d != null && TextUtils.equals(d.getDeviceId(), ch.getDeviceId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onSelectedListener(Device device) {
		// Example: from playback max is 4; with four already selected, the next check toasts the
		// limit text with 4 and returns false, leaving the list unchanged.
		int max = isFromPlayback ? MAX_PLAYBACK : MAX_PREVIEW;
		if (selectedDevices.size() >= max) {
			toast(getString(R.string.limit, max));
			return false;
		}
		selectedDevices.add(device);
		return true;
	}

	@Override
	public void onUnSelectedListener(Device device) {
		for (int i = 0; i < selectedDevices.size(); i++) {
			// Reference comparison: only the very instance that was added is removed, and only its
			// first occurrence.
			if (selectedDevices.get(i) == device) {
				selectedDevices.remove(i);
				return;
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (mode == ChoiceMode.SINGLE) {
			ArrayList<Device> result = new ArrayList<Device>();
			// A single tap still returns a one-element ArrayList, so results 200 and 201 carry the
			// same extra type.
			result.add(mAdapter.getChild(groupPosition, childPosition).getDevice());
			finishWith(201, result);
		} else {
			// handleClick takes the child position first, then the group.
			mAdapter.handleClick(childPosition, groupPosition);
		}
		return true;
	}

	/** The confirm button of the multiple choice. */
	@Override
	public void onClick(View v) {
		// Channels come back in the order they were checked; the list may be empty if none were.
		finishWith(200, selectedDevices);
	}

	private void finishWith(int resultCode, ArrayList<Device> devices) {
		Intent data = new Intent();
		data.putExtra("selectedDevices", devices);
		setResult(resultCode, data);
		finish();
	}
}
