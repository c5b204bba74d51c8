/*
 * Lets the user set up a recording or alarm search: which devices to search, a start and end time,
 * and one record or alarm type, which are then handed back to the calling screen. The isFromAlarm
 * flag, read at creation, picks which checkbox group is wired up, the title and button text, and
 * which result code toPlayback returns. Device choice is delegated to DevicesListActivity through
 * startActivityForResult, and onActivityResult fills devicelist from its reply. The date and time
 * wheels write into the shared mCalendar, and onScrollCompleted formats it into the start or end
 * label and into Constants, where initTime reads it back the next time the screen opens.
 */
package com.jalnovia.eye.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Player.Core.PlayerSearchCore;
import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.picker.DatePicker;
import com.jalnovia.eye.widget.picker.NumberPicker;
import com.jalnovia.eye.widget.picker.TimePicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SelectChannelActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, NumberPicker.OnScrollListener {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Calendar mCalendar;
	private TextView tvStartTime, tvEndTime;
	private RelativeLayout rlPicker;
	private TextView tvWhich;
	/**
	 * Which label the open picker is editing; NONE means the picker is closed and scroll results
	 * are not written to either label.
	 */
	private TimeType timeType;
	private CheckBox cbAll, cbType1, cbType2, cbType3;
	private CheckBox cbAlarmAll, cbMotion, cbBlind, cbLoss, cbCross, cbArea;
	private Button btResult;
	private LinearLayout llTypes, llAlarmTypes;
	/**
	 * Search filter value sent back as "fileType"; it is set only when a type checkbox becomes
	 * checked, so unchecking keeps the last value.
	 */
	private int type;

	private RelativeLayout rlChannel, rlType;
	private TextView tvChannelName, tvTypeName;
	/**
	 * Devices received from the caller, keyed by Integer, and passed on unchanged to
	 * DevicesListActivity.
	 */
	HashMap<Integer, Device> selectDevs;
	private ChoiceMode mode;
	/**
	 * Must match the literal 291 tested in onActivityResult, or replies from the device list are
	 * ignored.
	 */
	private final int requestCode = 291;
	private String timeSelectedColor = "#FB6A0D";
	// 是否初始化的时候点击了报警信息按钮.
	private boolean isFromAlarm = false;
	private boolean isFromPlayBack = false;
	private List<Device> selectDevices = new ArrayList<Device>();
	private ImageView ivLeftIndicator, ivRightIndicator;
	/**
	 * When the caller sets isPicMode, the type row is hidden, so type stays at the value from the
	 * box checked by default.
	 */
	private boolean mIsPicMode;

	public enum TimeType {
		START, END, NONE
	};

	/**
	 * Set together by showPicker; the first two onScrollCompleted calls after that only clear
	 * these flags, one each, before any write-back happens.
	 */
	public boolean isMoveDate, isMoveTime;

	/**
	 * Devices returned by toPlayback; onActivityResult may replace this list object rather than
	 * fill it.
	 */
	private List<Device> devicelist = new ArrayList<Device>();
	/**
	 * Checkboxes acting as one radio group: six in alarm mode, four otherwise; setChecked walks it
	 * to uncheck all but one.
	 */
	private List<CheckBox> cbs = new ArrayList<CheckBox>();

	/**
	 * initView must run before initTime because it creates mCalendar and finds the time labels. It
	 * must also run before the alarm branch, which sets text on btResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		initView();
		initTime();

		// Only isFromAlarm and mode come back from a saved bundle; the intent is not read on this
		// path, so the channel label and pic mode are not set again.
		if (savedInstanceState != null) {
			LogUtils.i("savedInstanceState!=null");
			isFromAlarm = savedInstanceState.getBoolean("isFromAlarm", false);
			mode = (ChoiceMode) savedInstanceState.getSerializable("choiceMode");
		} else {
			Intent intent = getIntent();
			if (intent.getExtras() != null) {
				LogUtils.i("intent!=null");
				mode = (ChoiceMode) intent.getExtras().get("choiceMode");
				isFromAlarm = intent.getBooleanExtra("isFromAlarm", false);
				isFromPlayBack = intent.getBooleanExtra("isFromPlayBack", false);
				if (!isFromAlarm) {
					initChannelText(mode, intent);
				}

				mIsPicMode = intent.getBooleanExtra("isPicMode", false);
				if (mIsPicMode) {
					rlType.setVisibility(View.GONE);
				}
			} else {
				LogUtils.i("savedInstanceState==null&&intent==null");
			}
		}
		// Each group's default box is checked before cbs is filled, so setChecked finds nothing to
		// uncheck, but the listener still sets tvTypeName and type (0 in alarm mode).
		if (isFromAlarm) {
			initAppTitle(getString(R.string.search_alarminfo), 1);
			llAlarmTypes = (LinearLayout) findViewById(R.id.ll_alarm_types);
			cbAlarmAll = (CheckBox) findViewById(R.id.cb_all);
			cbAlarmAll.setOnCheckedChangeListener(this);
			cbAlarmAll.setChecked(true);
			cbMotion = (CheckBox) findViewById(R.id.cb_motion);
			cbBlind = (CheckBox) findViewById(R.id.cb_blind);
			cbLoss = (CheckBox) findViewById(R.id.cb_loss);
			cbCross = (CheckBox) findViewById(R.id.cb_cross);
			cbArea = (CheckBox) findViewById(R.id.cb_area);
			cbMotion.setOnCheckedChangeListener(this);
			cbBlind.setOnCheckedChangeListener(this);
			cbLoss.setOnCheckedChangeListener(this);
			cbCross.setOnCheckedChangeListener(this);
			cbArea.setOnCheckedChangeListener(this);
			cbs.add(cbAlarmAll);
			cbs.add(cbMotion);
			cbs.add(cbBlind);
			cbs.add(cbLoss);
			cbs.add(cbCross);
			cbs.add(cbArea);
			btResult.setText(getString(R.string.search_video));
		} else {
			initAppTitle(getString(R.string.search_video), 1);
			llTypes = (LinearLayout) findViewById(R.id.ll_types);
			cbAll = (CheckBox) findViewById(R.id.cb_video);
			cbAll.setOnCheckedChangeListener(this);
			cbAll.setChecked(true);
			cbType1 = (CheckBox) findViewById(R.id.cb_type1);
			cbType2 = (CheckBox) findViewById(R.id.cb_type2);
			cbType3 = (CheckBox) findViewById(R.id.cb_type3);
			cbType1.setOnCheckedChangeListener(this);
			cbType2.setOnCheckedChangeListener(this);
			cbType3.setOnCheckedChangeListener(this);
			cbs.add(cbType1);
			cbs.add(cbType2);
			cbs.add(cbType3);
			cbs.add(cbAll);
		}
		// The picker starts closed, so scroll callbacks do not edit either time until a label is
		// tapped.
		timeType = TimeType.NONE;
	}

	/**
	 * Copies the map's values into devicelist and shows the first device's name, adding "..." when
	 * there is more than one; with no devices the label is left as it is.
	 */
	@SuppressWarnings("unchecked")
	private void initChannelText(ChoiceMode mode, Intent intent) {
		selectDevs = (HashMap<Integer, Device>) intent.getSerializableExtra("selectDevs");
		Collection<Device> devs = selectDevs.values();
		android.util.Log.i("devs", devs.size() + "");
		for (Device dev : devs) {
			devicelist.add(dev);
		}
		if (devicelist.size() > 1) {
			android.util.Log.i("name1", devicelist.get(0).getDevicename());
			tvChannelName.setText(devicelist.get(0).getDevicename() + "...");
		} else if (devicelist.size() == 1) {
			android.util.Log.i("name2", devicelist.get(0).getDevicename());
			tvChannelName.setText(devicelist.get(0).getDevicename());
			LogUtils.i("device list size=" + devicelist.size());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState方法会在onCreate之后执行
		isFromAlarm = savedInstanceState.getBoolean("isFromAlarm", false);
		mode = (ChoiceMode) savedInstanceState.getSerializable("choiceMode");
	}

	/**
	 * Stores the two values that onCreate and onRestoreInstanceState read back, under the same
	 * keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isFromAlarm", isFromAlarm);
		outState.putSerializable("choiceMode", mode);
	}

	/**
	 * Remembers the mode so the result code chosen in toPlayback matches, then opens the device
	 * list with the current selection and flags.
	 */
	public void selectDevice(ChoiceMode mode) {
		this.mode = mode;
		Intent intent = new Intent(SelectChannelActivity.this, DevicesListActivity.class);
		intent.putExtra("choiceMode", mode);
		intent.putExtra("isFromPlayback", isFromPlayBack);
		intent.putExtra("isFromAlarm", isFromAlarm);
		intent.putExtra("selectDevs", selectDevs);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reuses the times last chosen, kept in Constants; if none are stored, end is now and start is
	 * three days earlier, e.g. now = the 10th 14:05 gives start the 7th 14:05. A lenient Calendar
	 * rolls a day below 1 back into the previous month.
	 */
	private void initTime() {
		if (!TextUtils.isEmpty(Constants.endTime)) {
			tvEndTime.setText(Constants.endTime);
		} else {
			tvEndTime.setText(Utils.date2Str(mCalendar.getTime()));
		}

		if (!TextUtils.isEmpty(Constants.startTime)) {
			tvStartTime.setText(Constants.startTime);
		} else {
			mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) - 3);
			tvStartTime.setText(Utils.date2Str(mCalendar.getTime()));
		}
	}

	private void initView() {
		btResult = (Button) findViewById(R.id.to_playback);
		btResult.setOnClickListener(this);
		mCalendar = Calendar.getInstance();

		datePicker = (DatePicker) findViewById(R.id.datePicker);

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		datePicker.setOnScrollListener(this);
		timePicker.setOnScrollListener(this);

		rlChannel = (RelativeLayout) findViewById(R.id.rl_channel);
		rlChannel.setOnClickListener(this);

		rlType = (RelativeLayout) findViewById(R.id.rl_channel_type);
		rlType.setOnClickListener(this);

		rlPicker = (RelativeLayout) findViewById(R.id.rl_picker);

		tvWhich = (TextView) findViewById(R.id.tvWhich);

		tvStartTime = (TextView) findViewById(R.id.rb_starttime);
		tvEndTime = (TextView) findViewById(R.id.rb_endtime);
		ivLeftIndicator = (ImageView) findViewById(R.id.iv_left_indicator);
		ivRightIndicator = (ImageView) findViewById(R.id.iv_right_indicator);

		// 打开PICKER.显示左右两个字符
		/**
		 * 点击可选择开始时间
		 */
		tvStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the label that is already being edited closes the picker instead of
				// reopening it.
				if (timeType != TimeType.START) {
					timeType = TimeType.START;
					tvWhich.setText(getString(R.string.str_start_time));
					tvStartTime.setTextColor(Color.parseColor("#FB6A0D"));
					tvEndTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
					ivLeftIndicator.setVisibility(View.VISIBLE);
					ivRightIndicator.setVisibility(View.GONE);
					showPicker(getText(tvStartTime));
				} else {
					leaveTimePicker();
				}
			}
		});
		/**
		 * 点击可选择结束时间
		 */
		tvEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timeType != TimeType.END) {
					timeType = TimeType.END;
					tvWhich.setText(getString(R.string.str_end_time));
					showPicker(getText(tvEndTime));
					tvEndTime.setTextColor(Color.parseColor("#FB6A0D"));
					tvStartTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
					ivRightIndicator.setVisibility(View.VISIBLE);
					ivLeftIndicator.setVisibility(View.GONE);
				} else {
					leaveTimePicker();
				}
			}
		});
		tvChannelName = (TextView) findViewById(R.id.tv_channel_name);
		tvTypeName = (TextView) findViewById(R.id.tv_type_name);
	}

	/**
	 * 若在对应的TimePicker中,再次触发则视为立即要离开
	 */
	private void leaveTimePicker() {
		// Resets the editing state and both label colours and indicators; the type lists are left
		// as they are.
		timeType = TimeType.NONE;
		rlPicker.setVisibility(View.GONE);
		tvStartTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
		tvEndTime.setTextColor(getResources().getColor(R.color.desalt_textcolor));
		ivLeftIndicator.setVisibility(View.GONE);
		ivRightIndicator.setVisibility(View.GONE);
	}

	/**
	 * 该方法需要传入一个时间
	 * 
	 * @param dataStr
	 *            时间字符串
	 */
	public void showPicker(String dataStr) {
		// Both skip flags are armed before the wheels are loaded, so onScrollCompleted does not
		// overwrite a label until the user has scrolled.
		isMoveDate = isMoveTime = true;
		rlPicker.setVisibility(View.VISIBLE);
		if (isFromAlarm) {
			llAlarmTypes.setVisibility(View.GONE);
		} else {
			llTypes.setVisibility(View.GONE);
		}

		// The label text is parsed back into a Date and loaded into both wheels, so the picker
		// opens on the time already shown.
		Date date = Utils.strToDate(dataStr);
		mCalendar.setTime(date);

		datePicker.setCalendar(mCalendar);
		timePicker.setCalendar(mCalendar);
	}

	/**
	 * Shows the type list for the current mode and closes the time picker, resetting timeType to
	 * NONE through leaveTimePicker.
	 */
	public void showTypes() {

		if (isFromAlarm) {
			llAlarmTypes.setVisibility(View.VISIBLE);
		} else {
			llTypes.setVisibility(View.VISIBLE);
		}
		rlPicker.setVisibility(View.GONE);
		leaveTimePicker();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_channel:
			// 选择通道
			selectDevice(mode);
			break;
		case R.id.rl_channel_type:
			// 录像类型.
			if (isFromAlarm) {
				// isShown also requires visible parents; a second tap hides the list without
				// touching the picker.
				if (llAlarmTypes.isShown()) {
					llAlarmTypes.setVisibility(View.GONE);
				} else {
					showTypes();
				}
			} else {
				if (llTypes.isShown()) {
					llTypes.setVisibility(View.GONE);
				} else {
					showTypes();
				}
			}
			break;
		case R.id.to_playback:
			toPlayback();
			break;
		default:
			break;
		}
	}

	/**
	 * With no device selected it only shows a toast and stays open.
	 */
	public void toPlayback() {

		// 完成返回设备名称，录像号，开始时间，结束时间
		if (devicelist.size() <= 0) {
			toast(R.string.select_chanel);
		} else {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("selectedDevices", (Serializable) devicelist);// 设备
			bundle.putInt("fileType", type);// 录像类型
			bundle.putString("startTime", getText(tvStartTime));
			bundle.putString("endTime", getText(tvEndTime));
			intent.putExtras(bundle);
			// Result codes: 202 for alarm search, 201 for single and 200 for multiple choice. If
			// mode is null and it is not an alarm search, 0 is sent.
			int resultCode = 0;
			if (isFromAlarm) {
				resultCode = 202;
			} else if (mode == ChoiceMode.SINGLE) {
				resultCode = 201;
			} else if (mode == ChoiceMode.MULTIPLE) {
				resultCode = 200;
			}
			setResult(resultCode, intent);
			finish();
		}
	}

	/**
	 * Each branch reacts only to a box becoming checked. It updates the type label and the filter
	 * value, and unchecking a box does nothing here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isFromAlarm) {
			switch (buttonView.getId()) {
			case R.id.cb_all:
				if (isChecked) {
					setChecked(cbAlarmAll);
					tvTypeName.setText(getText(cbAlarmAll));
					type = 0;
				}
				break;
			case R.id.cb_motion:
				if (isChecked) {
					setChecked(cbMotion);
					tvTypeName.setText(getText(cbMotion));
					type = 2;
				}
				break;
			case R.id.cb_blind:
				if (isChecked) {
					setChecked(cbBlind);
					tvTypeName.setText(getText(cbBlind));
					type = 3;
				}
				break;
			case R.id.cb_loss:
				if (isChecked) {
					setChecked(cbLoss);
					tvTypeName.setText(getText(cbLoss));
					type = 4;
				}
				break;
			case R.id.cb_cross:
				if (isChecked) {
					setChecked(cbCross);
					tvTypeName.setText(getText(cbCross));
					type = 10;
				}
				break;
			case R.id.cb_area:
				if (isChecked) {
					setChecked(cbArea);
					tvTypeName.setText(getText(cbArea));
					type = 11;
				}
				break;
			default:
				break;
			}
		} else {
			switch (buttonView.getId()) {
			case R.id.cb_video:
				if (isChecked) {
					setChecked(cbAll);
					tvTypeName.setText(getText(cbAll));
					type = PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_ALL;
				}
				break;
			case R.id.cb_type1:
				if (isChecked) {
					setChecked(cbType1);
					tvTypeName.setText(getText(cbType1));
					type = PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_GENERAL;
				}
				break;
			case R.id.cb_type2:
				if (isChecked) {
					setChecked(cbType2);
					tvTypeName.setText(getText(cbType2));
					type = PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_MALUAL;
				}
				break;
			case R.id.cb_type3:
				if (isChecked) {
					setChecked(cbType3);
					tvTypeName.setText(getText(cbType3));
					type = PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_ALARM;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each setChecked(false) calls back into onCheckedChanged with false, which the isChecked
	 * guards ignore, so this does not loop.
	 */
	private void setChecked(CheckBox cb) {

		for (CheckBox checkBox : cbs) {
			if (cb != checkBox) {
				checkBox.setChecked(false);
			}
		}
	}

	/**
	 * With the listeners attached, passing true checks the boxes in order and each one unchecks
	 * the rest, leaving only cbType3 checked with the alarm record type.
	 */
	public void setTypeAllCheck(boolean isChecked) {
		cbType1.setChecked(isChecked);
		cbType2.setChecked(isChecked);
		cbType3.setChecked(isChecked);
	}

	// 这两个方法是DATEPICKER和TIMEPICKER需要实现的
	// 当有滑动状态出现时触发，这就证明咱们的新的时间已经设置完毕了，可以改变被设置的时间了--然后关闭滑动就可以了
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		// Only the hours wheel is handled. State 0 sets the date to the date wheel's day plus one,
		// any other state to that day minus one, and pushes it to the date wheel; e.g. day 15 with
		// state 0 gives day 16.
		if (R.id.time_hours == view.getId()) {
			if (scrollState == 0) {
				mCalendar.set(Calendar.DATE, datePicker.getDay() + 1);
				datePicker.setCalendar(mCalendar);
			} else {
				mCalendar.set(Calendar.DATE, datePicker.getDay() - 1);
				datePicker.setCalendar(mCalendar);
			}

		}

	}

	@Override
	public void onScrollCompleted() {
		// 当datepicker的属性被改变时会触发（由时间触发）
		// 在初始化的时候确定wheel，在wheel滚轮时，明确标识typeTime是什么就好了

		if (isMoveDate) {
			// The first call after showPicker clears isMoveDate, the second clears isMoveTime, and
			// only later calls reach the write-back branch.
			isMoveDate = false;
		} else if (isMoveTime) {
			isMoveTime = false;
		} else {
			// The full chosen time is rebuilt from both wheels before formatting. The date
			// variable keeps this value even after mCalendar's minute is changed below.
			mCalendar.set(Calendar.YEAR, datePicker.getYear());
			mCalendar.set(Calendar.MONTH, datePicker.getMonth());
			mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
			mCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
			mCalendar.set(Calendar.MINUTE, timePicker.getMinute());
			Date date = mCalendar.getTime();
			if (timeType == TimeType.START) {
				// 当datepicker的属性被改变时会触发（由时间触发）
				// 在初始化的时候确定wheel，在wheel滚轮时，明确标识typeTime是什么就好了
				LogUtils.i("tvStartTime");
				String strStartTime = Utils.date2Str(mCalendar.getTime());
				tvStartTime.setText(strStartTime);
				// 设置一个全局变量给其它类用
				Constants.startTime = strStartTime;
				String strEndTime = getText(tvEndTime);
				// 如果开始时间不早于结束时间的话,将结束时间设为开始时间加一分钟
				Long endTime = getTime(strEndTime);
				Long startTime = date.getTime();
				// An end time not after the start becomes start plus one minute; the lenient
				// Calendar rolls 59+1 into the next hour, e.g. start 10:59 gives end 11:00.
				if (startTime >= endTime) {
					mCalendar.set(Calendar.MINUTE, timePicker.getMinute() + 1);
					strEndTime = Utils.date2Str(mCalendar.getTime());
					tvEndTime.setText(strEndTime);
					// 设置一个全局变量给其它类用
					Constants.endTime = strEndTime;
				} else {
					// 保证起始时间跟结束时间相差3天以内
					if (endTime - startTime > 1000 * 60 * 60 * 24 * 3) {
						// A gap above 259,200,000 ms (three days) pulls the end to the start's day
						// plus three at the same time, e.g. start the 1st 08:00 and end the 6th
						// give end the 4th 08:00.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DATE) + 3);
						strEndTime = Utils.date2Str(calendar.getTime());
						tvEndTime.setText(strEndTime);
						Constants.endTime = strEndTime;
					}
				}

			} else if (timeType == TimeType.END) {
				LogUtils.i("tvEndTime");
				// 当datepicker的属性被改变时会触发（由时间触发）
				// 在初始化的时候确定wheel，在wheel滚轮时，明确标识typeTime是什么就好了
				String strEndTime = Utils.date2Str(mCalendar.getTime());
				tvEndTime.setText(strEndTime);
				// 设置一个全局变量给其它类用
				Constants.endTime = strEndTime;
				// 然后比较开始时间 如果结束时间不晚于开始时间的话,将开始时间设为结束时间减一分钟
				String strStartTime = getText(tvStartTime);
				Long startTime = getTime(strStartTime);
				Long endTime = date.getTime();
				LogUtils.i("endTime date = " + date.toLocaleString());
				// An end time not after the start moves the start to the end minus one minute,
				// e.g. end 09:00 gives start 08:59.
				if (endTime <= startTime) {
					mCalendar.set(Calendar.MINUTE, timePicker.getMinute() - 1);
					strStartTime = Utils.date2Str(mCalendar.getTime());
					tvStartTime.setText(strStartTime);
					Constants.startTime = strStartTime;
				} else {
					// 保证起始时间跟结束时间相差3天以内
					if (endTime - startTime > 1000 * 60 * 60 * 24 * 3) {
						// This mirrors the start branch: with a gap above three days, the start
						// becomes the end's day minus three at the same time.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DATE) - 3);
						strStartTime = Utils.date2Str(calendar.getTime());
						tvStartTime.setText(strStartTime);
						Constants.startTime = strStartTime;
					}
				}
			}
		}
	}

	/**
	 * Converts a label's text to epoch milliseconds with the same format used to write the labels;
	 * the boxed Long is unboxed when compared.
	 */
	private Long getTime(String timeStr) {
		Date date = Utils.strToDate(timeStr);
		LogUtils.i("date = " + date.toLocaleString());
		return date.getTime();
	}

	/**
	 * Result 200 replaces devicelist with the returned list; 201 keeps only its first device.
	 * Other codes leave the selection unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 291) {
			if (resultCode == 200) {// 多选
				if (data != null) {
					devicelist.clear();
					devicelist = (List<Device>) data.getSerializableExtra("selectedDevices");
					if (devicelist.size() > 1) {
						tvChannelName.setText(devicelist.get(0).getDevicename() + "...");
					} else if (devicelist.size() > 0) {
						tvChannelName.setText(devicelist.get(0).getDevicename());
					}
					LogUtils.i("device list size=" + devicelist.size());
				}
			} else if (resultCode == 201) {// 单选
				devicelist.clear();
				Device device = ((List<Device>) data.getSerializableExtra("selectedDevices")).get(0);
				tvChannelName.setText(device.getDevicename());
				devicelist.add(device);
			}
		}
	}
}
