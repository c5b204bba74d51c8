// Stand-in for the camera SDK's LAN search result (com.Player.Source.TSearchDev).
package com.Player.Source;

public class TSearchDev {
	public int dwVendorId;
	public String sDevName;
	public String sDevId;
	public String sDevUserName;
	/** 1 when the camera has a password set, else 0. */
	public int bIfSetPwd;
	/** 1 when the camera takes its address by DHCP, else 0. */
	public int bIfEnableDhcp;
	public String sAdapterName_1;
	public String sAdapterMac_1;
	public String sIpaddr_1;
	public String sNetmask_1;
	public String sGateway_1;
	/** Channel count. */
	public int usChNum;
	public int iDevPort;
	public String sDevModel;
}
