/*
 * Represents one choosable node type, with its icon, a checked flag and optional Wi-Fi properties.
 * The icon is looked up once in the constructor, so setType changes the type and the default name
 * but not the icon. getName uses the "name" property when Wi-Fi properties are set, which gives
 * null if that key is missing.
 */
package com.norritix.core;

import android.content.Context;

import com.jalrorio.providers.NodeFactory;

import java.util.Properties;

public class NewNodeItem
{
	private NodeFactory.NodeType type;
	private Properties wifiProperties;
	private int resourceID;
	private boolean checked;

	public NewNodeItem(NodeFactory.NodeType t, Context c)
	{
		this.type = t;
		this.resourceID = NodeFactory.getNodeIcon(t, c);
	}

	public int getResource()
	{
		return resourceID;
	}

	public Properties getWifiProperties()
	{
		return wifiProperties;
	}

	public void setWifiProperties(Properties wifiProperties)
	{
		this.wifiProperties = wifiProperties;
	}

	public void setChecked(boolean b)
	{
		this.checked = b;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setType(NodeFactory.NodeType type)
	{
		this.type = type;
	}

	public NodeFactory.NodeType getType()
	{
		return type;
	}

	public String getName()
	{
		return wifiProperties == null ? NodeFactory.getNodeName(type) : wifiProperties
				.getProperty("name");
	}
}
