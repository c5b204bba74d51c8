package com.jalnovia.eye.entity;

import com.Player.Source.TFileListNode;
import com.jalnovia.eye.constants.NodeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the platform's device tree; name, id, kind and state come from the SDK node.
 */
public class PlayNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public TFileListNode node;
	private List<PlayNode> childnodelist = new ArrayList<PlayNode>();

	public PlayNode() {
		this.node = new TFileListNode();
	}

	public PlayNode(TFileListNode node) {
		this.node = node;
	}

	public void setNode(TFileListNode node) {
		this.node = node;
	}

	public String getDeviceId() {
		return node.sDevId;
	}

	public void setDeviceId(String deviceId) {
		node.sDevId = deviceId;
	}

	public String getName() {
		return node.sNodeName;
	}

	public void setName(String name) {
		node.sNodeName = name;
	}

	public boolean IsDirectory() {
		return node.iNodeType == NodeType.DIRECTORY;
	}

	public boolean IsDvr() {
		return node.iNodeType == NodeType.DVR;
	}

	public boolean isCamera() {
		return node.iNodeType == NodeType.CAMERA;
	}

	public boolean isOnline() {
		return node.ucIfOnline == 1;
	}

	/** Child nodes kept on this node; the tree walk attaches children to the Device instead. */
	public List<PlayNode> getChildnodelist() {
		return childnodelist;
	}
}
