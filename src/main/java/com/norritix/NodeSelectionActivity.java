/*
 * Lets the user pick one of the nodes NodeFactory currently holds and returns the choice to the
 * calling activity. onCreate turns each node into a hash string of its type and id. The adapter
 * decodes each string back into a type and id and creates a node from them for the row's icon and
 * name. A tap returns that hash string with RESULT_OK under the key of NodeType's class name,
 * while Back returns RESULT_CANCELED.
 */
package com.norritix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
*****************************
* Node selection activity
*****************************
*/
public class NodeSelectionActivity extends Activity {
	ListView mNodeList;
	
	private class NodeSelectionListAdapter extends ArrayAdapter<String>{
		public NodeSelectionListAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent){
			// Reuses a recycled row when the list offers one and otherwise inflates
			// node_selection_item.
			View v  = (convertView == null) ?
					LayoutInflater.from(getContext()).inflate(R.layout.node_selection_item, null) :
					convertView;
			if (v != null){
				String sNodeTag = getItem(position);
				NodeFactory.NodeType nodeType = NodeFactory.GetTypeFromHash(sNodeTag);
				String sNodeId = NodeFactory.GetIdFromHash(sNodeTag);
				// A node is created from the decoded type and id on every call, only to read its
				// name and icon.
				NodeBase node = NodeFactory.createNode(nodeType, sNodeId, getContext(), null);
				ImageView nodeIcon = (ImageView) v.findViewById(R.id.NodeSelectionItemIcon);
				TextView nodeLabel = (TextView) v.findViewById(R.id.NodeSelectionItemLabel);
				
				if (nodeIcon != null)
					nodeIcon.setImageResource(NodeFactory.getNodeIcon(NodeFactory.getNodeType(node), NodeSelectionActivity.this));
				if (nodeLabel != null)
					nodeLabel.setText(node.getNodeNameString());
			}
			return v;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.node_selection);
		mNodeList = (ListView)findViewById(R.id.NodeSelectionListView);
		if (mNodeList != null){
			List<String> nodesNames = new ArrayList<String>();
			HashMap<String, NodeBase> mapNodes = NodeFactory.getNodes();
			// Row order follows the map's iteration order, which HashMap does not define.
			Iterator<NodeBase> iter = mapNodes.values().iterator();
			while (iter.hasNext()){
				NodeBase node = iter.next();
				nodesNames.add(NodeFactory.CreateHash(NodeFactory.getNodeType(node), node.getNodeId()));
			}
			mNodeList.setAdapter(new NodeSelectionListAdapter(this, R.layout.node_selection_item, 0, nodesNames));
			mNodeList.setOnItemClickListener(mNodeListItemClickListener);
		}
	}

	AdapterView.OnItemClickListener mNodeListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent resultIntent = new Intent();
			// The extra holds the same type-and-id hash built in onCreate, so it can be decoded
			// with NodeFactory.GetTypeFromHash and GetIdFromHash, as the adapter does.
			resultIntent.putExtra(NodeFactory.NodeType.class.getName(), parent.getAdapter().getItem(position).toString());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	};
	
	@Override
	public void onBackPressed() {
		// Sets the cancelled result before the default handling finishes the activity.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
}
