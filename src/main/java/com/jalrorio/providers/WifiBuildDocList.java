/*
 * Loads the document listing from the node's WifiAPI in ranged batches and adds each JSON entry as
 * a DocumentItem to the node's shared documentList. One request reads the total, then the loop
 * fetches inclusive index ranges and publishes progress so the GUI gets DocumentListUpdated
 * notices while items arrive. When the batches end, the list is sorted by title, ignoring case.
 * Cancelling sets documentList to null, and the loop checks for that null before each add and
 * stops.
 */
package com.jalrorio.providers;

import android.util.Log;

import com.norritix.core.PathUtils;
import com.jalrorio.wifi.WifiAPI;
import com.jalrorio.wifi.WifiList;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiBuildDocList extends CustomAsyncTask<Void,Void,Void>
{
	/**
	 * Source of the API and owner of the list being filled; the task keeps no list of its own.
	 */
	private WifiNode node;
	protected WifiBuildDocList(WifiNode n)
	{
		node = n;
	}
    @Override
    protected Void doInBackground(Void... params) 
    {
		WifiAPI api = node.getAPI();
		try 
		{
			int from = 0;
			boolean showedInitialProgress = false;

			// find out how many documents there are
			String req = api.ListDocuments ();
			String resp = api.Send (req);
			JSONObject json = new JSONObject(resp);
			// The "to" of the unbounded listing is taken as the last index, so the ranges below
			// include it.
			int total = json.getInt ("to");
            Log.d("Jalrorio", "WifiBuildDocList total documents " + total);


			int batchSize = 20;
			
			int iNumErrors = 0;
			// Each range is from..from+20, cut to total, so a batch spans up to 21 indices: with
			// total 45 the requests are 0-20, 21-41 and 42-45, and then from becomes 46. A failed
			// send or parse leaves from unchanged, so the same range is retried.
			while (from <= total && iNumErrors < 3)
			{
				int to = from + batchSize;
				if (to > total)
					to = total;
				
				req = api.ListDocuments (from, to);
				try
                {
					resp = api.Send (req);
					json = new JSONObject(resp);
                }
                catch(Exception e)
                {
                	iNumErrors++;
                	Log.e("Jalrorio", "Load Wifi Documents, num errors "+String.valueOf(iNumErrors));
                	e.printStackTrace();
                	continue;
                }
                // A good reply resets the count, so only three failures in a row end the load.
                iNumErrors=0;
				
				int first = json.getInt ("from");
				int last = json.getInt ("to");
				String sList = json.getString ("documents");
				
				WifiList list = new WifiList (sList);
				// Entries follow the first..last the server reports, at list position i-first, not
				// the range that was asked for.
				for (int i=first;i<=last;i++)
				{
					JSONObject item = (JSONObject)list.get (i-first);
					
					DocumentItem document = new DocumentItem(node);
					document.setID(item.getInt("item"));
					
					String filepath = item.getString ("filepath");
					String path = api.HTTPFromFilePath (filepath);
		            document.setUri(filepath);
		            document.setExtension(PathUtils.getExtension(URLDecoder.decode(filepath)));
		            document.setStreamingUri(path);
		            document.setThumbnailUri(api.ThumbRequestFromFilePath (filepath, "document"));
		            document.setDocType(PathUtils.GetFilename(URLDecoder.decode(filepath)));
		            document.setFileSize(item.getLong("filesize"));
		            long lDate = item.getLong("date");
		            document.setDate(lDate);
		            
		            String title = "";
		            if(item.has("title"))
		            {
		            	title = URLDecoder.decode(item.getString("title"));
		            }
		            
		            // A missing or empty title falls back to the file title taken from the decoded
		            // path.
		            if(title==null || title.length()==0)
		            	title = PathUtils.GetFileTitle (URLDecoder.decode(filepath));

		            document.setTitle(title);
		            
		            if(node.documentList==null) 
		            {
		            	Log.d("Jalrorio", "WifiBuildDocumentList before adding item to list and list is null");
		            	return null;
		            }
		            
		            synchronized(node.documentList)
		            {
		            	node.documentList.add(document);
		            }
				}
				
	            if(node.documentList!=null)
				{
	            	// The first batch always publishes; later ones publish only while count() is
	            	// under 101, so a long listing sends a few early updates and then waits for
	            	// onPostExecute.
	            	if(!showedInitialProgress || node.documentList.count() < 101) //send them over in consecutive batches
					{
	                	publishProgress();
	                	showedInitialProgress = true;
					}
				}
	            from = to + 1;
			}
			if(node.documentList!=null && node.documentList.getList().size()>0)
			{
				// The sort holds the same lock the callbacks take, so a notification never runs
				// while the list is being reordered.
				synchronized(node.documentList)
				{
					ArrayList<ContentItem> list = node.documentList.getList();
					Collections.sort(list, new Comparator<ContentItem>(){
						 @Override
						 public int compare(ContentItem item1, ContentItem item2)
						 { 
							 return item1.getTitle().compareToIgnoreCase(item2.getTitle());
						 }
					 });
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return(null);
    }

    @Override
    protected void onPreExecute()
    {
    	node.setMediaLoading(ContentItem.ContentType.Document, true, false);
    	Log.i("Jalrorio", "Wifi:  start loading docs at "+System.currentTimeMillis());
    }
    @Override
    protected void onCancelled()
    {
    	super.onCancelled();
    	// Nulling the list is what stops doInBackground at its next null check.
    	node.documentList = null;
    	node.setMediaLoading(ContentItem.ContentType.Document, false, false);
    }
    @Override
    protected void onProgressUpdate(Void... values)
    {
    	if(node.documentList!=null)
		{
    		synchronized(node.documentList)
    		{
    			// Sent with false here and with true from onPostExecute once loading ends.
    			node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.DocumentListUpdated,node, false));
    		}
		}
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
        // Loading ends with the third argument true here, while onCancelled passes false.
        node.setMediaLoading(ContentItem.ContentType.Document, false, true);

        int num = 0;
        if(node.documentList!=null)
		{
        	synchronized(node.documentList)
        	{
        		node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.DocumentListUpdated,node, true));
        	}
	        num = node.documentList.getList().size();
		}
        
        Log.i("Jalrorio", "Wifi: "+num +" docs items loaded at "+System.currentTimeMillis());
    }
}
