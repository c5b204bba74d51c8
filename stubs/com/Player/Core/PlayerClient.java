// Stand-in for the camera SDK's cloud platform client (com.Player.Core.PlayerClient): accounts, device
// trees, alarm records, alarm settings and a LAN search, all kept in memory in this process. It talks
// to no network address.
//
// Stand-in members for tests and runs only (the app never calls them):
//   static String cameraRaisesAlarm(String devId, int alarmType, long timeMillis)
//       A camera raises an alarm: adds a record (device id, app alarm type such as 2/3/4/10/11/12, time)
//       and returns its record id (sAlarmRecordId). The device name is taken from the device tree
//       when a node has that device id. The alarm queries list a record while the logged-in
//       account's (or local) device tree holds a node with that device id.
//   static int addFolder(TFileListNode parent, String name)
//       Adds a folder (node type 0) of the logged-in account under parent (null: the root); devices added
//       with that folder's node as their parent go into it.
//   static void putCameraOnLan(String name, String devId, String ip, int port, String user,
//       boolean hasPwd, int channels, int vendorId, String model)
//       Puts a camera on the stand-in LAN, found by StartSearchDev / SearchDevByIndex. None by default.
// Stand-in members for the per-device alarm settings, called by the app's AlarmHelper:
//   static TAlarmSetInfor getAlarmSetting(String devId)
//       The stored alarm settings of a device (a copy), or a fresh default when none is stored.
//   static void setAlarmSetting(String devId, TAlarmSetInfor info)
//       Stores (a copy of) the alarm settings of a device.
package com.Player.Core;

import com.Player.Source.Date_Time;
import com.Player.Source.TAlarmPushInfor;
import com.Player.Source.TAlarmSetInfor;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TFileListNode;
import com.Player.Source.TLoginParam;
import com.Player.Source.TSearchDev;
import com.Player.Source.TVendor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerClient {

	public static final int NPC_D_MPI_MON_PUSH_TYPE_DEVN_UPDATE_NODE = 101;
	public static final int NPC_D_MPI_MON_PUSH_TYPE_DEVN_DEL_NODE = 102;
	public static final int NPC_D_MPI_MON_PUSH_TYPE_REQU_REFRESH_DEVLIST = 103;
	public static final int NPC_D_MPI_MON_DEV_NODE_CONNECT_DER = 1;
	public static final int NPC_D_MPI_MON_DEV_NODE_CONNECT_CLOUD = 2;
	public static final int NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH = 3;

	/** GetPushMsg's answer when no push message is waiting. */
	private static final int NO_PUSH = 0;

	// ---- shared in-memory platform state (every PlayerClient of the process) ----

	/** One stored node with the connection data it was added with. */
	static class NodeRec {
		TFileListNode node;
		int connMode;
		String address = "";
		int port;
		String user = "";
		String pwd = "";
		int stream;
		int vendor;
		String serial = "";
		int channels;
		/** Channel number of a DVR channel node. */
		int chNo;
	}

	/** A device tree: nodes by id, in the order added. */
	static class Tree {
		final LinkedHashMap<Integer, NodeRec> nodes = new LinkedHashMap<Integer, NodeRec>();
	}

	static class Account {
		String pwd;
		String email;
		final Tree tree = new Tree();
	}

	static final Object LOCK = new Object();
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Tree localTree = new Tree();
	private static int nextNodeId = 1;
	private static int nextHandle = 1;
	private static int nextRecordId = 1;
	private static final Map<Integer, List<TFileListNode>> devLists = new HashMap<Integer, List<TFileListNode>>();
	private static final Map<Integer, Integer> devListPos = new HashMap<Integer, Integer>();
	private static final List<TAlarmPushInfor> alarmRecords = new ArrayList<TAlarmPushInfor>();
	private static final Map<Integer, List<TAlarmPushInfor>> alarmLists = new HashMap<Integer, List<TAlarmPushInfor>>();
	private static final Map<String, TAlarmSetInfor> alarmSettings = new HashMap<String, TAlarmSetInfor>();
	private static final List<TSearchDev> lan = new ArrayList<TSearchDev>();
	private static final List<TSearchDev> lastSearch = new ArrayList<TSearchDev>();
	/** The tree of the session that is logged in, or null. */
	private static Tree session;
	private static volatile String lastError = "";
	private static final Map<String, String> resetRequests = new HashMap<String, String>();

	// ---- this client's parameters ----
	private String user = "";
	private String pwd = "";
	private int saveMode;
	private String vendorFlag;
	private String clientFlag;
	private String saveDir;

	public PlayerClient() {
	}

	static void setLastError(String error) {
		lastError = error;
	}

	/** The device-tree node of the logged-in session whose device id is devId, or null. */
	static TFileListNode findSessionNode(String devId) {
		synchronized (LOCK) {
			if (session == null || devId == null) {
				return null;
			}
			for (NodeRec r : session.nodes.values()) {
				if (devId.equals(r.node.sDevId)) {
					return copy(r.node);
				}
			}
			return null;
		}
	}

	static boolean sessionActive() {
		synchronized (LOCK) {
			return session != null;
		}
	}

	private static TFileListNode copy(TFileListNode n) {
		TFileListNode c = new TFileListNode();
		c.dwNodeId = n.dwNodeId;
		c.dwParentNodeId = n.dwParentNodeId;
		c.iNodeType = n.iNodeType;
		c.sNodeName = n.sNodeName;
		c.sDevId = n.sDevId;
		c.ucIfOnline = n.ucIfOnline;
		return c;
	}

	// ---- connection and accounts ----

	public void InitParam(String server, int port, String user, String pwd, String imsi, TLoginParam param) {
		this.user = user == null ? "" : user;
		this.pwd = pwd == null ? "" : pwd;
	}

	public void SetSaveMode(int mode) {
		this.saveMode = mode;
	}

	public void SetVendorClientFlag(String vendorFlag, String clientFlag) {
		this.vendorFlag = vendorFlag;
		this.clientFlag = clientFlag;
	}

	public void SetSaveDirName(String dir) {
		this.saveDir = dir;
	}

	public int LoginEx() {
		synchronized (LOCK) {
			if (saveMode == 1) {
				session = localTree;
				lastError = "";
				return 1;
			}
			Account a = accounts.get(user);
			if (a == null || !a.pwd.equals(pwd)) {
				session = null;
				lastError = "user or password error";
				return -101;
			}
			session = a.tree;
			lastError = "";
			return 1;
		}
	}

	public boolean IsLogin() {
		return sessionActive();
	}

	public void RealseClient() {
		synchronized (LOCK) {
			session = null;
		}
	}

	public String GetLastError() {
		return lastError;
	}

	public int RegisterAccountByNoActive(String imsi, int clientType, String user, String pwd, String email,
			String userName2, String phone) {
		synchronized (LOCK) {
			if (user == null || user.length() == 0) {
				lastError = "empty user name";
				return -1;
			}
			if (accounts.containsKey(user)) {
				lastError = "user name taken";
				return -2;
			}
			Account a = new Account();
			a.pwd = pwd == null ? "" : pwd;
			a.email = email == null ? "" : email;
			accounts.put(user, a);
			return 1;
		}
	}

	public String QueryRegEmailEx(String server, int port, String user, String imsi) {
		synchronized (LOCK) {
			Account a = accounts.get(user);
			return a == null ? "" : a.email;
		}
	}

	public int SendResetPasswordEmailEx(String server, int port, String user, String imsi, String lang) {
		synchronized (LOCK) {
			Account a = accounts.get(user);
			if (a == null) {
				return -1;
			}
			resetRequests.put(user, a.email);
			return 1;
		}
	}

	// ---- device tree ----

	public int DevListQuery(int parentNodeId) {
		synchronized (LOCK) {
			if (session == null) {
				return 0;
			}
			List<TFileListNode> list = new ArrayList<TFileListNode>();
			for (NodeRec r : session.nodes.values()) {
				if (r.node.dwParentNodeId == parentNodeId) {
					list.add(r.node);
				}
			}
			int h = nextHandle++;
			devLists.put(h, list);
			devListPos.put(h, 0);
			return h;
		}
	}

	public void DevListMoveFirst(int h) {
		synchronized (LOCK) {
			if (devLists.containsKey(h)) {
				devListPos.put(h, 0);
			}
		}
	}

	public TFileListNode DevListGetNextNode(int h) {
		synchronized (LOCK) {
			List<TFileListNode> list = devLists.get(h);
			if (list == null) {
				return null;
			}
			int pos = devListPos.get(h);
			if (pos >= list.size()) {
				return null;
			}
			devListPos.put(h, pos + 1);
			return copy(list.get(pos));
		}
	}

	public void DevListRelease(int h) {
		synchronized (LOCK) {
			devLists.remove(h);
			devListPos.remove(h);
		}
	}

	public TDevNodeInfor QueryDevNodeInfo(TFileListNode node) {
		synchronized (LOCK) {
			if (session == null || node == null) {
				return null;
			}
			NodeRec r = session.nodes.get(node.dwNodeId);
			if (r == null) {
				return null;
			}
			TDevNodeInfor info = new TDevNodeInfor();
			NodeRec src = r;
			NodeRec parent = session.nodes.get(r.node.dwParentNodeId);
			boolean isChannel = parent != null && parent.node.iNodeType == 1;
			if (isChannel) {
				src = parent;
			}
			info.iConnMode = src.connMode;
			info.pAddress = src.address;
			info.devport = src.port;
			info.pDevUser = src.user;
			info.pDevPwd = src.pwd;
			info.streamtype = src.stream;
			info.pDevId = src.serial;
			info.dwVendorId = src.vendor;
			info.iChNo = isChannel ? r.chNo : src.channels;
			return info;
		}
	}

	/** Stand-in only: a folder of the platform account (the app makes none); returns its node id, -1 logged out. */
	public static int addFolder(TFileListNode parent, String name) {
		synchronized (LOCK) {
			return session == null ? -1 : addNode(parent, name, 0).node.dwNodeId;
		}
	}

	private static NodeRec addNode(TFileListNode parent, String name, int type) {
		NodeRec r = new NodeRec();
		TFileListNode n = new TFileListNode();
		n.dwNodeId = nextNodeId++;
		n.dwParentNodeId = parent == null ? 0 : parent.dwNodeId;
		n.iNodeType = type;
		n.sNodeName = name;
		n.sDevId = "dev" + n.dwNodeId;
		n.ucIfOnline = 1;
		r.node = n;
		session.nodes.put(n.dwNodeId, r);
		return r;
	}

	/** Adds a DVR (channels > 0: that many channel nodes under it) or a camera; returns the new node id. */
	private int add(boolean dvr, TFileListNode parent, String name, int connMode, int vendor, String addr,
			int port, String serial, String user, String pwd, int channels, int stream) {
		synchronized (LOCK) {
			if (session == null) {
				return -1;
			}
			NodeRec r = addNode(parent, name, dvr ? 1 : 2);
			r.connMode = connMode;
			r.vendor = vendor;
			r.address = addr == null ? "" : addr;
			r.port = port;
			r.serial = serial == null ? "" : serial;
			r.user = user == null ? "" : user;
			r.pwd = pwd == null ? "" : pwd;
			r.channels = channels;
			r.stream = stream;
			if (dvr) {
				for (int i = 0; i < channels; i++) {
					NodeRec c = addNode(r.node, name + "_CH" + (i + 1), 2);
					c.chNo = i;
				}
			}
			return r.node.dwNodeId;
		}
	}

	public int UMEye_AddDirectCamera(TFileListNode parent, String name, int vendor, String addr, int port,
			String user, String pwd, int channels, int stream) {
		return add(false, parent, name, NPC_D_MPI_MON_DEV_NODE_CONNECT_DER, vendor, addr, port, "", user, pwd,
				channels, stream);
	}

	public int UMEye_AddDirectDev(TFileListNode parent, String name, int vendor, String addr, int port,
			String user, String pwd, int channels, int stream) {
		return add(true, parent, name, NPC_D_MPI_MON_DEV_NODE_CONNECT_DER, vendor, addr, port, "", user, pwd,
				channels, stream);
	}

	public int UMEye_AddP2pCloudCamera(TFileListNode parent, String name, String serial, String user, String pwd,
			int channels, int stream) {
		return add(false, parent, name, NPC_D_MPI_MON_DEV_NODE_CONNECT_CLOUD, 0, "", 0, serial, user, pwd,
				channels, stream);
	}

	public int UMEye_AddP2pCloudDev(TFileListNode parent, String name, String serial, String user, String pwd,
			int channels, int stream) {
		return add(true, parent, name, NPC_D_MPI_MON_DEV_NODE_CONNECT_CLOUD, 0, "", 0, serial, user, pwd,
				channels, stream);
	}

	private NodeRec find(TFileListNode node) {
		if (session == null || node == null) {
			return null;
		}
		return session.nodes.get(node.dwNodeId);
	}

	public int UMEye_ModifyP2pCloudCamera(TFileListNode node, String name, String devId, String user, String pwd,
			int channels, int bIfModStreamNo, int stream) {
		synchronized (LOCK) {
			NodeRec r = find(node);
			if (r == null) {
				return -1;
			}
			r.node.sNodeName = name;
			r.serial = devId;
			r.user = user;
			r.pwd = pwd;
			r.channels = channels;
			r.stream = stream;
			return 1;
		}
	}

	public int UMEye_ModifyP2pCloudDev(TFileListNode node, String name, String devId, String user, String pwd,
			int modFlagOrChannels, int stream) {
		synchronized (LOCK) {
			NodeRec r = find(node);
			if (r == null) {
				return -1;
			}
			r.node.sNodeName = name;
			r.serial = devId;
			r.user = user;
			r.pwd = pwd;
			r.stream = stream;
			return 1;
		}
	}

	public int UMEye_ModifyDirectDev(TFileListNode node, String name, int vendor, String addr, int port,
			String user, String pwd, int chNo, int stream) {
		synchronized (LOCK) {
			NodeRec r = find(node);
			if (r == null) {
				return -1;
			}
			r.node.sNodeName = name;
			r.vendor = vendor;
			r.address = addr;
			r.port = port;
			r.user = user;
			r.pwd = pwd;
			r.channels = chNo;
			r.stream = stream;
			return 1;
		}
	}

	public int DelDevNode(TFileListNode node) {
		synchronized (LOCK) {
			NodeRec r = find(node);
			if (r == null) {
				return -1;
			}
			removeWithChildren(r.node.dwNodeId);
			return 1;
		}
	}

	private void removeWithChildren(int id) {
		session.nodes.remove(id);
		List<Integer> children = new ArrayList<Integer>();
		for (NodeRec c : session.nodes.values()) {
			if (c.node.dwParentNodeId == id) {
				children.add(c.node.dwNodeId);
			}
		}
		for (int c : children) {
			removeWithChildren(c);
		}
	}

	public int GetPushMsg() {
		return NO_PUSH;
	}

	public TFileListNode GetModifyNode() {
		return null;
	}

	public int GetQueryMnVendor() {
		return 0;
	}

	public TVendor GetMnVendor(int index) {
		return null;
	}

	// ---- alarm records ----

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static String toText(Date_Time t) {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", t.year, t.month, t.day, t.hour,
				t.minute, t.second);
	}

	private int openAlarmList(List<TAlarmPushInfor> list) {
		int h = nextHandle++;
		alarmLists.put(h, list);
		return h;
	}

	/** True when the record belongs to the logged-in account (its device is in the session tree). */
	private static boolean inSession(TAlarmPushInfor rec) {
		for (NodeRec r : session.nodes.values()) {
			if (rec.sDevId.equals(r.node.sDevId)) {
				return true;
			}
		}
		return false;
	}

	public int AlarmRecordQuery(String devId, int type, Date_Time start, Date_Time end) {
		synchronized (LOCK) {
			if (session == null) {
				return 0;
			}
			String from = toText(start);
			String to = toText(end);
			List<TAlarmPushInfor> list = new ArrayList<TAlarmPushInfor>();
			for (TAlarmPushInfor rec : alarmRecords) {
				if (rec.sDevId.equals(devId) && inSession(rec) && (type == 0 || rec.iAlarmType == type)
						&& rec.tAlarmTime.compareTo(from) >= 0 && rec.tAlarmTime.compareTo(to) <= 0) {
					list.add(rec);
				}
			}
			return openAlarmList(list);
		}
	}

	public int AlarmRecordQueryAll(String devId) {
		synchronized (LOCK) {
			if (session == null) {
				return 0;
			}
			List<TAlarmPushInfor> list = new ArrayList<TAlarmPushInfor>();
			for (TAlarmPushInfor rec : alarmRecords) {
				if (inSession(rec) && (devId == null || devId.length() == 0 || rec.sDevId.equals(devId))) {
					list.add(rec);
				}
			}
			return openAlarmList(list);
		}
	}

	public TAlarmPushInfor Client_AlarmRecordGetNext(int h) {
		synchronized (LOCK) {
			List<TAlarmPushInfor> list = alarmLists.get(h);
			if (list == null || list.isEmpty()) {
				return null;
			}
			TAlarmPushInfor rec = list.remove(0);
			TAlarmPushInfor c = new TAlarmPushInfor();
			c.iAlarmState = rec.iAlarmState;
			c.iAlarmType = rec.iAlarmType;
			c.sDevName = rec.sDevName;
			c.sDevId = rec.sDevId;
			c.sAlarmInfo = rec.sAlarmInfo;
			c.sAlarmRecordId = rec.sAlarmRecordId;
			c.tAlarmTime = rec.tAlarmTime;
			return c;
		}
	}

	public void AlarmRecordRelease(int h) {
		synchronized (LOCK) {
			alarmLists.remove(h);
		}
	}

	public int Client_AlarmRecordDelete(String recordId) {
		synchronized (LOCK) {
			for (int i = 0; i < alarmRecords.size(); i++) {
				if (alarmRecords.get(i).sAlarmRecordId.equals(recordId)) {
					alarmRecords.remove(i);
					return 1;
				}
			}
			return -1;
		}
	}

	/** Stand-in only: a camera raises an alarm. Returns the new record id. */
	public static String cameraRaisesAlarm(String devId, int alarmType, long timeMillis) {
		synchronized (LOCK) {
			TAlarmPushInfor rec = new TAlarmPushInfor();
			rec.sDevId = devId;
			rec.sDevName = devId;
			List<Tree> trees = new ArrayList<Tree>();
			trees.add(localTree);
			for (Account a : accounts.values()) {
				trees.add(a.tree);
			}
			for (Tree t : trees) {
				for (NodeRec r : t.nodes.values()) {
					if (devId.equals(r.node.sDevId)) {
						rec.sDevName = r.node.sNodeName;
					}
				}
			}
			rec.iAlarmType = alarmType;
			rec.iAlarmState = 1;
			rec.sAlarmInfo = "alarm " + alarmType;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timeMillis);
			rec.tAlarmTime = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(c.getTime());
			rec.sAlarmRecordId = "rec" + nextRecordId++;
			alarmRecords.add(rec);
			return rec.sAlarmRecordId;
		}
	}

	// ---- alarm settings ----

	private static TAlarmSetInfor copy(TAlarmSetInfor s) {
		TAlarmSetInfor c = new TAlarmSetInfor();
		c.sAlarmTypeTable = s.sAlarmTypeTable;
		c.iNotifyType_1 = s.iNotifyType_1;
		c.iNotifyType_2 = s.iNotifyType_2;
		c.iNotifyType_3 = s.iNotifyType_3;
		c.iNotifyType_4 = s.iNotifyType_4;
		c.iNotifyType_5 = s.iNotifyType_5;
		c.iNotifyType_6 = s.iNotifyType_6;
		c.sNotifyParam_1 = s.sNotifyParam_1;
		c.sNotifyParam_2 = s.sNotifyParam_2;
		c.sNotifyParam_3 = s.sNotifyParam_3;
		c.sNotifyParam_4 = s.sNotifyParam_4;
		c.sNotifyParam_5 = s.sNotifyParam_5;
		c.sNotifyParam_6 = s.sNotifyParam_6;
		return c;
	}

	/** Stand-in only: the stored alarm settings of a device, or a fresh default. */
	public static TAlarmSetInfor getAlarmSetting(String devId) {
		synchronized (LOCK) {
			TAlarmSetInfor s = alarmSettings.get(devId);
			return s == null ? new TAlarmSetInfor() : copy(s);
		}
	}

	/** Stand-in only: stores the alarm settings of a device. */
	public static void setAlarmSetting(String devId, TAlarmSetInfor info) {
		synchronized (LOCK) {
			alarmSettings.put(devId, copy(info));
		}
	}

	// ---- LAN search ----

	/** Stand-in only: puts a camera on the LAN. */
	public static void putCameraOnLan(String name, String devId, String ip, int port, String user, boolean hasPwd,
			int channels, int vendorId, String model) {
		synchronized (LOCK) {
			TSearchDev d = new TSearchDev();
			d.sDevName = name;
			d.sDevId = devId;
			d.sIpaddr_1 = ip;
			d.iDevPort = port;
			d.sDevUserName = user;
			d.bIfSetPwd = hasPwd ? 1 : 0;
			d.usChNum = channels;
			d.dwVendorId = vendorId;
			d.sDevModel = model;
			d.bIfEnableDhcp = 0;
			d.sAdapterName_1 = "eth0";
			d.sAdapterMac_1 = "";
			d.sNetmask_1 = "255.255.255.0";
			d.sGateway_1 = "";
			lan.add(d);
		}
	}

	public int StartSearchDev(int seconds) {
		synchronized (LOCK) {
			lastSearch.clear();
			lastSearch.addAll(lan);
			return lastSearch.size();
		}
	}

	public TSearchDev SearchDevByIndex(int index) {
		synchronized (LOCK) {
			if (index < 0 || index >= lastSearch.size()) {
				return null;
			}
			return lastSearch.get(index);
		}
	}
}
