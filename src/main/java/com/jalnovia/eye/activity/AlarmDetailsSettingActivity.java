/*
 * Edits one device's alarm settings: which alarm types trigger, and whether this phone gets push
 * notifications. getAlarmSettings loads the device's TAlarmSetInfor through AlarmHelper. It then
 * ticks a checkbox for each type code in the comma-separated type table, and sets the push switch
 * when a notify slot targets this phone's IMSI. User taps update list, the codes to save, and
 * state, the requested push setting. Save sends the sorted, comma-joined codes, or cancels the
 * alarm when none remain, and sends the push change when the switch was touched. isFromUser keeps
 * programmatic setChecked calls from counting as edits.
 */
package com.jalnovia.eye.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.entity.AlarmSettingInfo;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.AlarmHelper;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlarmDetailsSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Only the presence of a key matters; the value stored is always true.
     */
    private HashMap<String, Boolean> loadedCodes = new HashMap<String, Boolean>();
    /**
     * Reused across saves; setAlarmSetting empties it before building each request.
     */
    private StringBuffer alarm = new StringBuffer();
    /**
     * Type codes that will be sent on save, kept in step with the checkboxes by onCheckedChanged.
     */
    private ArrayList<String> list = new ArrayList<>();

    private Device device;
    private String deviceId;
    private CheckBox cbPushSwitch;//Notification switch


    private CheckBox cbBlind;//Block the alarm type
    private CheckBox cbLoss;//Lost alarm type
    private CheckBox cbMotion;//Dynamic alarm type
    private CheckBox cbCross;//Border crossing alarm type
    private CheckBox cbArea;//Region intrusion alarm type
    private ScrollView svTyps;
    /**
     * Built in initView in the order motion, blind, loss, cross, area, matching strs index by
     * index.
     */
    private CheckBox[] cbArr;
    // alarm type codes, in the same order as cbArr
    private String[] strs = new String[]{"2", "3", "4", "10", "11"};
    /**
     * While false, the next checked-change event is swallowed and sets the flag back to true, so
     * programmatic setChecked calls are not counted as edits. It starts true, so a tap before the
     * settings load (or after a failed load) counts.
     */
    boolean isFromUser = true;

    /**
     * -1 means the push switch has not been changed by the user since the last load; 1 turns push
     * on and 0 turns it off when passed to switchPush.
     */
    private int state = -1;

    /**
     * Set by any counted checkbox change and not reset after a save, so later saves send again.
     */
    private boolean isSettingChanged = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alarm_details);
        Log.i("oncreate", "oncreate");
        getIntentData();
        initView();
        getAlarmSettings();
        setListener();
    }

    private void setListener() {
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until a counted change. The types are always sent first, and the
                // push change follows only if the switch was touched.
                if (isSettingChanged) {
                    if (state != -1) {
                        setAlarmSetting();
                        switchPush(state);
                    } else {
                        setAlarmSetting();
                    }
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private TAlarmSetInfor alarmInfo;

    private void getAlarmSettings() {
        AlarmHelper.getInstance().getAlarmSettingInfo(deviceId, new LoadListenerImpl(this) {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                if (result != null) {
                    AlarmSettingInfo info = ((AlarmSettingInfo) result);
                    alarmInfo = info.TAlarmSetInfor;
                    if (alarmInfo != null) {
                        // The loaded settings replace whatever was tapped before they came.
                        isFromUser = false;
                        state = -1;
                        list.clear();
                        adjustNotifyState();
                        // Example: a table of "2,4,12" gives loadedCodes and list {2, 4}, so the
                        // motion and loss boxes are ticked and code 12 is dropped.
                        String[] codes = alarmInfo.sAlarmTypeTable.split(",");
                        for (String code : codes) {
                            LogUtils.i("array=" + code);
                            // Code 12 has no checkbox here, so it is kept out of both loadedCodes and list
                            // and is not written back on save.
                            if (!code.equals("12")) {
                                loadedCodes.put(code, true);
                                list.add(code);
                            }
                        }
                        Boolean ischeck;
                        for (int i = 0; i < cbArr.length; i++) {
                            ischeck = loadedCodes.get(strs[i]);
                            // A code missing from the loaded table leaves its box unchecked.
                            if (ischeck == null) {
                                ischeck = false;
                            } else {
                                ischeck = true;
                            }
                            LogUtils.i("i=" + i + ";ischeck=" + ischeck);
                            // Set again before each box, because the previous box's event may
                            // already have reset it.
                            isFromUser = false;
                            cbArr[i].setChecked(ischeck);
                        }
                        // Restored after the loop so that later user taps are counted.
                        isFromUser = true;
                    } else {
                        LogUtils.e("alarmInfo==null");
                    }
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                toast(R.string.fail_defense);
            }
        }, getApplicationContext());
    }

    /**
     * Push counts as on when any of the six notify slots is the phone-push type and its parameter
     * equals this phone's IMSI. The slots are checked in order and the first match wins. The
     * switch is left alone when no settings were loaded.
     */
    protected void adjustNotifyState() {
        String imsi = Utils.GetIMSI(getApplicationContext());
        boolean isPushOn = false;
        if (alarmInfo != null) {
            if (alarmInfo.iNotifyType_1 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_1)) {
                isPushOn = true;
            } else if (alarmInfo.iNotifyType_2 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_2)) {
                isPushOn = true;
            } else if (alarmInfo.iNotifyType_3 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_3)) {
                isPushOn = true;
            } else if (alarmInfo.iNotifyType_4 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_4)) {
                isPushOn = true;
            } else if (alarmInfo.iNotifyType_5 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_5)) {
                isPushOn = true;
            } else if (alarmInfo.iNotifyType_6 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && imsi.equals(alarmInfo.sNotifyParam_6)) {
                isPushOn = true;
            }
            cbPushSwitch.setChecked(isPushOn);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // The device comes from the "device" extra and supplies both the id used for every
            // AlarmHelper call and the title.
            device = (Device) intent.getSerializableExtra("device");
            deviceId = device.getDeviceId();
            initAppTitle(device.getDevicename(), 8);
        } else {
            finish();
        }
    }

    private void initView() {
        svTyps = (ScrollView) findViewById(R.id.sv_types);
        cbBlind = (CheckBox) findViewById(R.id.blind_type);
        cbLoss = (CheckBox) findViewById(R.id.loss_type);
        cbMotion = (CheckBox) findViewById(R.id.motion_type);

        cbPushSwitch = (CheckBox) findViewById(R.id.cb_push);
        cbCross = (CheckBox) findViewById(R.id.cross_type);
        cbArea = (CheckBox) findViewById(R.id.area_type);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivSave = (ImageView) findViewById(R.id.iv_save);

        cbPushSwitch.setOnCheckedChangeListener(this);
        cbBlind.setOnCheckedChangeListener(this);
        cbLoss.setOnCheckedChangeListener(this);
        cbMotion.setOnCheckedChangeListener(this);
        cbCross.setOnCheckedChangeListener(this);
        cbArea.setOnCheckedChangeListener(this);

        cbArr = new CheckBox[]{cbMotion, cbBlind, cbLoss, cbCross, cbArea};
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Swallows exactly one event and re-arms the flag, so only the programmatic setChecked
        // that follows a reset is ignored.
        if (!isFromUser) {
            isFromUser = true;
            return;
        }
        if (buttonView == cbBlind) {
            isSettingChanged = true;
            if (isChecked) {
                // Each box maps to its code in strs; for example, ticking blind adds "3" and
                // unticking it removes the first "3" in list.
                list.add(strs[1]);
            } else {
                list.remove(strs[1]);
            }
        } else if (buttonView == cbLoss) {
            isSettingChanged = true;
            if (isChecked) {
                list.add(strs[2]);
            } else {
                list.remove(strs[2]);
            }
        } else if (buttonView == cbMotion) {
            isSettingChanged = true;
            if (isChecked) {
                list.add(strs[0]);
            } else {
                list.remove(strs[0]);
            }
        } else if (buttonView == cbCross) {
            isSettingChanged = true;
            if (isChecked) {
                list.add(strs[3]);
            } else {
                list.remove(strs[3]);
            }
        } else if (buttonView == cbArea) {
            isSettingChanged = true;
            if (isChecked) {
                list.add(strs[4]);
            } else {
                list.remove(strs[4]);
            }
        } else if (buttonView == cbPushSwitch) {
            isSettingChanged = true;
            // State follows the switch's final position, so toggling on and then off again leaves
            // 0, not -1, and save still sends "off".
            state = -1;
            if (isChecked) {
                state = 1;
            } else if (!isChecked) {
                state = 0;
            }
        }
    }

    /**
     * Sends this phone's IMSI together with the requested state; the listener adds no handling of
     * its own, so no toast follows.
     */
    public void switchPush(int state) {
        AlarmHelper.getInstance().setNotifyType(deviceId, Utils.GetIMSI(getApplicationContext()), state, new LoadListenerImpl() {
        }, getApplicationContext());
    }

    public void cancelAlarm() {
        AlarmHelper.getInstance().cancelAlarm(deviceId, new LoadListenerImpl() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                toast(R.string.operation_success);
                // These setChecked calls go through onCheckedChanged with isFromUser true. Each
                // one sets isSettingChanged and tries to remove its code from list, which does
                // nothing when the code is not there.
                for (int i = 0; i < cbArr.length; i++) {
                    cbArr[i].setChecked(false);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                toast(R.string.operation_fail);
            }
        }, getApplicationContext());
    }

    public void setAlarmSetting() {
        alarm.delete(0, alarm.length());
        // Sorting is by string, not by number: list {4, 10, 2} becomes "10", "2", "4" and is sent
        // as "10,2,4".
        Collections.sort(list);
        for (String str : list) {
            append(str);
        }
        // With no types selected, nothing is sent as an empty table; cancelAlarm is called
        // instead.
        if (alarm.length() != 0) {
            AlarmHelper.getInstance().SettingAlarm(deviceId, alarm.toString(), new LoadListenerImpl() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    toast(R.string.operation_success);
                }

                @Override
                public void onFail() {
                    super.onFail();
                    toast(R.string.operation_fail);
                }
            }, getApplicationContext());
        } else {
            cancelAlarm();
        }
    }

    private void append(String s) {
        // Puts a comma only between codes, so the string never starts or ends with one.
        if (alarm.length() > 0) {
            alarm.append(",").append(s);
        } else {
            alarm.append(s);
        }

    }
}
