package com.norritix.views.music;

import android.content.Context;

import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;

/**
 * One entry of a context dialog: a label and an icon. The icon's drawable id names the action.
 * An entry made for a node also carries the node's type and id, so that the node can be found
 * again when the entry is picked.
 */
public class ContextMenuItem {

	private String name;
	private int resource;
	private NodeFactory.NodeType type;
	private String id;

	public ContextMenuItem(String name, int resource) {
		this.name = name;
		this.resource = resource;
	}

	public ContextMenuItem(NodeBase node) {
		this(node.getFullNodeNameString(), node.getNodeIcon());
		this.type = node.getNodeType();
		this.id = node.getNodeId();
	}

	public ContextMenuItem(NodeFactory.NodeType type, Context context) {
		this(NodeFactory.getNodeName(type), NodeFactory.getNodeIcon(type, context));
		this.type = type;
		this.id = "0";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResource() {
		return resource;
	}

	public NodeFactory.NodeType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
