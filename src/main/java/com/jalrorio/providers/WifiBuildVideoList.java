/*
 * Loads the node's videoList from the WifiAPI in ranged batches and turns each entry into a
 * playable VideoItem with a thumbnail request. Title, album, artist and duration are optional,
 * each read only when its key is present. While it loads, progress sends VideoListUpdated notices.
 * After the loop the list is sorted newest first, and after the final notice the node loads its
 * video playlists. A cancel nulls videoList, which the loop checks before each add.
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

public class WifiBuildVideoList extends CustomAsyncTask<Void,Void,Void>
{
	private WifiNode node;
	protected WifiBuildVideoList(WifiNode n)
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
			// find out how many videos there are
			String req = api.ListVideos ();
			String resp = api.Send (req);
			JSONObject json = new JSONObject(resp);
    		
			// The "to" field gives the last index, and each range below includes both its ends.
			int total = json.getInt ("to");
            Log.d("Jalrorio", "WifiBuildVideoList total videos " + total);
			
			int batchSize = 20;
			int iNumErrors = 0;
			// Each request covers from..from+20, cut to total, so a total of 30 takes two
			// requests, 0-20 and 21-30. A failed send or parse does not move from, so that range
			// is sent again; three failures in a row end the loop.
			while (from <= total && iNumErrors < 3)
			{
				int to = from + batchSize;
				if (to > total)
					to = total;
				
				req = api.ListVideos (from, to);
				try
                {
					resp = api.Send (req);
					json = new JSONObject(resp);
                }
                catch(Exception e)
                {
                	iNumErrors++;
                	Log.e("Jalrorio", "Load Wifi Video, num errors "+String.valueOf(iNumErrors));
                	e.printStackTrace();
                	continue;
                }
                // One good reply resets the count, so failures must be back to back to stop the
                // load.
                iNumErrors=0;
				
				int first = json.getInt ("from");
				int last = json.getInt ("to");
				String sList = json.getString ("videos");
				
				WifiList list = new WifiList (sList);
				// Indices follow the from..to that the server returns, with list position i-first.
				for (int i=first;i<=last;i++)
				{
					JSONObject item = (JSONObject)list.get (i-first);
					
					VideoItem video = new VideoItem(node);
					video.setID(item.getInt("item"));
					
					String filepath = item.getString ("filepath");
					video.setUri(filepath);
					video.setExtension(PathUtils.getExtension(URLDecoder.decode(filepath)));
					video.setThumbnailUri(api.ThumbRequestFromFilePath (filepath, "video"));
					video.setMimeType(URLDecoder.decode(item.getString("mimetype")));
					video.setFileSize(item.getLong("filesize"));
					long lDate = item.getLong("date");
		            video.setDate(lDate);
					
		            String title = "";
		            // A missing or empty title falls back to the file title of the decoded path.
		            if(item.has("title"))
		            {
		            	title = URLDecoder.decode(item.getString("title"));
		            }
		            if(title==null || title.length()==0)
		            {
		            	title = PathUtils.GetFileTitle (URLDecoder.decode(filepath));
		            }
		            video.setTitle(title);
                	
		            // These keys are optional; when one is absent its setter is not called and the
		            // item keeps its default.
		            if(item.has("album"))
		            	video.setAlbum(URLDecoder.decode(item.getString("album")));
		            if(item.has("artist"))
		            	video.setArtist(URLDecoder.decode(item.getString("artist")));
		            if(item.has("duration"))
		            	video.setDuration(item.getLong("duration"));
		            
		            video.setPlayable(true);
		            
		            // A cancel nulls videoList, so the task returns here without adding the item.
		            if(node.videoList==null) 
		            {
                        Log.d("Jalrorio", "WifiBuildVideoList before adding item to list and list is null");
                        return(null);
		            }
                	
                	synchronized(node.videoList)
                    {
                		node.videoList.add(video);
                    }
				}
				
	            if(node.videoList!=null)
				{
	            	// The first batch always notifies; later ones do only while count() is under
	            	// 101.
	            	if(!showedInitialProgress || node.videoList.count() < 101)
					{
	                	publishProgress();
	                	showedInitialProgress = true;
					}
				}
	            from = to + 1;
			}
			if(node.videoList!=null && node.videoList.getList().size()>0)
			{
				synchronized(node.videoList)
				{
					ArrayList<ContentItem> list = node.videoList.getList();
					Collections.sort(list, new Comparator<ContentItem>(){
						 @Override
						 public int compare(ContentItem item1, ContentItem item2)
						 { 
							 VideoItem pi1 = (VideoItem)item1;
							 VideoItem pi2 = (VideoItem)item2;
							 // Returning 1 when pi1 is older moves later dates to the front, so
							 // the newest video comes first.
							 if(pi1.getDate().before(pi2.getDate()))
								 return 1;
							 else if(pi1.getDate().after(pi2.getDate()))
								 return -1;
							 else
								 return 0;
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
    	node.setMediaLoading(ContentItem.ContentType.Video, true, false);
    	Log.i("Jalrorio", "Wifi:  start loading videos at "+System.currentTimeMillis());
    }
    @Override
    protected void onCancelled()
    {
    	super.onCancelled();
    	// The null list makes doInBackground return at its next check.
    	node.videoList = null;
    	node.setMediaLoading(ContentItem.ContentType.Video, false, false);
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
    	if(node.videoList!=null)
		{
    		synchronized(node.videoList)
    		{
    			// Sent with false during loading; onPostExecute sends its notice with true.
    			node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated,node, false));
    		}
		}
    }

    @Override
    protected void onPostExecute(Void result) 
    {
    	int num = 0;
        if(node.videoList!=null)
		{
        	synchronized(node.videoList)
        	{
        		node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated,node, true, true));
                // Playlists load after the final notice and inside the lock, so they see the
                // sorted list.
                node.loadVideoPlaylists();
        	}
	        num = node.videoList.getList().size();
		}
        
        Log.i("Jalrorio", "Wifi: "+num +" video items loaded at "+System.currentTimeMillis());
    }
}
