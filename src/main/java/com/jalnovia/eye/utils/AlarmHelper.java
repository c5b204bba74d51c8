package com.jalnovia.eye.utils;

import android.content.Context;
import android.os.Handler;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.jalnovia.eye.entity.AlarmSettingInfo;
import com.jalnovia.eye.handler.LoadHandler;
import com.jalnovia.eye.listener.LoadListener;
import com.jalnovia.eye.task.ThreadPool;

/**
 * Reads and writes a device's alarm settings (alarm types and push targets) on the platform, off
 * the UI thread. Like DeviceHelper, each call reports through its handler: 0 started, 1 success,
 * -1 failure. A null device id fails.
 */
public class AlarmHelper {
    private static AlarmHelper instance;

    private AlarmHelper() {
    }

    public static AlarmHelper getInstance() {
        if (instance == null) {
            synchronized (AlarmHelper.class) {
                if (instance == null) {
                    instance = new AlarmHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The device's settings, as an AlarmSettingInfo on success.
     */
    public void getAlarmSettingInfo(final String devId, LoadListener listener, Context context) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                if (devId == null) {
                    HandlerUtils.sendMsg(handler, -1);
                    return;
                }
                AlarmSettingInfo info = new AlarmSettingInfo();
                info.TAlarmSetInfor = PlayerClient.getAlarmSetting(devId);
                HandlerUtils.sendMsg(handler, 1, info);
            }
        });
    }

    /**
     * Enables exactly the alarm types of the comma list, e.g. "2,3,4".
     */
    public void SettingAlarm(final String devId, final String types, LoadListener listener, Context context) {
        update(devId, listener, new Change() {
            @Override
            public void apply(TAlarmSetInfor info) {
                info.sAlarmTypeTable = types;
            }
        });
    }

    /**
     * Disables every alarm type.
     */
    public void cancelAlarm(final String devId, LoadListener listener, Context context) {
        update(devId, listener, new Change() {
            @Override
            public void apply(TAlarmSetInfor info) {
                info.sAlarmTypeTable = "";
            }
        });
    }

    /**
     * state 1 adds a phone-push target for this phone (imsi) in a free slot; 0 removes it.
     */
    public void setNotifyType(final String devId, final String imsi, final int state, LoadListener listener,
                              Context context) {
        update(devId, listener, new Change() {
            @Override
            public void apply(TAlarmSetInfor info) {
                int push = PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH;
                int[] types = {info.iNotifyType_1, info.iNotifyType_2, info.iNotifyType_3,
                        info.iNotifyType_4, info.iNotifyType_5, info.iNotifyType_6};
                String[] params = {info.sNotifyParam_1, info.sNotifyParam_2, info.sNotifyParam_3,
                        info.sNotifyParam_4, info.sNotifyParam_5, info.sNotifyParam_6};
                // Drop this phone's slots, then take the first free slot when switching on.
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == push && imsi.equals(params[i])) {
                        types[i] = 0;
                        params[i] = "";
                    }
                }
                for (int i = 0; i < types.length && state == 1; i++) {
                    if (types[i] == 0) {
                        types[i] = push;
                        params[i] = imsi;
                        break;
                    }
                }
                info.iNotifyType_1 = types[0];
                info.iNotifyType_2 = types[1];
                info.iNotifyType_3 = types[2];
                info.iNotifyType_4 = types[3];
                info.iNotifyType_5 = types[4];
                info.iNotifyType_6 = types[5];
                info.sNotifyParam_1 = params[0];
                info.sNotifyParam_2 = params[1];
                info.sNotifyParam_3 = params[2];
                info.sNotifyParam_4 = params[3];
                info.sNotifyParam_5 = params[4];
                info.sNotifyParam_6 = params[5];
            }
        });
    }

    private interface Change {
        void apply(TAlarmSetInfor info);
    }

    /** Reads the device's settings, applies the change and writes them back. */
    private void update(final String devId, LoadListener listener, final Change change) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                if (devId == null) {
                    HandlerUtils.sendMsg(handler, -1);
                    return;
                }
                // Save sends the types and the push switch at once; one change at a time keeps both.
                synchronized (AlarmHelper.this) {
                    TAlarmSetInfor info = PlayerClient.getAlarmSetting(devId);
                    change.apply(info);
                    PlayerClient.setAlarmSetting(devId, info);
                }
                HandlerUtils.sendMsg(handler, 1);
            }
        });
    }
}
