/*
 * Presents a shared list of NodeBase objects as an expandable list: each node is a group row with
 * cancel and restart buttons, and its children are transfer items showing a title, a status text
 * and a progress bar. Child lookups go through getTransferQueue, getTransferCallback,
 * isInFailedState and currentItemSlots, which choose between a node's active and failed transfer
 * state. Accessors lock the nodes list so they are serialized with other code locking that list;
 * getChildView locks NodeFactory.getNodes() instead. The cancel and restart listeners change the
 * node and then invalidate the data set so the list is rebuilt.
 */
package com.norritix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.TransferCallback;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Queue;

/**
 * One group per node. In normal state, child 0 is the item being transferred, if any, and the queued items
 * follow. In failed state, children map straight onto the failed queue.
 */
public class TransferQueueListAdapter extends BaseExpandableListAdapter {
	/**
	 * The caller's list itself is kept, not a copy, so additions and removals elsewhere appear on
	 * the next rebuild.
	 */
	ArrayList<NodeBase> nodes;
    LayoutInflater mLayoutInflater;
    
	public TransferQueueListAdapter(Context context, ArrayList<NodeBase> nodes) {
        synchronized(nodes)	{
            this.nodes = nodes;		
        }
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	/**
	 * Prefers the active queue and falls back to the failed queue; null when the node has neither.
	 */
	private Queue<ContentItem> getTransferQueue(int groupPosition)	{
		return (nodes.get(groupPosition).getTransferQueue() != null ? 
				nodes.get(groupPosition).getTransferQueue() : 
					(nodes.get(groupPosition).getFailedTransferQueue() != null ? 
					  nodes.get(groupPosition).getFailedTransferQueue() : null));
	}
	
	/**
	 * Same preference as getTransferQueue: the active callback, then the failed one, otherwise
	 * null.
	 */
	private TransferCallback getTransferCallback(int groupPosition)	{
		return (nodes.get(groupPosition).getTransferCallback() != null ? 
				nodes.get(groupPosition).getTransferCallback() : 
					(nodes.get(groupPosition).getFailedTransferCallback() != null ? 
					  nodes.get(groupPosition).getFailedTransferCallback() : null));
	}
	
	/**
	 * Failed whenever a failed-transfer callback exists, even if an active callback is also
	 * present.
	 */
	private boolean isInFailedState(int groupPosition)	{
		return nodes.get(groupPosition).getFailedTransferCallback() != null;
	}
	
	/**
	 * 1 only outside failed state when the callback has a current item, shifting queue indexes by
	 * one: with a current item and 3 queued, there are 4 children and child 2 is queue element 1.
	 */
	private int currentItemSlots(int groupPosition)	{
		TransferCallback tc = getTransferCallback(groupPosition);
		return (!isInFailedState(groupPosition) && tc != null && tc.getItem() != null) ? 1 : 0;
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each lookup takes a fresh toArray snapshot; an out-of-range index or a missing queue
		// throws, is logged and yields null.
		try	{
			synchronized(nodes)	{
				if (isInFailedState(groupPosition))	{
					// Failed state has no current-item slot, so child positions index the failed
					// queue directly.
					return nodes.get(groupPosition).getFailedTransferQueue().toArray()[childPosition];
				}	else	{
					if (childPosition < currentItemSlots(groupPosition))	{
				      	return getTransferCallback(groupPosition) != null ? 
				      			getTransferCallback(groupPosition).getItem() : null;
					}	else
						return getTransferQueue(groupPosition) != null ? 
								getTransferQueue(groupPosition).toArray()[childPosition - currentItemSlots(groupPosition)] : null;
				}	
			}
		}	catch(Exception e)	{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		try	{
			synchronized(nodes)	{
				if (isInFailedState(groupPosition))	{
					Object child = nodes.get(groupPosition).getFailedTransferQueue().toArray()[childPosition];
					if (child instanceof ContentItem)	{
						ContentItem item = (ContentItem)child;
						return item.getID();						
					}
				}	else	{
					if (childPosition < currentItemSlots(groupPosition))	{
					  	if ((getTransferCallback(groupPosition) != null) && 
					  			(getTransferCallback(groupPosition).getItem() != null))	
					      	return getTransferCallback(groupPosition).getItem().getID();
					}	else	{
						if (getTransferQueue(groupPosition) != null)	{
							Object child = getTransferQueue(groupPosition).toArray()[childPosition - currentItemSlots(groupPosition)];
							if (child instanceof ContentItem)	{
								ContentItem item = (ContentItem)child;
								return item.getID();						
							}
						}
					}
				}	
			}
		}	catch(Exception e)	{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Locks NodeFactory.getNodes() here, while the getChild call below also locks nodes.
		synchronized(NodeFactory.getNodes()) {
	        View v = convertView;
	        if (v == null) {
	            v = mLayoutInflater.inflate(R.layout.transfer_queue_child_item, null);
	        }

	        TextView tvTitle = (TextView)v.findViewById(R.id.TransferQueueItemTitle);
	        TextView tvStatus = (TextView)v.findViewById(R.id.TransferQueueItemStatus);
	        ProgressBar pbProgress = (ProgressBar) v.findViewById(R.id.TransferQueueItemProgress);
	        
	        try	{
	        	ContentItem item = (ContentItem) getChild(groupPosition, childPosition);
	            if (item != null)	{
	            	String sTitle = item.getTitle();
	            	
			    	// An untitled item shows the last URI path segment; if it holds an encoded
			    	// slash it is URL-decoded, cut to its last segment and trimmed at the first &.
			    	// For ".../get?f=a%2Fsong.mp3&x=1" this gives "song.mp3".
			    	if (sTitle.length() == 0)	{
			    		String fName = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
			    		if (fName.contains("%2F") || fName.contains("%2f"))	{
			    			fName = URLDecoder.decode(fName);
			    			fName = fName.substring(fName.lastIndexOf('/') + 1);
			    			if (fName.contains("&"))
			    				fName = fName.substring(0, fName.indexOf("&"));
			    		}
			    		sTitle = fName;
			    	}
			    	tvTitle.setText(sTitle);
			    	ContentItem tcItem = getTransferCallback(groupPosition) != null ? getTransferCallback(groupPosition).getItem() : null;
			    	// The current item is recognised by reference identity with the callback's
			    	// item, not by ID.
			    	boolean isCurrentItem = (item == tcItem);
			    	if (isInFailedState(groupPosition))	{
			    		// In failed state the callback's item, or every item when there is none,
			    		// reads Failed; other items read Suspended.
			    		tvStatus.setText(isCurrentItem || (tcItem == null) ? "Failed" : "Suspended");
			    		pbProgress.setVisibility(View.GONE);
			    	}	else	{
			    		tvStatus.setText(isCurrentItem ? 
			    				(getTransferCallback(groupPosition).isCancelled() ? 
			    					"Cancelling" : "Transferring") 
			    				: "Pending");
			    		if (isCurrentItem)	{
			    			pbProgress.setVisibility(View.VISIBLE);
			    	    	float percent = 0f;
			    	    	// Progress is bytes transferred over file size times 100, rounded: 512
			    	    	// of 2048 bytes shows 25; a size of 0 leaves 0.
			    	    	if (item.getFileSize() > 0)	{
			    		    	percent = (float)(getTransferCallback(groupPosition).getBytesTransferred()) /
		                                (float)(item.getFileSize()) * 100f;
			    	    	}
			    	    	pbProgress.setProgress(Math.round(percent));	    		
			    		}
			    		else
			    			pbProgress.setVisibility(View.GONE);
			    	}
	            }
	        }
	        catch(Exception ex)	{
	        	ex.printStackTrace();
	        }
	        return v;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		synchronized(nodes)	{
			// Queue size plus the current-item slot, matching the mapping in getChild outside
			// failed state.
			int size = getTransferQueue(groupPosition) != null ? getTransferQueue(groupPosition).size() : 0;
			size += currentItemSlots(groupPosition);
			return size;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		synchronized(nodes)	{
			return nodes.get(groupPosition);
		}
	}

	@Override
	public int getGroupCount() {
		synchronized(nodes)	{
			return nodes.size();
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group reports ID 0; hasStableIds below returns false.
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.transfer_queue_item, null);
        }

        ImageView iv = (ImageView)v.findViewById(R.id.TransferQueueNodeIcon);
        TextView tv = (TextView)v.findViewById(R.id.TransferQueueNodeName);
        
        Button bCancel = (Button)v.findViewById(R.id.CancelTransferButton);
        if (bCancel != null)	{
        	synchronized(nodes)	{
	        	// Shown, enabled and clickable only when the node reports a pending or failed
	        	// transfer; the tag holds the node type.
	        	boolean showCancelButton = (nodes.get(groupPosition) != null) && nodes.get(groupPosition).pendingOrFailedTransferExists();
	        	bCancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
	        	bCancel.setEnabled(showCancelButton);
	        	bCancel.setClickable(showCancelButton);
	        	bCancel.setTag(NodeFactory.getNodeType(nodes.get(groupPosition)));
	        	// A new listener is set on every call, so a recycled row acts on the group it now
	        	// shows; groupPosition is captured for the click.
	        	bCancel.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						synchronized(nodes)	{
							nodes.get(groupPosition).cancelTransfer();
							notifyDataSetInvalidated();
						}
					}
				});            		
        	}
        }
        
        Button bRestart = (Button)v.findViewById(R.id.RestartTransferButton);
        if (bRestart != null)	{
        	synchronized(nodes)	{
	        	// Shown only when the node has a failed-transfer thread to restart.
	        	boolean showRestartButton = (nodes.get(groupPosition) != null) && 
	        			(nodes.get(groupPosition).getFailedTransferThread() != null);
	        	bRestart.setVisibility(showRestartButton ? View.VISIBLE : View.GONE);
	        	bRestart.setTag(NodeFactory.getNodeType(nodes.get(groupPosition)));
	        	bRestart.setEnabled(showRestartButton);
	        	bRestart.setClickable(showRestartButton);
	        	bRestart.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						synchronized(nodes)	{
							nodes.get(groupPosition).restartFailedTransfer();
							notifyDataSetInvalidated();
						}
					}
				});            		
        	}
        }

        try	{
			NodeBase node = (NodeBase)getGroup(groupPosition);

			iv.setBackgroundResource(node.getNodeIcon());
			String nodeName = node.getFullNodeNameString();
			// An empty full name falls back to the node type's string; exceptions here are only
			// logged, leaving the row partly filled.
			if (nodeName.length() == 0)
				nodeName = node.getNodeType().toString();
			tv.setText(nodeName);
        }
        catch(Exception ex)	{
        	ex.printStackTrace();
        }
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
