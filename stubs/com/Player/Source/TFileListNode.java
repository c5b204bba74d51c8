// Stand-in for the camera SDK's device-tree node (com.Player.Source.TFileListNode).
package com.Player.Source;

import java.io.Serializable;

public class TFileListNode implements Serializable {
	private static final long serialVersionUID = 1L;
	public int dwNodeId;
	public int dwParentNodeId;
	/** 0 directory, 1 DVR (its channels are its children), 2 device node (a camera or a DVR channel). */
	public int iNodeType;
	/** Node name. */
	public String sNodeName;
	/** Device id of the node: what PlayerCore.InitParam, the searches and the alarms take. */
	public String sDevId;
	/** 1 online, 0 offline. */
	public int ucIfOnline;
}
