/*
 * Keeps the new-node items shown in a ListView, and rebuilds the Wi-Fi entries from the login
 * database in a background task. refreshNodeList removes the current Wi-Fi entries and remembers
 * which ones were checked in checkedMachines. It then starts WifiNodeStatusTask, which creates one
 * item per stored machine and inserts each at the top of the list as it is published. A button on
 * each row toggles the checked flag of its item by position, and getView draws the tick from that
 * flag. The items list is the adapter's own backing list, so changes made through addItem or
 * getItems reach the list view.
 */
package com.norritix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritix.core.NewNodeItem;
import com.jalrorio.providers.CustomAsyncTask;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.NodeFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class NewNodesListAdapter
	extends ArrayAdapter<NewNodeItem> {

	/**
	 * This is the same list object handed to ArrayAdapter, so getCount and getItem read it
	 * directly.
	 */
	final ArrayList<NewNodeItem> items;
	final Context context;
	/**
	 * Holds the Wi-Fi properties of machines that were checked before a refresh. It is filled only
	 * when no task is running, and the task reads it to restore those checks.
	 */
	final ArrayList<Properties> checkedMachines;
	
	LayoutInflater li;
	
	public NewNodesListAdapter(Context context,
		ArrayList<NewNodeItem> items) {

		super(context,
			R.layout.new_node_item,
			items);
		
		this.items =
			items;
		
		this.context =
			context;
		
		this.checkedMachines =
			new ArrayList<Properties>();
		
		this.li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	/**
	 * Holds the running refresh task, or null before the first refresh; it is used to refuse a new
	 * refresh while one is in progress.
	 */
	NewNodesListAdapter.WifiNodeStatusTask wifiNodeStatusTask = null;
	
	public void refreshNodeList() {
		
		// A new refresh starts only when no task exists, the last one was cancelled, or it has
		// finished; otherwise the call does nothing.
		if (wifiNodeStatusTask == null ||
			wifiNodeStatusTask.isCancelled() ||
			wifiNodeStatusTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
			
			// remove all wifi nodes and
			// send checked items to the checked machines list

			boolean didRemove = false;
			
			this.checkedMachines.clear();
			
			// Walks from the end so that removing index x does not shift the items still to be
			// visited.
			for (int x=this.items.size()-1; x>=0; x--) {

				NewNodeItem nni = this.items.get(x);
				
				Properties machine = nni.getWifiProperties();

				if (machine != null) {
				
					if (nni.isChecked())
						this.checkedMachines.add(machine);
					
					this.items
						.remove(x);
					
					didRemove = true;

				}
				
			}
			
			if (didRemove)
				this.notifyDataSetChanged();
			
			LoginDatabase ld = 
					new LoginDatabase(
						this.context);
			
			wifiNodeStatusTask = new WifiNodeStatusTask();
			wifiNodeStatusTask
				.execute(ld.iterateList());
			
		}
		
	}

	class WifiNodeStatusTask
		extends CustomAsyncTask<Iterator<Properties>, NewNodeItem, Void> {

		Iterator<Properties> loginDatabaseIterator = null;
		
		public WifiNodeStatusTask() {
			
		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Iterator<Properties> ... loginDatabaseIterator) {

			Iterator<Properties> ldI =
				loginDatabaseIterator[0];
			
			while (ldI.hasNext()) {
				
				Properties machine =
						ldI.next();
				
				// A machine counts as checked unless its "authorized" property is exactly "NO". It
				// also counts as checked when its "id" matches one remembered in checkedMachines.
				boolean auth = !machine.getProperty("authorized").equals("NO");
				
				NewNodeItem nni =
					new NewNodeItem(
						NodeFactory.NodeType.Wifi,
						NewNodesListAdapter.this.context); 
				
				nni.setWifiProperties(machine);

				boolean checked = auth; 
				
				for (Properties checkedMachine : NewNodesListAdapter.this.checkedMachines)
					if (machine.getProperty("id").equals(checkedMachine.getProperty("id")))
						checked = true;

				nni.setChecked(checked);
				
				this.publishProgress(nni);
				
			}
			
			return null;
			
		}

		@Override
		protected void onProgressUpdate(NewNodeItem ... nni) {

			// Inserting at index 0 puts the latest published machine first. As a result the Wi-Fi
			// items appear in the reverse of database order, ahead of the non-Wi-Fi items.
			NewNodesListAdapter.this.items
				.add(0, nni[0]);
			
			NewNodesListAdapter.this.notifyDataSetChanged();
			
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			
		}
		
	}

	/**
	 * Appends without calling notifyDataSetChanged, so the caller must call it for the list view
	 * to show the item.
	 */
	public void addItem(NewNodeItem nni) {
		
		this.items
			.add(nni);
		
	}
	
	public ArrayList<NewNodeItem> getItems() {
		
		return
			this.items;
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NewNodeItem nni =
			this.items.get(position);
		
		// A fresh row is inflated on every call; convertView is not reused.
		View view =
			this.li
				.inflate(
					R.layout.new_node_item,
					null);
		
		ItemHolder itemHolder = new ItemHolder();

		itemHolder.iv =
			(ImageView)
				view.findViewById(R.id.ImageView01);
		
		itemHolder.tv =
			(TextView)
				view.findViewById(R.id.TextView01);
		
		itemHolder.cbIV =
			(ImageView)
				view.findViewById(R.id.ImageView02);
		
		itemHolder.btn =
			(Button)
				view.findViewById(R.id.Button01);
		
		// The row's position is kept in the button's tag so the shared click handler knows which
		// item to toggle.
		itemHolder.btn
			.setTag(new Integer(position));

		boolean checked =
			nni.isChecked();
		
        itemHolder.btn
	        .setOnClickListener(new View.OnClickListener() {
	
	            public void onClick(View v) {
	            	
	                int getPosition =
	                	(Integer)v.getTag();
	
	                NewNodesListAdapter
	                	.this.items
	                		.get(getPosition)
	                		.setChecked(
	                			!NewNodesListAdapter
	                				.this.items
	                					.get(getPosition)
	                					.isChecked());
	
	                // Redraws the rows so that the tick image follows the new checked state.
	                notifyDataSetChanged();
	
	            }
	            
	        });
        
        // set view item holder
        
        view
        	.setTag(
        		itemHolder);
        
        try {
	
			itemHolder
				.iv
					.setBackgroundResource(
						nni.getResource());
			
	        itemHolder
	        	.tv
	        	.setText(
	        		nni.getName());
	        
	        itemHolder
	        	.btn
	        	.setTag(new Integer(position));
	
	        if (nni.isChecked())
	        	
	        	itemHolder
		        	.cbIV
		        		.setBackgroundResource(R.drawable.tick_on);
	        
	        else
	        	
	        	itemHolder
		        	.cbIV
		        		.setBackgroundResource(R.drawable.tick_off);
	        
	        checked= nni.isChecked();
	        
        } catch (Exception ex) {
        	
        }
		
		return view;
		
	}

	private class ItemHolder {
		
		public ImageView iv;
		public TextView tv;
		public Button btn;
		public ImageView cbIV;
		
	}

}
