/*
 * Holds one LAN search result as public fields that callers read and change directly; the class
 * has no behaviour beyond its constructor.
 */
package com.jalnovia.eye.entity;

/**
 * A device found by the LAN search.
 */
public class OnlineDevice {
	public int dwVendorId;
	public String sDevName;
	public String sDevId;
	public String sDevUserName;
	public int bIfSetPwd;
	public int bIfEnableDhcp;
	public String sAdapterName_1;
	public String sAdapterMac_1;
	public String sIpaddr_1;
	public String sNetmask_1;
	public String sGateway_1;
	public int usChNum;
	public int iDevPort;
	public String sDevModel;

	/**
	 * Takes fourteen values by position and stores each in the field of the same name, so several
	 * Strings in a row can be swapped by a caller without a compile error.
	 */
	public OnlineDevice(int dwVendorId, String sDevName, String sDevId, String sDevUserName,
			int bIfSetPwd, int bIfEnableDhcp, String sAdapterName_1, String sAdapterMac_1,
			String sIpaddr_1, String sNetmask_1, String sGateway_1, int usChNum, int iDevPort,
			String sDevModel) {
		this.dwVendorId = dwVendorId;
		this.sDevName = sDevName;
		this.sDevId = sDevId;
		this.sDevUserName = sDevUserName;
		this.bIfSetPwd = bIfSetPwd;
		this.bIfEnableDhcp = bIfEnableDhcp;
		this.sAdapterName_1 = sAdapterName_1;
		this.sAdapterMac_1 = sAdapterMac_1;
		this.sIpaddr_1 = sIpaddr_1;
		this.sNetmask_1 = sNetmask_1;
		this.sGateway_1 = sGateway_1;
		this.usChNum = usChNum;
		this.iDevPort = iDevPort;
		this.sDevModel = sDevModel;
	}
}
