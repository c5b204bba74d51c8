/*
 * Static helpers that drive a PlayerClient session and the SDK search cores: logging in, walking
 * the device tree, adding, changing and deleting nodes, reading pushed change messages, searching
 * recordings, pictures and alarms, and account registration and password reset. Most calls check
 * pc.IsLogin() first, and several fall back to LoginEx(), so login() (or another InitParam call)
 * must have configured the client before they can succeed. Query results come from handle-based
 * iterators that are read until a null item, copied into app objects, then released. Failed
 * searches update the shared Constants.isHaveAccess flag, and device-tree walks fill the
 * AndroidApplication device maps.
 */
package com.jalnovia.eye.app;

import android.content.Context;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerDownFileCore;
import com.Player.Core.PlayerQueryFile;
import com.Player.Core.PlayerSearchCore;
import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmPushInfor;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TDownFrame;
import com.Player.Source.TFileListNode;
import com.Player.Source.TLoginParam;
import com.Player.Source.TVendor;
import com.Player.Source.TVideoFile;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.constants.NodeType;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.DeviceInfo;
import com.jalnovia.eye.entity.MessageInfo;
import com.jalnovia.eye.entity.PlayNode;
import com.jalnovia.eye.listener.LoadListener;

import java.util.ArrayList;
import java.util.List;

public class SdkApi {
    public static boolean login(PlayerClient pc, String server,
                                int port, String user, String password, String imsi,
                                String configPath, boolean isLocal) {
        // Builds the login parameter block, stores server, credentials and imsi with InitParam,
        // sets save mode, vendor flag and save directory, and only then calls LoginEx, so every
        // setting is in place for this login.
        TLoginParam tmpLoginParam = new TLoginParam();
        tmpLoginParam.iClientType = 3;
        tmpLoginParam.sDevModel = "Android";
        tmpLoginParam.sDevVersion = "v1.0.1";

        //提供给平台用户的参数
        tmpLoginParam.sClientCustomFlag = "tiandikuanshi";

        tmpLoginParam.sClientLanguage = "English";
        pc.InitParam(server, port, user, password, imsi, tmpLoginParam);
        //提供给生产厂家的参数
        String sDevVendorFlag = "def";
        // isLocal selects save mode 1, otherwise mode 0.
        if (isLocal) {

            pc.SetSaveMode(1);
        } else {
            pc.SetSaveMode(0);
        }
        pc.SetVendorClientFlag(sDevVendorFlag, "tiandikuanshi");
        pc.SetSaveDirName(configPath);
        int result = pc.LoginEx();

        // Any positive LoginEx result counts as success; zero and negative codes are failures.
        if (result > 0) {
            return true;
        }
        return false;
    }


    public static ArrayList<Device> GetDevList(
            PlayerClient playerclient, int dwQueryNodeId, String devId, boolean isGetAll) {
        // Walks the tree under dwQueryNodeId depth first and returns a flat list in which each
        // directory or DVR node is followed by all its descendants. Example: root dir A holding
        // camera C1 and DVR D with camera C2 gives [A, C1, D, C2], with A's children [C1, D, C2]
        // and D's children [C2]. Other node types are skipped.
        ArrayList<Device> nodeList = new ArrayList<Device>();
        int hDevList = playerclient.DevListQuery(dwQueryNodeId);
        // A zero handle means no list was produced, so the loop is skipped and an empty list is
        // returned.
        if (hDevList != 0) {
            playerclient.DevListMoveFirst(hDevList);
            TFileListNode tmpFileListNode;
            while (true) {
                tmpFileListNode = playerclient.DevListGetNextNode(hDevList);
                if (tmpFileListNode == null) {
                    break;
                }

                // At the top-level query (id 0) parent ids are forced to 0, so every root entry
                // shares parent 0.
                if (dwQueryNodeId == 0) {
                    tmpFileListNode.dwParentNodeId = 0;
                }
                //客户分组节点
                if ((tmpFileListNode.iNodeType == NodeType.DIRECTORY)
                        || (tmpFileListNode.iNodeType == NodeType.DVR)) {
                    PlayNode node = new PlayNode(tmpFileListNode);

                    Device device = new Device();
                    // Extra connection details cost one QueryDevNodeInfo call per directory or DVR
                    // node and are fetched only when isGetAll is set.
                    if (isGetAll) {
                        getNodeAllInfos(playerclient, device, tmpFileListNode);
                    }
                    device.setPlaynode(node);
                    nodeList.add(device);

                    // Both maps are keyed by id and by name, so a later node with the same id or
                    // name replaces the earlier entry.
                    AndroidApplication.deviceMap.put(device.getDeviceId(), device);
                    AndroidApplication.namedeviceMap.put(device.getDevicename(), device);
                    // Recursing with this node's id and device id lets cameras below it record it
                    // as their parent; recursion depth follows tree depth.
                    ArrayList<Device> children = GetDevList(playerclient, tmpFileListNode.dwNodeId, device.getDeviceId(), isGetAll);


                    if (children != null && children.size() > 0) {
                        nodeList.addAll(children);
                        // The same flat children list is both appended to the result and stored on
                        // the device, so each descendant appears once in nodeList but also under
                        // every ancestor.
                        device.setChild(children);
                    }
                } else if (tmpFileListNode.iNodeType == NodeType.CAMERA) {  //设备节点
                    PlayNode node = new PlayNode(tmpFileListNode);

                    Device device = new Device();
                    // Cameras take the caller's devId as parent; at the top level this is whatever
                    // devId the caller passed.
                    device.setParentDevId(devId);
                    device.setPlaynode(node);

                    AndroidApplication.deviceMap.put(device.getDeviceId(), device);
                    AndroidApplication.namedeviceMap.put(device.getDevicename(), device);
                    nodeList.add(device);
                }

            }

        }

        // The list handle is released once iteration ends.
        playerclient.DevListRelease(hDevList);
        return nodeList;
    }

    public static boolean getNodeAllInfos(PlayerClient playerClient, Device device, TFileListNode tmpFileListNode) {
        // Copies connection mode, address, credentials, stream type, serial, port, vendor and
        // channel number into the device; returns false and leaves the device untouched when no
        // info comes back.
        TDevNodeInfor info = playerClient.QueryDevNodeInfo(tmpFileListNode);
        if (info != null) {
            // linktype is set only for the direct and cloud modes; any other mode keeps its
            // previous value.
            if (info.iConnMode == PlayerClient.NPC_D_MPI_MON_DEV_NODE_CONNECT_DER) //直连
            {
                device.linktype = Device.DEVICE_IPLINK;
            } else if (info.iConnMode == PlayerClient.NPC_D_MPI_MON_DEV_NODE_CONNECT_CLOUD)//p2p 云
            {
                device.linktype = Device.DEVICE_P2PLINK;
            }
            device.address = info.pAddress;
            device.username = info.pDevUser;
            device.pwd = info.pDevPwd;
            device.streamAll = info.streamtype;
            device.serial = info.pDevId;
            device.port = info.devport;
            device.vendor = info.dwVendorId;
            device.iChNo = info.iChNo;
            return true;
        }
        return false;
    }

    public static List<DeviceInfo> GetDeviceList(PlayerClient pc) {
        List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        // Not logged in yields an empty list; otherwise vendors are read by index from 0 to
        // total-1 as name and id pairs.
        if (pc.IsLogin()) {
            int total = pc.GetQueryMnVendor();

            for (int i = 0; i < total; i++) {
                TVendor tVendor = pc.GetMnVendor(i);
                DeviceInfo deviceInfo = new DeviceInfo(tVendor.sVendorName, tVendor.dwVendorId);
                deviceList.add(deviceInfo);
            }
            return deviceList;
        }

        return deviceList;
    }

    public static int AddUmeyeDirct(PlayerClient pc, boolean isCamera, TFileListNode addNodeParent, String nodeName, String address, int port, int vendor, int channels, String username, String password, int stream) {
        int ret = -1;
        // Uses the current session or, failing that, a fresh LoginEx; if both fail the result
        // stays -1, otherwise it is the SDK add result for a node reached by address and port.
        if(pc.IsLogin() || pc.LoginEx()>0){
            if (isCamera) {
                ret = pc.UMEye_AddDirectCamera(addNodeParent, nodeName, vendor,
                        address, port,
                        username, password, channels, stream);
            } else {
                ret = pc.UMEye_AddDirectDev(addNodeParent, nodeName, vendor,
                        address, port,
                        username, password, channels, stream);
            }
        }
        return ret;
    }

    public static int AddUmeyeCloud(PlayerClient pc, boolean isCamera, TFileListNode addNodeParent, String nodeName, String serial, int channels, String username, String password, int stream) {
        int ret = -1;
        // Same login fallback as the direct add; the node is reached by serial through the cloud
        // link instead of address and port.
        if(pc.IsLogin() || pc.LoginEx()>0){
            if (isCamera) {
                ret = pc.UMEye_AddP2pCloudCamera(addNodeParent, nodeName, serial, username, password, channels, stream);
            } else {
                ret = pc.UMEye_AddP2pCloudDev(addNodeParent, nodeName, serial, username, password, channels, stream);
            }
        }
        return ret;
    }

    //refresh devicelist
    public static boolean refreshData(PlayerClient pc, List<PlayNode> NodeList) {
        // Reads one pushed message and applies it to NodeList. An update replaces the node with
        // the same dwNodeId, or appends a new PlayNode if none matches: with ids [3, 7], an update
        // for 7 replaces index 1, one for 9 gives [3, 7, 9]. Returns true only when the list
        // changed.
        if (pc != null && pc.IsLogin()) {
            int ret = pc.GetPushMsg();
            if (ret == PlayerClient.NPC_D_MPI_MON_PUSH_TYPE_DEVN_UPDATE_NODE) {
                TFileListNode tFileNode = pc.GetModifyNode();
                if (tFileNode != null) {
                    for (int i = 0; i < NodeList.size(); i++) {
                        if (tFileNode.dwNodeId == NodeList.get(i).node.dwNodeId) {
                            NodeList.get(i).setNode(tFileNode);
                            return true;
                        }
                    }
                    PlayNode node = new PlayNode();
                    node.setNode(tFileNode);
                    NodeList.add(node);
                    return true;
                }
            } else if (ret == PlayerClient.NPC_D_MPI_MON_PUSH_TYPE_DEVN_DEL_NODE) {
                // A delete removes only the first node with that id; an id not present leaves the
                // list alone and returns false.
                TFileListNode tFileNode = pc.GetModifyNode();
                if (tFileNode != null) {
                    for (int i = 0; i < NodeList.size(); i++) {
                        if (tFileNode.dwNodeId == NodeList.get(i).node.dwNodeId) {
                            NodeList.remove(i);
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public static boolean refreshData(PlayerClient pc) {
        // Only reports whether the pushed message is an update, delete or full-refresh request,
        // without touching any list; callers reload on true.
        if (pc != null && pc.IsLogin()) {
            int ret = pc.GetPushMsg();
            if (ret == PlayerClient.NPC_D_MPI_MON_PUSH_TYPE_DEVN_UPDATE_NODE ||
                    ret == PlayerClient.NPC_D_MPI_MON_PUSH_TYPE_DEVN_DEL_NODE ||
                    ret == PlayerClient.NPC_D_MPI_MON_PUSH_TYPE_REQU_REFRESH_DEVLIST) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public static boolean DeleteNode(PlayerClient pc, TFileListNode node) {
        int ret = -1;
        // Deletion runs in the current session, or after a successful LoginEx; if neither works
        // ret stays -1 and the result is false.
        if(pc.IsLogin()){
            ret = pc.DelDevNode(node);
        }else  if(pc.LoginEx()>0){
            ret = pc.DelDevNode(node);
        }

        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int modifyUmeyeCloud(PlayerClient pc, boolean isCamera, TFileListNode node, String nodeName, String devId, String username, String password,int channels, int stream, int in_bIfModStreamNo) {
        // Unlike the add helpers there is no LoginEx fallback: without a session the result is -1.
        // The camera variant also passes channels; the device variant does not.
        int ret = -1;
        if (pc.IsLogin()) {
            if (isCamera) {
                ret = pc.UMEye_ModifyP2pCloudCamera(node, nodeName, devId, username, password, channels, in_bIfModStreamNo, stream);
            } else {
                ret = pc.UMEye_ModifyP2pCloudDev(node, nodeName, devId, username, password, in_bIfModStreamNo, stream);
            }
        }
        return ret;
    }

    public static int registuser(PlayerClient pc, String imsi, String username, String pwd, String email, String username2, String phone) {
        // Uses client type 1 with the Constants server and port, then returns the registration
        // code from RegisterAccountByNoActive unchanged.
        TLoginParam tmpLoginParam = new TLoginParam();
        tmpLoginParam.iClientType = 1;
        tmpLoginParam.sDevModel = "Android";
        tmpLoginParam.sDevVersion = "v1.0";

        pc.InitParam(Constants.server, Constants.port, username, pwd, imsi,
                tmpLoginParam);

        return pc.RegisterAccountByNoActive(imsi, 3, username, pwd, email, username2, phone);
    }

    public static List<TVideoFile> searchVideo(String deviceId,
                                               Date_Time startTime, Date_Time endTime, int fileType, Context context, int recordStream) {
        // With recordStream 0 the search core runs SearchRecFileEx with fileType; any other value
        // queries that stream for all record files through PlayerQueryFile. The same test picks
        // the iterator below, so items are read from the object that ran the query.
        List<TVideoFile> data = new ArrayList<TVideoFile>();
        PlayerQueryFile playerQueryFile = new PlayerQueryFile();

        PlayerSearchCore SearchCore = new PlayerSearchCore(context);
        int ret = -1;
        if (recordStream == 0) {
            ret = SearchCore.SearchRecFileEx(deviceId, startTime, endTime,
                    fileType);
        } else {
            ret = playerQueryFile.QueryFile(deviceId, recordStream, startTime, endTime,
                    PlayerQueryFile.NPC_D_MON_FILE_TYPE_RECORD, PlayerQueryFile.NPC_D_MON_FILE_CREATE_MODE_ALL, PlayerQueryFile.NPC_D_MON_ALARM_EVENT_ALL);

        }

        if (ret > 0) {
            TVideoFile videoFile = null;
            while (true) {
                if (recordStream == 0) {
                    videoFile = SearchCore.GetNextRecFile();
                } else {
                    videoFile = playerQueryFile.GetNextRecFile();
                }
                if (videoFile == null) {
                    break;
                }
                // Each item is copied before being kept, so the list holds its own objects rather
                // than those handed out by the query core.
                data.add(Copy(videoFile));
            }
            // Both objects are released after reading, whichever one ran the query.
            playerQueryFile.Release();
            SearchCore.Release();
        } else {
            // -111: no access right
            if (ret == -111) {
                Constants.isHaveAccess = false;
            } else {
                Constants.isHaveAccess = true;
            }
        }

        return data;
    }


    /**
     * 查询抓拍
     *
     * @param deviceId
     * @param startTime
     * @param endTime
     * @param context
     * @return
     */
    public static List<TVideoFile> searchPicFile(String deviceId,
                                                 Date_Time startTime, Date_Time endTime, Context context) {
        List<TVideoFile> data = new ArrayList<TVideoFile>();
        PlayerQueryFile playerQueryFile = new PlayerQueryFile();
        // Queries stream 0 for picture files of every creation mode and alarm event, then reads
        // them the same way searchVideo does.
        int ret = playerQueryFile.QueryFile(deviceId, 0, startTime, endTime,
                PlayerQueryFile.NPC_D_MON_FILE_TYPE_PICTRUE, PlayerQueryFile.NPC_D_MON_FILE_CREATE_MODE_ALL, PlayerQueryFile.NPC_D_MON_ALARM_EVENT_ALL);
        if (ret > 0) {
            do {
                TVideoFile picfile = playerQueryFile.GetNextRecFile();
                if (picfile == null) {
                    break;
                }
                data.add(Copy(picfile));

            } while (true);
            playerQueryFile.Release();
        } else {
            if (ret == -111) {
                // Same access-flag rule as searchVideo: only -111 clears it.
                Constants.isHaveAccess = false;  //没有权限
            } else {
                Constants.isHaveAccess = true;
            }
        }
        return data;
    }

    /**
     * 查询抓拍
     *
     * @param deviceId
     * @param startTime
     * @param endTime
     * @param context
     * @return
     */
    public static List<TDownFrame> searchPic(String deviceId,
                                             Date_Time startTime, Date_Time endTime, int fileType, Context context) {
        List<TDownFrame> data = new ArrayList<TDownFrame>();

        PlayerSearchCore SearchCore = new PlayerSearchCore(context);
        int ret = -1;

        // Searches every picture type through the search core; the core is released only when the
        // search succeeds.
        ret = SearchCore.SearchRecFileEx(deviceId, startTime, endTime,
                PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_PIC_ALL);


        if (ret > 0) {
            PlayerDownFileCore downFileCore = new PlayerDownFileCore(deviceId);
            SearchCore.Release();

        } else {
            // Only -111 clears the access flag; other failure codes set it to true.
            if (ret == -111) {
                Constants.isHaveAccess = false;
            } else {
                Constants.isHaveAccess = true;
            }
        }
        return data;
    }

    public static TVideoFile Copy(TVideoFile v1) {
        // Field-by-field copy of channel, start and end date-time parts, file name, size, type and
        // both params into a new TVideoFile.
        TVideoFile v2 = new TVideoFile();
        v2.Channel = v1.Channel;
        v2.eday = v1.eday;
        v2.ehour = v1.ehour;
        v2.eminute = v1.eminute;
        v2.emonth = v1.emonth;
        v2.eminute = v1.eminute;
        v2.esecond = v1.esecond;
        v2.eyear = v1.eyear;
        v2.FileName = v1.FileName;
        v2.nFileSize = v1.nFileSize;
        v2.nFileType = v1.nFileType;
        v2.nParam1 = v1.nParam1;
        v2.nParam2 = v1.nParam2;
        v2.sday = v1.sday;
        v2.shour = v1.shour;
        v2.sminute = v1.sminute;
        v2.smonth = v1.smonth;
        v2.ssecond = v1.ssecond;
        v2.syear = v1.syear;

        return v2;
    }


    public static void getAlarmList(String id, int type, Date_Time start, Date_Time end, PlayerClient playerClient, LoadListener listener) {
        int ret;
        // With id, start and end all present, alarms of the given type in that range are queried;
        // otherwise all alarms for id are queried, with an empty string when id is null.
        if (start != null && end != null && id != null) {
            ret = playerClient.AlarmRecordQuery(id, type, start, end);

        } else {
            if (id == null) {
                ret = playerClient.AlarmRecordQueryAll("");
            } else {
                ret = playerClient.AlarmRecordQueryAll(id);
            }
        }
        // A non-zero handle is read until null into MessageInfo items and then released; onSuccess
        // fires only with at least one item, and an empty result or a zero handle both call
        // onFail. The listener runs on the calling thread.
        if (ret != 0) {
            List<MessageInfo> list = new ArrayList<>();
            TAlarmPushInfor tpi;
            while ((tpi = playerClient.Client_AlarmRecordGetNext(ret)) != null) {
                list.add(new MessageInfo(tpi));
            }
            playerClient.AlarmRecordRelease(ret);
            //通知界面
            if (list.size() > 0) {
                listener.onSuccess(list);
            } else {
                listener.onFail();
            }
        } else if (ret == 0) {
            listener.onFail();
        }
    }

    public static boolean deleteAlarm(PlayerClient playerClient, String alarmId) {
        int ret;
        // True only for a positive SDK result.
        ret = playerClient.Client_AlarmRecordDelete(alarmId);
        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static String SendResetPasswordEmail(PlayerClient pc, String userName, String IMSI) {
        // Initializes the client with empty user and password, looks up the registered email, then
        // sends the reset email; the email found is returned whatever the send outcome, and the
        // send result is not checked.
        TLoginParam tmpLoginParam = new TLoginParam();
        tmpLoginParam.iClientType = 1;
        tmpLoginParam.sDevModel = "Android";//手机类型，字母或者数字
        tmpLoginParam.sDevVersion = "v1.0";//手机操作系统版本
        pc.InitParam(Constants.server, Constants.port, "", "", IMSI,
                tmpLoginParam);
        String email = pc.QueryRegEmailEx(Constants.server, Constants.port, userName, IMSI);
        pc.SendResetPasswordEmailEx(Constants.server, Constants.port, userName, IMSI, "English");
        return email;
    }
}
