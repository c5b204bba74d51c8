/*
 * Runs device work for the UI on the shared thread pool. Most public methods build a LoadHandler
 * from the caller's listener and queue a Runnable. That Runnable reports through the handler: what
 * 0 when work starts, then usually 1 with a result or -1. Device lists come from DeviceManager,
 * whose static list this helper reads and, on delete, edits. Adding, changing, deleting and
 * querying go through SdkApi or a PlayerClient. After an add, getDevByName polls the refreshed
 * list so the new device can be returned. A picture download streams the file through
 * PlayerDownFileCore, decodes it and stores it with savePic under Constants.downloadDir.
 */
package com.jalnovia.eye.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerDownFileCore;
import com.Player.Source.TDateTime;
import com.Player.Source.TDownFrame;
import com.Player.Source.TFileListNode;
import com.Player.Source.TSearchDev;
import com.Player.Source.TVideoFile;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.app.SdkApi;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.OnlineDevice;
import com.jalnovia.eye.entity.Picture;
import com.jalnovia.eye.entity.PlayNode;
import com.jalnovia.eye.entity.User;
import com.jalnovia.eye.entity.Video;
import com.jalnovia.eye.exception.DeviceException;
import com.jalnovia.eye.fragment.PlaybackFragment;
import com.jalnovia.eye.handler.LoadHandler;
import com.jalnovia.eye.listener.LoadListener;
import com.jalnovia.eye.sqlite.DbService;
import com.jalnovia.eye.task.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备相关操作工具类
 */
public class DeviceHelper {
    /**
     * 单例
     */
    private static DeviceHelper instance;

    /**
     * 单例构造方法
     */
    private DeviceHelper() {
    }

    /**
     * 获取设备操作工具类实例
     *
     * @return
     */
    public static DeviceHelper getInstance() {
        if (instance == null) {
            synchronized (DeviceHelper.class) {
                // Checked again inside the lock so two threads racing on first use still create
                // only one helper.
                if (instance == null) {
                    instance = new DeviceHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 获取历史设备列表
     *
     * @param listener
     * @param context
     * @param isGetAll 是否需要详细信息
     */
    public void getDeviceList(LoadListener listener, final Context context,
                              final boolean isGetAll) {
        // Built before the task is queued and captured by it, so the worker thread posts its
        // progress through this handler.
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                // 0 marks the start; the listener then gets 1 with the list, or -1 when the list
                // is null or empty.
                HandlerUtils.sendMsg(handler, 0);
                // The login and reload inside DeviceManager run here on the worker rather than on
                // the caller's thread.
                List<Device> dlist = DeviceManager.getDevicelist(context, isGetAll);
                if (dlist != null && dlist.size() > 0) {
                    HandlerUtils.sendMsg(handler, 1, dlist);
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }
            }
        });
    }

    /**
     * 获取设备列表
     */
    public ArrayList<Device> getChanelList(final Device groupNode, User user,
                                           Device filterDevice, LoadListener listener)
            throws DeviceException {
        // Stays null when groupNode is null, so callers get null rather than an empty list.
        ArrayList<Device> list = null;
        List<Device> devices = DeviceManager.getDevices();
        if (groupNode != null) {
            list = groupNode.getChild();
            // A node with no children is treated as a single channel: the result is a new list
            // holding just the node itself.
            if (list == null) {
                list = new ArrayList<Device>();
                list.add(groupNode);
            } else {
                for (int i = 0; i < list.size(); i++) {
                    // Each child takes the group's preview stream before the list is returned.
                    list.get(i).previewStream = groupNode.previewStream;
                }
            }
            // A non-empty filter name replaces the result with every cached device whose name
            // contains it, case-sensitive. For example, filter "cam" keeps "cam1" and "backcam".
            // The group's own children are then not used.
            if (list != null && filterDevice != null
                    && !TextUtils.isEmpty(filterDevice.getDevicename())) {
                list = new ArrayList<Device>();
                for (Device d : devices) {
                    if (d.getDevicename().contains(filterDevice.getDevicename())) {
                        list.add(d);
                    }
                }
            }
        }
        return list;
    }

    public void getAllChanel() {
    }

    public Device deviceLogin(final Device device) throws DeviceException {
        return null;
    }

    /**
     * Results reach the caller only through the listener; the return value is always null.
     */
    public List<TVideoFile> searchRemoteVideo(final String deviceId, final Video video,
                                              final Context context, LoadListener listener, final int type) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                // type is passed to SdkApi.searchVideo unchanged, along with the video's time
                // range and record type.
                List<TVideoFile> result = SdkApi.searchVideo(deviceId, video.getStarttime(),
                        video.getEndtime(), video.getRecordType(), context, type);
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                // The list is cast to Serializable to fit in the Bundle under "result". The
                // message is 1 even when the list is empty.
                bundle.putSerializable("result", (Serializable) result);
                msg.setData(bundle);
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
        return null;
    }

    public void searchPic(final String deviceId, final Picture picture, final Context context,
                          LoadListener listener) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                List<TVideoFile> result = SdkApi.searchPicFile(deviceId, picture.getStarttime(),
                        picture.getEndtime(), context);
                // Unlike searchRemoteVideo, an empty result becomes -1 with no data; a non-empty
                // one goes under the "result" key with what 1.
                if (result.size() > 0) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", (Serializable) result);
                    msg.setData(bundle);
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    public void downloadPic(final String deviceId, final TVideoFile tVideoFile, int index,
                            final Context context, LoadListener listener, final int position) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                // The local copy is named from the remote file name plus ".jpeg" in
                // Constants.downloadDir. If it already exists, no download starts and 1 is sent
                // with the name at once.
                File file = new File(Constants.downloadDir + tVideoFile.FileName + ".jpeg");
                if (file.exists()) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", tVideoFile.FileName);
                    msg.setData(bundle);
                    msg.what = 1;
                    handler.sendMessage(msg);
                    return;
                }
                // A new download core per call, bound to the device id; it is stopped at the end
                // of both branches below.
                PlayerDownFileCore playerDownFileCore = new PlayerDownFileCore(deviceId);
                int ret = playerDownFileCore.StartDownFile(tVideoFile.FileName,
                        tVideoFile.nFileSize, 0, new TDateTime(), new TDateTime());
                // A non-zero start result is taken as started; zero logs the client's last error
                // and reports -1.
                if (ret != 0) {
                    // 延时，等待数据
                    TDownFrame frame = null;
                    // Polls until the downloaded size reaches the total; frame keeps the data from
                    // the last read, and that is what gets decoded.
                    while (playerDownFileCore.CurrentDownSize < playerDownFileCore.AllFileSize) {
                        frame = playerDownFileCore.GetDownFileData();
                        try {
                            // Sleeping 100 ms between reads gives the core time to receive more
                            // data; an interrupt is only printed and polling goes on.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                    Bitmap bMap = null;
                    byte[] bytes = frame.iData;
                    // On API 16 and below, a bounds-only pass first measures the picture.
                    // calculateInSampleSize then picks a sample size to fit 480x800, which limits
                    // decode memory. Newer versions decode at full size.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                        opts.inSampleSize = PlaybackFragment.calculateInSampleSize(
                                opts, 480, 800);
                        opts.inJustDecodeBounds = false;
                        // Second pass decodes the pixels with the sample size just computed.
                        bMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    } else {
                        bMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    // The reply carries the file name either way; what is 1 only when savePic
                    // reports success.
                    boolean saved = savePic(bMap, tVideoFile.FileName, Constants.downloadDir);
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", tVideoFile.FileName);
                    msg.setData(bundle);
                    msg.what = saved ? 1 : -1;
                    handler.sendMessage(msg);
                } else {
                    Log.i("StartDownFile", Utils.getClient().GetLastError());
                    Message msg = Message.obtain();
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
                // Stops the download after either outcome, including when the start call failed.
                playerDownFileCore.StopDownFile();
            }
        });
    }

    /**
     * Writes a quality 100 JPEG only when the file is absent, so an existing picture is never
     * overwritten. The path is joined without a separator and must end with one. False, with no
     * file left, when the picture could not be written.
     */
    private boolean savePic(Bitmap bMap, String name, String path) {
        File file = new File(path + name + ".jpeg");
        boolean saved = file.exists();
        if (!saved) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(path + name
                        + ".jpeg");
                saved = bMap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            if (!saved) {
                file.delete();
            }
        }
        return saved;
    }

    public void refreshData(final PlayerClient pc, final List<PlayNode> NodeList) {
        // No handler or result: SdkApi.refreshData just runs on the pool and the caller gets
        // nothing back.
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                SdkApi.refreshData(pc, NodeList);
            }
        });
    }

    public void addDevice(final Device bean, LoadListener listener, final Context context,
                          final int type) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                PlayerClient playerClient = Utils.getClient();
                int ret = 0;
                // type 0 adds by serial number; types 1 and 2 add by address, port and vendor. Any
                // other type leaves ret at 0 and reports -1.
                if (type == 0) {
                    ret = SdkApi.AddUmeyeCloud(playerClient, bean.isCamera,
                            bean.addNodeParent, bean.devicename, bean.serial,
                            bean.channels, bean.username, bean.pwd, bean.streamAll);
                } else if (type == 1 || type == 2) {
                    ret = SdkApi.AddUmeyeDirct(playerClient, bean.isCamera,
                            bean.addNodeParent, bean.devicename, bean.address,
                            bean.port, bean.vendor, bean.channels, bean.username,
                            bean.pwd, bean.streamAll);
                }
                // Only a positive return from the add call counts as success.
                if (ret > 0) {
                    // Blocks this worker until the new device can be found by name in the
                    // refreshed list, or for about ten seconds; the device is null if it was not.
                    Device device = getDevByName(context, bean.devicename);
                    LogUtils.i("device==null is " + (device == null));
                    // Success is sent even when device is null, so the listener must cope with a
                    // null payload.
                    HandlerUtils.sendMsg(handler, 1, device);
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }
            }
        });
    }

    /**
     * Reloads the full device list, then looks the name up in namedeviceMap; on a miss it waits
     * one second and tries again, 10 tries in all, and gives null when the name never shows up.
     */
    public Device getDevByName(Context context, String devName) {
        DeviceManager.getDevicelist(context, true);
        Device device = AndroidApplication.namedeviceMap.get(devName);
        // Starts at 1 because the lookup above is the first try, so there are at most 9 sleeps.
        // Example: a device that appears after 3 s is found on the fourth lookup.
        for (int tries = 1; device == null && tries < 10; tries++) {
            try {
                Thread.sleep(1000);
                LogUtils.i("fetch device fail , sleep and fetch later");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DeviceManager.getDevicelist(context, true);
            device = AndroidApplication.namedeviceMap.get(devName);
        }
        return device;
    }

    public void modifyDevice(final Device device, LoadListener listener, final int type,
                             final Context context) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                PlayerClient playerClient = Utils.getClient();
                int ret = 0;
                TFileListNode node = null;
                // node stays null when the device or its play node is missing; this is only
                // logged, and the modify call below still receives it.
                if (device != null && device.getPlaynode() != null) {
                    node = device.getPlaynode().node;
                }
                if (node == null) {
                    LogUtils.e("node==null");
                } else {
                    LogUtils.i("node is ok");
                }
                // type 1 changes a serial-number device; types 2 and 3 change an address-based
                // one. This numbering differs from addDevice, where 0 is the serial path. Other
                // types leave ret at 0 and report -1.
                if (type == 1) {
                    ret = playerClient.UMEye_ModifyP2pCloudDev(node, device.devicename, device.serial, device.username,
                            device.pwd, device.iChNo, device.streamAll);
                } else if (type == 2 || type == 3) {
                    ret = playerClient.UMEye_ModifyDirectDev(node, device.devicename, device.vendor, device.address,
                            device.port, device.username, device.pwd, device.iChNo, device.streamAll);
                }
                // Only 1 or -1 is sent here, with no payload; a positive return counts as success.
                if (ret > 0) {
                    HandlerUtils.sendMsg(handler, 1);
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }
            }
        });
    }

    public void deleteDevice(final Device device, final Context context,
                             LoadListener listener) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                PlayerClient playerClient = Utils.getClient();
                // With no play node there is nothing to delete through the SDK, so -1 is sent at
                // once.
                if (device != null && device.getPlaynode() != null) {

                    boolean result = SdkApi.DeleteNode(playerClient,
                            device.getPlaynode().node);

                    if (result) {
                        // 1 is sent before the local clean-up, so the listener hears of success
                        // before the database and cache are updated.
                        HandlerUtils.sendMsg(handler, 1);

                        try {
                            // getChanelList gives the device's children, or the device alone, and
                            // those rows are removed from the local database.
                            List<Device> devList = getChanelList(device, null, null,
                                    null);
                            DbService.getInstance(context).batchRemoveDevice(devList);
                            // Removes the first cached entry with the same name and returns at
                            // once, so the loop never iterates again over the list it has just
                            // changed.
                            for (Device dev : DeviceManager.dlist) {
                                if (dev.getDevicename().equals(device.getDevicename())) {
                                    DeviceManager.dlist.remove(dev);
                                    return;
                                }
                            }
                        } catch (DeviceException e) {
                            // A failure here is only printed; success has already been reported.
                            e.printStackTrace();
                        }

                    } else {
                        HandlerUtils.sendMsg(handler, -1);
                    }
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }

            }
        });
    }

    public void getDeviceListAllInfo(final Context context,
                                     final boolean isGetAll, LoadListener listener) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                SpUtil sp = SpUtil.getInstance(context);
                // The saved-load flag is only logged; it does not change what happens next.
                LogUtils.i("sp.hasLoadDevice()=" + sp.hasLoadDevice());
                List<Device> dlist = DeviceManager.getDevicelist(context, isGetAll);

                // Unlike getDeviceList, 1 is sent even for a null or empty list.
                HandlerUtils.sendMsg(handler, 1, dlist);
            }
        });
    }

    /**
     * Wait value handed to StartSearchDev; one field shared by every call on the singleton.
     */
    private int mWaitSecond = 10;

    public void searchOnlineDev(final Context context, LoadListener listener) {
        final Handler handler = new LoadHandler(listener);
        // The start message is sent on the calling thread, before the search is queued.
        HandlerUtils.sendMsg(handler, 0);
        AndroidApplication ua = AndroidApplication.getInstance();
        // Uses the application's PlayerClient rather than Utils.getClient().
        final PlayerClient pClient = ua.getPc();
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                List<OnlineDevice> onlineDevInfoList = new ArrayList<OnlineDevice>();
                // A positive return is used as the number of devices found. Each index below it is
                // read with SearchDevByIndex and copied into an OnlineDevice.
                int searchRet = pClient.StartSearchDev(mWaitSecond);
                if (searchRet > 0) {
                    for (int i = 0; i < searchRet; i++) {
                        TSearchDev tsearch = pClient.SearchDevByIndex(i);
                        OnlineDevice searchInfo = new OnlineDevice(tsearch.dwVendorId, tsearch.sDevName,
                                tsearch.sDevId, tsearch.sDevUserName, tsearch.bIfSetPwd,
                                tsearch.bIfEnableDhcp, tsearch.sAdapterName_1, tsearch.sAdapterMac_1,
                                tsearch.sIpaddr_1, tsearch.sNetmask_1, tsearch.sGateway_1,
                                tsearch.usChNum, tsearch.iDevPort, tsearch.sDevModel);
                        onlineDevInfoList.add(searchInfo);
                    }
                    // Sent only when at least one device was found; zero or a negative count gives
                    // -1.
                    HandlerUtils.sendMsg(handler, 1, onlineDevInfoList);
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }
            }
        });
    }


    //获取设备的详细信息
    public void getDeviceAllInfo(final Device device,
                                 final boolean isGetAll, LoadListener listener) {
        final Handler handler = new LoadHandler(listener);
        ThreadPool.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HandlerUtils.sendMsg(handler, 0);
                PlayerClient playerClient = Utils.getClient();
                LogUtils.i("device.getPlaynode()==null is" + (device.getPlaynode() == null));
                // Logs in again before querying; a failed login gives -1.
                if (UserHelper.getInstance().login(AndroidApplication.getInstance())) {
                    if (device != null && device.getPlaynode() != null) {
                        // Fills the given device in place from its node; on success its streamAll
                        // value is split into preview and playback streams.
                        boolean result = SdkApi.getNodeAllInfos(playerClient, device,
                                device.getPlaynode().node);
                        LogUtils.i("device.getPlaynode().node==null is" + (device.getPlaynode().node == null));
                        if (result) {
                            // Playback becomes streamAll mod 2 and preview becomes streamAll
                            // divided by 2. For example, 5 gives preview 2 and playback 1, and 2
                            // gives preview 1 and playback 0. A value outside 0 to 5 leaves both
                            // unchanged, yet 1 is still sent.
                            switch (device.streamAll) {
                                case 0:
                                    device.setPlaybackStream(0);
                                    device.setPreviewStream(0);
                                    break;
                                case 1:
                                    device.setPreviewStream(0);
                                    device.setPlaybackStream(1);
                                    break;
                                case 2:
                                    device.setPreviewStream(1);
                                    device.setPlaybackStream(0);
                                    break;
                                case 3:
                                    device.setPreviewStream(1);
                                    device.setPlaybackStream(1);
                                    break;
                                case 4:
                                    device.setPreviewStream(2);
                                    device.setPlaybackStream(0);
                                    break;
                                case 5:
                                    device.setPreviewStream(2);
                                    device.setPlaybackStream(1);
                                    break;
                            }
                            HandlerUtils.sendMsg(handler, 1);
                        } else {
                            HandlerUtils.sendMsg(handler, -1);
                        }
                    } else {
                        HandlerUtils.sendMsg(handler, -1);
                    }
                } else {
                    HandlerUtils.sendMsg(handler, -1);
                }
            }
        });
    }


}
