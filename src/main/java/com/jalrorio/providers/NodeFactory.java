/*
 * Keeps a static registry of live node objects keyed by a type,id string, builds a node the first
 * time its type and id are requested, and tears it down on removal. A missing id is stored as 0,
 * so lookup, creation, busy checks and removal all apply the same substitution before CreateHash
 * in order to reach the same entry. A single Wi-Fi lock is taken by lockWifi and released by
 * removeNode once no Wifi node remains. The remaining helpers map a type to its display string and
 * to a drawable listed in resources.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norritix.NorriTixActivity;
import com.norritix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.StringTokenizer;

public final class NodeFactory {

	public enum NodeType
	{
		Gallery, Vault, Picasa, MySpace, Facebook, Flickr, YouTube,  Photobucket, Wifi
	}
	
	/**
	 * Live nodes keyed by CreateHash, such as Gallery,0 for a node created without an id; the map
	 * itself is not synchronized.
	 */
	static HashMap<String,NodeBase> mNodes = new HashMap<String, NodeBase>();
	
	/**
	 * Built once; reference counting is turned off, so a single release frees it no matter how
	 * often acquire ran.
	 */
	private static WifiManager.WifiLock wifilock = null;
	
	/**
	 * Joins the enum name and the id with a comma: Wifi and abc give Wifi,abc.
	 */
	public static String CreateHash(NodeType in_type, String in_sNodeId) {
	        return in_type + "," + in_sNodeId;
	}
	
	
	/**
	 * Returns null when the text before the first comma names no NodeType; Wifi,abc gives Wifi.
	 */
	public static NodeType GetTypeFromHash(String sTag)
	{
		NodeType type = null;

		String sToken = sTag;
		String[] ss = sToken.split(",");	
		
		try
		{
			type = NodeType.valueOf(ss[0]);
		}
		catch (IllegalArgumentException e)
		{
			
		}
		catch (NullPointerException e)
		{
			
		}
		
		return type;
	}
	
	/**
	 * Returns the text between the first and second comma, so Wifi,abc gives abc; a tag with no
	 * comma has no ss[1] and throws ArrayIndexOutOfBoundsException.
	 */
	public static String GetIdFromHash(String sTag)
	{
		String sToken = sTag;
		String[] ss = sToken.split(",");	
		String sId = ss[1];
		return sId;
	}
	
	public static boolean MustHaveId(NodeType type)
	{
		if (type == NodeType.Wifi)
			return true;

		return false;
	}

	/**
	 * Return hash of all active nodes
	 * @return HashMap of current active nodes. Key is type and Id if applicable
	 */
	public static HashMap<String,NodeBase> getNodes()
	{
		return mNodes;
	}
	
	public static ArrayList<NodeBase> getNodesArray()
	{
		// Copies the values so callers can loop over them without iterating the live map.
		ArrayList<NodeBase> aNodes = new ArrayList<NodeBase>();
		for (Iterator<NodeBase> iter = mNodes.values().iterator(); iter.hasNext(); )
			aNodes.add(iter.next());
		
		return aNodes;
	}
	
	/**
	 * Same exact-CID scan as getWifiNode, but it reports only whether a match exists.
	 */
	public static boolean wifiNodeExists(String cid)
	{
		ArrayList<NodeBase> aNodes = NodeFactory.getNodesArray();
		for (NodeBase base : aNodes)
		{
			if (!(base instanceof WifiNode))
				continue;

			WifiNode node = (WifiNode)base;
			String nodeId = node.getCID();
			if(nodeId.compareTo(cid) == 0)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public static WifiNode getWifiNode(String cid)
	{
		ArrayList<NodeBase> aNodes = NodeFactory.getNodesArray();
		for (NodeBase base : aNodes)
		{
			if (!(base instanceof WifiNode))
				continue;

			WifiNode node = (WifiNode)base;
			String nodeId = node.getCID();
			if(nodeId.compareTo(cid) == 0)
			{
				return node;
			}
		}
		return null;
	}
	
	public static NodeBase getNode(NodeType type)
	{
		return getNode(type,null);
	}
	
	/**
	 * Return the active instance of this node, or null if it is not running
	 * @param type Type of Node
	 * @param sNodeId Node Id for the case when more than one node of this type is in the same hash
	 * @return Active Instance for this node
	 */
	public static NodeBase getNode(NodeType type, String sNodeId)
	{
		// Lookup only; the result stays null until createNode has run for this type and id.
		String sHash = CreateHash(type, sNodeId==null?"0":sNodeId);
		NodeBase node = mNodes.get(sHash);
		return node;
	}
	
	/**
	 * Reuses any node already stored under the hash; an enum value with no case below reaches the
	 * default throw. The observer is added on every call, including when the node is reused.
	 */
	public static NodeBase createNode(NodeType type, String sNodeId, Context context, Observer observer) throws IllegalArgumentException
	{
		NodeBase node = null;
		
		String sHash = CreateHash(type, sNodeId==null?"0":sNodeId);
		node = mNodes.get(sHash);

		if (node==null)
		{
			switch (type)
			{
				case Gallery:
					node = new GalleryNode(context);
					break;
				case Vault:
					node = new NodeVault(context);
					break;
				case Picasa:
					node = new NodePicasa(context);
					break;
				case YouTube:
					node = new NodeYoutube(context);
					break;
				case Photobucket:
					node = new NodePhotobucket(context);
					break;
				case Facebook:
					node = new NodeFacebook(context);
					break;
				case Flickr:
					node = new NodeFlickr(context);
					break;
				case Wifi:
					node = new WifiNode(context);
					break;
				default:
					throw new IllegalArgumentException();
			}			
			mNodes.put(sHash,node);			
		}
		
		if (observer!=null)
			node.addObserver(observer);
        return node;
	}
	
	/**
	 * Repeated calls create the lock once and acquire it only when it is not already held.
	 */
	public static void lockWifi(Context context)
	{
		if (wifilock == null)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifilock = wifiManager.createWifiLock("hmiWifi");
			wifilock.setReferenceCounted(false);
		}
		if (!wifilock.isHeld())
		{
			wifilock.acquire();
		}				
	}
	
	/**
	 * False when no node exists for the hash; otherwise the node's own busy state.
	 */
	public static boolean isNodeBusy(NodeType type, String sNodeId)
	{
		// is there a node object
		String sHash = CreateHash(type, sNodeId==null?"0":sNodeId);
		NodeBase node = mNodes.get(sHash);
		return node==null?false:node.isBusy();
	}
	
	public static void removeNode(NodeType type, String sNodeId)
	{
		String sHash = CreateHash(type, sNodeId==null?"0":sNodeId);
		// The node leaves the map before its data is cleared, so later lookups miss it at once.
		NodeBase node = mNodes.remove(sHash);

		if (node != null)
		{
			node.clearAll();
			node.clearMusicPlaylists();
			node.clearPhotoAlbums();
		}
		
		// release wifi lock
		if (type == NodeType.Wifi)
		{
			// if no keys with wifi are found, release wifi lock
			Iterator<NodeBase> iter = mNodes.values().iterator();
			// The removed node is already gone from the map, so any Wifi node found here is
			// another one that still needs the lock.
			boolean bRelease = true;
			while (iter.hasNext())
			{
				NodeBase nextNode = iter.next();
				if (getNodeType(nextNode) == NodeFactory.NodeType.Wifi)
				{
					bRelease = false;
					break;
				}
			}
			
			if (bRelease)
			{
				if (wifilock != null)
				{
					if (wifilock.isHeld())
						wifilock.release();
				}
			}
		}
	}

	/**
	 * Detaches obs from every registered node.
	 */
	public static void removeObserver(Observer obs)
	{
		Iterator<NodeBase> iter = mNodes.values().iterator();
		while (iter.hasNext())
		{
			NodeBase nextNode = iter.next();
			nextNode.deleteObserver(obs);
		}
	}	
	
	/**
	 * Maps a node's class back to its enum value; any class not listed throws
	 * IllegalArgumentException.
	 */
	public static NodeType getNodeType(NodeBase node)
	{
		NodeType nt = null;

		// verify nodetype
		if (node instanceof GalleryNode)
			nt = NodeType.Gallery;
		else if (node instanceof NodeVault)
			nt = NodeType.Vault;
		else if (node instanceof NodePicasa)
			nt = NodeType.Picasa;
		else if (node instanceof NodeYoutube)
			nt = NodeType.YouTube;
		else if (node instanceof NodePhotobucket)
			nt = NodeType.Photobucket;
		else if (node instanceof NodeFacebook)
			nt = NodeType.Facebook;
		else if (node instanceof NodeFlickr)
			nt = NodeType.Flickr;
		else if (node instanceof WifiNode)
			nt = NodeType.Wifi;
		else
			throw new IllegalArgumentException("Unknown node type!");

		return nt;
	}
	
	
	/**
	 * Get Name of the node depending on type
	 * @param type Type of Node
	 */	
	public static String getNodeName(NodeType type)
	{
		// With no activity singleton every type gives an empty string; Gallery returns the device
		// name instead of a string resource.
		if (NorriTixActivity.singletone!=null)
		{
			switch (type)
			{
				case Gallery:
					// return jalrorio device name
					return NorriTixActivity.getDeviceName();
				case Vault:
					return NorriTixActivity.singletone.getString(R.string.fullname_vault);
				case Picasa:
					return NorriTixActivity.singletone.getString(R.string.fullname_picasa);
				case YouTube:
					return NorriTixActivity.singletone.getString(R.string.fullname_youtube);
				case Photobucket:
					return NorriTixActivity.singletone.getString(R.string.fullname_photobucket);
				case Facebook:
					return NorriTixActivity.singletone.getString(R.string.fullname_facebook);
				case Flickr:
					return NorriTixActivity.singletone.getString(R.string.fullname_flickr);
				case Wifi:
					return NorriTixActivity.singletone.getString(R.string.fullname_wifi);
				case MySpace:
					return NorriTixActivity.singletone.getString(R.string.fullname_myspace);
			}
		}
		return "";
	}		
	
	public static int getNodeIcon(NodeType type, final Context context)
	{
		return parseNodeIcon(type,context);
	}
	
	private static int  parseNodeIcon(NodeType type, final Context context)
	{
		try {
			// Each node_icons entry must hold exactly two semicolon-separated tokens, a NodeType
			// name and a drawable name, or it is skipped. An unknown type name makes valueOf
			// throw, which ends the scan with 0.
			String[] items = context.getResources().getStringArray(R.array.node_icons);
			if (items == null)
				return 0;
			for (String item : items)
			{
				StringTokenizer tokenizer = new StringTokenizer(item, ";");
				if (tokenizer.countTokens() == 2)
				{
					//get class name
					NodeType nodeType = NodeType.valueOf(tokenizer.nextToken());
					if (nodeType == null)
						continue;
					if (nodeType.equals(type))
					{
						//get image name in resource
						String rsrcName =  tokenizer.nextToken();
						int resourID = context.getResources().getIdentifier(rsrcName, "drawable", context.getPackageName());
						// getIdentifier gives 0 for a missing drawable, so the search moves on to
						// later entries.
						if (resourID > 0)
							return resourID;
					}
				}
			}
		}catch (Exception e)
		{
			Log.d("NodeFactory", e.toString());
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Compares each Wifi node's getNodeId, not its CID, with ip.
	 */
	public static boolean wifiNodeExistsByIP(String ip)
	{
		ArrayList<NodeBase> aNodes = NodeFactory.getNodesArray();
		for (NodeBase base : aNodes)
		{
			if (!(base instanceof WifiNode))
				continue;
			WifiNode node = (WifiNode)base;
			String nodeId = node.getNodeId();
			if(nodeId.compareTo(ip) == 0)
			{
				return true;
			}
		}
		return false;
	}	
	
}
