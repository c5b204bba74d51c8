/*
 * Lists alarm records and lets the user delete them. loadAlarms queries the platform on a pool
 * thread, once for the whole account or once per chosen device, sorts the merged list and hands it
 * to a LoadHandler that swaps it into alarms. The adapter reads alarms and selected on each bind,
 * so every change to them is followed by notifyDataSetChanged. setMode and every finished load
 * clear selected, so a selection never outlives its list; search and settings are round trips
 * routed by request code in onActivityResult.
 */
package com.jalnovia.eye.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.Source.Date_Time;
import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.AlarmDetailsSettingActivity;
import com.jalnovia.eye.activity.DevicesListActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.SelectChannelActivity;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.MessageInfo;
import com.jalnovia.eye.entity.Mode;
import com.jalnovia.eye.handler.LoadHandler;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.task.ThreadPool;
import com.jalnovia.eye.utils.HandlerUtils;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.utils.YMComparator;
import com.jalnovia.eye.widget.XRefreshView.XRefreshView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The account's alarm records, newest first. Pull down, or showing the page again, reloads all
 * records; the search shows only the records its result asks for. Edit mode selects records for
 * deletion. The settings button picks a device and opens its alarm settings.
 */
public class AlarmFragment extends BaseFrg implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request codes that let onActivityResult tell the search result from the device pick for
	 * alarm settings.
	 */
	private static final int REQUEST_SEARCH = 1;
	private static final int REQUEST_SETTING = 2;

	private View mView;
	private XRefreshView mXRefreshView;
	private ListView lvAlarm;
	private View rlEdit;
	private View ivSearch, ivAlarmSetting, ivAllSelect, ivDelete;
	private AlarmAdapter adapter;
	private List<MessageInfo> alarms = new ArrayList<MessageInfo>();
	/**
	 * Records ticked in edit mode; membership goes by MessageInfo's equals and hashCode, and the
	 * set is emptied on each mode switch and each load.
	 */
	private Set<MessageInfo> selected = new HashSet<MessageInfo>();
	private Mode mode = Mode.Normal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_alarm, null);
		initView();
		setMode(Mode.Normal);
		// The first load runs as a refresh.
		mXRefreshView.setAutoRefresh(true);
		return mView;
	}

	private void initView() {
		rlEdit = mView.findViewById(R.id.rl_edit);
		ivSearch = mView.findViewById(R.id.iv_search);
		ivAlarmSetting = mView.findViewById(R.id.iv_alarm_setting);
		ivAllSelect = mView.findViewById(R.id.iv_all_select);
		ivDelete = mView.findViewById(R.id.iv_delete);
		ivSearch.setOnClickListener(this);
		ivAlarmSetting.setOnClickListener(this);
		ivAllSelect.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		lvAlarm = (ListView) mView.findViewById(R.id.lv_alarm);
		adapter = new AlarmAdapter();
		lvAlarm.setAdapter(adapter);
		lvAlarm.setOnItemClickListener(this);
		mXRefreshView = (XRefreshView) mView.findViewById(R.id.out_refreshview);
		mXRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-down always reloads the whole account, dropping any search filter
				// currently shown.
				loadAlarms(null, 0, null, null);
			}
		});
	}

	private void setMode(Mode mode) {
		this.mode = mode;
		selected.clear();
		if (mode == Mode.Edit) {
			initAppTitle(mView, getString(R.string.alarmmanager_menu), 7);
			ivFileEditCancel.setOnClickListener(this);
			rlEdit.setVisibility(View.VISIBLE);
		} else {
			initAppTitle(mView, getString(R.string.alarmmanager_menu), 6);
			ivMenu.setOnClickListener(this);
			ivFileEdit.setOnClickListener(this);
			rlEdit.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again reloads all records, so a search result does not survive
		// hiding and showing.
		if (!hidden) {
			mXRefreshView.startRefresh();
		}
	}

	/**
	 * With devices null, all records of the account; else the records of those devices with the type
	 * (0 all) between the two times (Utils.date2Str text).
	 */
	private void loadAlarms(final List<Device> devices, final int type, final String startTime,
			final String endTime) {
		final Handler handler = new LoadHandler(new LoadListenerImpl() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				mXRefreshView.stopRefresh();
				// Replaces the list rather than merging, which is why the selection, made on the
				// old objects, is cleared next.
				alarms = (List<MessageInfo>) result;
				selected.clear();
				adapter.notifyDataSetChanged();
				// The worker always reports success, so an empty list here means no records or a
				// failed query alike.
				if (alarms.isEmpty()) {
					toast(getString(R.string.nodataerro));
				}
			}
		});
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final List<MessageInfo> result = new ArrayList<MessageInfo>();
				// getAlarmList answers on this thread; an empty or failed query adds nothing.
				LoadListenerImpl collect = new LoadListenerImpl() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(Object list) {
						result.addAll((List<MessageInfo>) list);
					}
				};
				// null is the refresh case; a search passes its chosen devices, type and times.
				if (devices == null) {
					SdkApi.getAlarmList(null, 0, null, null, Utils.getClient(), collect);
				} else {
					// The start takes second 0 and the end second 59, so the end minute counts
					// whole: an end at 10:30 becomes 10:30:59.
					Date_Time start = toDateTime(startTime, 0);
					Date_Time end = toDateTime(endTime, 59);
					// One query per device, all feeding the same list, so the list is sorted once
					// after every query has returned.
					for (Device device : devices) {
						SdkApi.getAlarmList(device.getDeviceId(), type, start, end, Utils.getClient(), collect);
					}
				}
				Collections.sort(result, new YMComparator());
				// Handler code 1 is sent unconditionally, even when every query failed.
				HandlerUtils.sendMsg(handler, 1, result);
			}
		});
	}

	/** The platform's date-time of a date2Str text, month 1-based, at the given second. */
	private Date_Time toDateTime(String str, int second) {
		// Seconds in the text are dropped and replaced by second; the other fields come from a
		// Calendar in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Utils.strToDate(str));
		Date_Time time = new Date_Time();
		time.year = (short) calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so March, 2, is stored as 3.
		time.month = (short) (calendar.get(Calendar.MONTH) + 1);
		time.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		time.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		time.minute = (byte) calendar.get(Calendar.MINUTE);
		time.second = (byte) second;
		return time;
	}

	private void deleteSelected() {
		// Copied on the UI thread before the worker starts, so the worker never iterates the set
		// while clicks or a mode switch change it.
		final List<MessageInfo> toDelete = new ArrayList<MessageInfo>(selected);
		final Handler handler = new LoadHandler(new LoadListenerImpl() {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				toast(getString(R.string.delete_succeed));
				afterDelete();
			}

			@Override
			public void onFail() {
				super.onFail();
				toast(getString(R.string.delete_failed));
				afterDelete();
			}
		});
		ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				// Goes on after a failed delete, so every selected record is tried and ok only
				// says whether all succeeded.
				for (MessageInfo msg : toDelete) {
					if (!SdkApi.deleteAlarm(Utils.getClient(), msg.getAlarmId())) {
						ok = false;
					}
				}
				HandlerUtils.sendMsg(handler, ok ? 1 : -1);
			}
		});
	}

	/**
	 * Runs on both outcomes, since a partial failure still removes some records: leaving edit mode
	 * clears the selection and the refresh shows what remains.
	 */
	private void afterDelete() {
		setMode(Mode.Normal);
		mXRefreshView.startRefresh();
	}

	@Override
	public void onClick(View v) {
		if (v == ivMenu) {
			((MainActivity) getActivity()).toggle();
		} else if (v == ivFileEdit) {
			setMode(Mode.Edit);
		} else if (v == ivFileEditCancel) {
			setMode(Mode.Normal);
		} else if (v == ivSearch) {
			Intent intent = new Intent(getActivity(), SelectChannelActivity.class);
			intent.putExtra("isFromAlarm", true);
			intent.putExtra("choiceMode", ChoiceMode.SINGLE);
			startActivityForResult(intent, REQUEST_SEARCH);
		} else if (v == ivAlarmSetting) {
			Intent intent = new Intent(getActivity(), DevicesListActivity.class);
			intent.putExtra("choiceMode", ChoiceMode.SINGLE);
			intent.putExtra("isFromAlarm", true);
			startActivityForResult(intent, REQUEST_SETTING);
		} else if (v == ivAllSelect) {
			// Selects all, or clears the selection when all are selected.
			if (selected.size() == alarms.size()) {
				selected.clear();
			} else {
				selected.addAll(alarms);
			}
			adapter.notifyDataSetChanged();
		} else if (v == ivDelete) {
			if (selected.isEmpty()) {
				return;
			}
			// Deletion runs only after the positive button; the negative button has no listener
			// and just closes the dialog.
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.resure_delete))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSelected();
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.create().show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps only toggle selection in edit mode; in normal mode they do nothing.
		if (mode == Mode.Edit) {
			MessageInfo msg = alarms.get(position);
			// remove returns false when the record was not ticked, so one call both unticks and
			// tells whether to tick.
			if (!selected.remove(msg)) {
				selected.add(msg);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result codes 202 and 201 are acted on; a cancelled pick or any other code
		// leaves the screen as it is.
		if (requestCode == REQUEST_SEARCH && resultCode == 202 && data != null) {
			setMode(Mode.Normal);
			loadAlarms((List<Device>) data.getSerializableExtra("selectedDevices"), data.getIntExtra("fileType", 0),
					data.getStringExtra("startTime"), data.getStringExtra("endTime"));
		} else if (requestCode == REQUEST_SETTING && resultCode == 201 && data != null) {
			// The device list runs in single choice, so only its first entry is used; an empty
			// list would throw here.
			Device device = ((List<Device>) data.getSerializableExtra("selectedDevices")).get(0);
			Intent intent = new Intent(getActivity(), AlarmDetailsSettingActivity.class);
			intent.putExtra("device", device);
			startActivity(intent);
		}
	}

	/** The label of an alarm type; types without a label show the record's own text. */
	private String typeName(MessageInfo msg) {
		// Only types 3, 4, 10 and 11 get a label; any other, say 5, shows the record's own message
		// text.
		switch (msg.getType()) {
		case 3:
			return getString(R.string.ALARM_TYPE_VIDEO_BLIND);
		case 4:
			return getString(R.string.ALARM_TYPE_VIDEO_LOSS);
		case 10:
			return getString(R.string.ALARM_TYPE_VIDEO_CROSS);
		case 11:
			return getString(R.string.ALARM_TYPE_VIDEO_AREA);
		default:
			return msg.getMessage();
		}
	}

	private class AlarmAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the alarms field on every call, so replacing the list and calling
			// notifyDataSetChanged is enough to show new records.
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_alarmlist, parent, false);
			}
			MessageInfo msg = alarms.get(position);
			((TextView) convertView.findViewById(R.id.tv_devname)).setText(msg.getName());
			((TextView) convertView.findViewById(R.id.tv_alarmtype)).setText(typeName(msg));
			((TextView) convertView.findViewById(R.id.tv_time)).setText(msg.getTime());
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_item_alarm);
			// Visibility and check state are set on every bind because a reused row keeps the
			// state of the record it showed before.
			cb.setVisibility(mode == Mode.Edit ? View.VISIBLE : View.GONE);
			cb.setChecked(selected.contains(msg));
			return convertView;
		}
	}
}
