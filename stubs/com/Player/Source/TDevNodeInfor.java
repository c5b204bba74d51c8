// Stand-in for the camera SDK's connection data of a device-tree node (com.Player.Source.TDevNodeInfor).
package com.Player.Source;

public class TDevNodeInfor {
	/** PlayerClient.NPC_D_MPI_MON_DEV_NODE_CONNECT_DER (direct) or ..._CONNECT_CLOUD (p2p). */
	public int iConnMode;
	public String pAddress;
	public String pDevUser;
	public String pDevPwd;
	/** Packed stream choice: preview * 2 + playback (0..5). */
	public int streamtype;
	/** Serial (cloud) or the device id. */
	public String pDevId;
	public int devport;
	public int dwVendorId;
	/** A device's channel count, or a channel node's own channel number. */
	public int iChNo;
}
