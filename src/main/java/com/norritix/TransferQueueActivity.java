/*
 * Shows each node's transfer queue as one group of an expandable list. On first creation the node
 * list comes from NodeFactory, and each node is recorded as a hash of its type and id. After
 * re-creation, the nodes are rebuilt from those saved hashes. Groups with pending or failed
 * transfers start expanded, and each node's transfer callback is handed the adapter. onDestroy
 * rebuilds the nodes from the same hashes to clear that link again.
 */
package com.norritix;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;

import com.norritix.core.TransferQueueListAdapter;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;

import java.util.ArrayList;
import java.util.Timer;

public class TransferQueueActivity extends ExpandableListActivity {

	BaseExpandableListAdapter mAdapter;
	Timer mTimer;
	Handler mHandler = new Handler();
	ArrayList<String> nodeStrings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transfer_queue);
		ArrayList<NodeBase> nodes=null;
		
		if(savedInstanceState == null)
		{
			nodeStrings = new ArrayList<String>();
			nodes=NodeFactory.getNodesArray();
			for(NodeBase node : nodes)
			{
				nodeStrings.add(NodeFactory.CreateHash(NodeFactory.getNodeType(node), node.getNodeId()));
			}
		}
		else
		{
			nodes = new ArrayList<NodeBase>();
			if(savedInstanceState.containsKey("nodeString"))
			{
				nodeStrings = (ArrayList<String>)savedInstanceState.getSerializable("nodeString");
			}
			if(nodeStrings!=null)
			{
				// Node creation uses the main activity instance when it exists, otherwise the
				// application context.
				Context context = NorriTixActivity.singletone != null? NorriTixActivity.singletone : getApplicationContext();

				for(String sNodeString : nodeStrings)
				{
					NodeType type = NodeFactory.GetTypeFromHash(sNodeString);
					String sNodeId = NodeFactory.GetIdFromHash(sNodeString);
					NodeBase node=NodeFactory.createNode(type, sNodeId, context, null);				
					nodes.add(node);
				}
			}
		}
		if(nodes!=null)
		{
			mAdapter = new TransferQueueListAdapter(this, nodes); 
			getExpandableListView().setAdapter(mAdapter);
			// Group i is treated as nodes.get(i) when deciding which groups to expand.
			for(int i=0;i<nodes.size();i++)
			{
				if(nodes.get(i).pendingOrFailedTransferExists())
				{
					getExpandableListView().expandGroup(i);		                   		   
				}
				if(nodes.get(i).getTransferCallback()!=null)
				{
					// Gives the node's transfer callback this adapter until onDestroy clears it.
					nodes.get(i).getTransferCallback().setTransferActivityAdapter((TransferQueueListAdapter)mAdapter);
				}
			}
		}		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		if(nodeStrings!=null)
			outState.putSerializable("nodeString", nodeStrings);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy()
	{
		// Nodes are recreated from the saved hashes instead of being kept in a field; each
		// callback found through them has its adapter link cleared.
		ArrayList<NodeBase> nodes = new ArrayList<NodeBase>();
		Context context = getApplicationContext();
		for(String sNodeString : nodeStrings)
		{
			NodeType type = NodeFactory.GetTypeFromHash(sNodeString);
			String sNodeId = NodeFactory.GetIdFromHash(sNodeString);
			NodeBase node=NodeFactory.createNode(type, sNodeId, context, null);				
			nodes.add(node);
		}

		for(int i=0;i<nodes.size();i++)
		{
			if(nodes.get(i).getTransferCallback()!=null)
			{
				nodes.get(i).getTransferCallback().clearTransferActivityAdapter();
			}
		}
		super.onDestroy();
	}
	
}
