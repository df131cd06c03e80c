/*
 * Loads the node's photoList from the WifiAPI in inclusive batches of up to 21 indices and turns
 * each entry into a PhotoItem. Progress callbacks send PictureListUpdated notices while it loads.
 * At the end the list is sorted newest first. An exception that escapes doInBackground sets
 * failed, and onPostExecute then drops the list as onCancelled does instead of announcing it and
 * loading albums.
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

public class WifiBuildPhotoList extends CustomAsyncTask<Void,Void,Void>
{
	private WifiNode node;
	/**
	 * Set only by the outer catches: a bad first request, a bad entry or a failed sort. Three
	 * batch failures in a row end the loop without setting it.
	 */
	private boolean failed = false;
	protected WifiBuildPhotoList(WifiNode n)
	{
		node = n;
	}
    @Override
    protected Void doInBackground(Void... params) 
    {
		WifiAPI api = node.getAPI();
		try 
		{
			boolean showedInitialProgress = false;

			// find out how many photos there are
			String req = api.ListPhotos ();
			String resp = api.Send (req);
			JSONObject json = new JSONObject(resp);
			// The "to" value is the highest index; each range below includes its ends.
			int total = json.getInt ("to");
            Log.d("Jalrorio", "WifiBuildPhotoList total photos " + total);
			int from = 0;
			
			int batchSize = 20;
			
			int iNumErrors = 0;
			// With total 50 the ranges are 0-20, 21-41 and 42-50. A failed batch keeps from as it
			// is, so that range is asked for again.
			while (from <= total && iNumErrors < 3)
			{
				int to = from + batchSize;
				if (to > total)
					to = total;
				
				req = api.ListPhotos (from, to);
				try
                {
					resp = api.Send (req);
					json = new JSONObject(resp);
                }
                catch(Exception e)
                {
                	iNumErrors++;
                	Log.e("Jalrorio", "Load Wifi Photos, num errors "+String.valueOf(iNumErrors));
                	e.printStackTrace();
                	continue;
                }
                iNumErrors=0;
                
				int first = json.getInt ("from");
				int last = json.getInt ("to");
                
				String sList = json.getString ("photos");
				
				WifiList list = new WifiList (sList);
				// The items follow the server's from..to, at position i-first.
				for (int i=first;i<=last;i++)
				{
					JSONObject item = (JSONObject)list.get (i-first);
					PhotoItem photo = new PhotoItem(node);
					photo.setID(item.getInt("item"));
					
					String filepath = item.getString ("filepath");
					photo.setUri(filepath);
					photo.setExtension(PathUtils.getExtension(URLDecoder.decode(filepath)));
					photo.setMimeType(URLDecoder.decode(item.getString("mimetype")));
					photo.setFileSize(item.getLong("filesize"));
					// Unlike documents and videos, title is read without has(), so a photo entry
					// with no title key throws and marks the whole load failed.
					String title = URLDecoder.decode(item.getString("title"));
		            if(title==null || title.length()==0)
		            {
		            	title = PathUtils.GetFileTitle (URLDecoder.decode(filepath));
		            }
		            photo.setTitle(title);
		            long lDate = item.getLong("date");
		            photo.setDate(lDate);
		            
		            // A cancel nulls photoList, so the task returns here rather than add to a
		            // dropped list.
		            if(node.photoList==null)
                	{
                        Log.d("Jalrorio", "WifiBuildPhotoList before adding item to list and list is null");
                        return(null);
                	}

                	synchronized(node.photoList)
                    {
                		node.photoList.add(photo);
                    }
				}
				
				if(node.photoList!=null)
				{
					// The first batch always notifies; later batches notify only while count() is
					// under 101.
					if(!showedInitialProgress || node.photoList.count() < 101)
					{
						publishProgress();
						showedInitialProgress = true;
					}
				}
				from = to + 1;
			}
			if(node.photoList!=null && node.photoList.getList().size()>0)
			{
				synchronized(node.photoList)
				{
					ArrayList<ContentItem> list = node.photoList.getList();
					Collections.sort(list, new Comparator<ContentItem>(){
						 @Override
						 public int compare(ContentItem item1, ContentItem item2)
						 { 
							 PhotoItem pi1 = (PhotoItem)item1;
							 PhotoItem pi2 = (PhotoItem)item2;
							 // Returning 1 when pi1 is older puts later dates first; equal dates
							 // keep their relative order, since Collections.sort is stable.
							 if(pi1._getDate().before(pi2._getDate()))
								 return 1;
							 else if(pi1._getDate().after(pi2._getDate()))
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
			failed = true;
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			failed = true;
			e.printStackTrace();
		}
		return(null);
    }

    @Override
    protected void onPreExecute()
    {
    	node.setMediaLoading(ContentItem.ContentType.Photo, true, false);
    	Log.i("Jalrorio", "Wifi:  start loading photos at "+System.currentTimeMillis());
    }
    @Override
    protected void onCancelled()
    {
    	super.onCancelled();
    	// The null list is what the loop's check picks up to stop adding.
    	node.photoList = null;
    	node.setMediaLoading(ContentItem.ContentType.Photo, false, false);
    }
    
    @Override
    protected void onProgressUpdate(Void... values)
    {
    	if(node.photoList!=null)
		{
    		synchronized(node.photoList)
    		{
    			node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated,node, false));
    		}
		}
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
    	if(failed)
    	{
    		// A failed load is dropped as a cancel is, so no partial list is announced as final.
    		node.photoList = null;
    		node.setMediaLoading(ContentItem.ContentType.Photo, false, false);
    		Log.i("Jalrorio", "Wifi: photo loading failed at "+System.currentTimeMillis());
    		return;
    	}
    	int num = 0;
        if(node.photoList!=null)
		{
        	synchronized(node.photoList)
        	{
        		// Albums load after the final notice, inside the lock, so they work from the
        		// sorted and complete list.
        		node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated,node, true, true));
                node.loadPhotoAlbums();
        	}
	        num = node.photoList.getList().size();
		} 
        
        Log.i("Jalrorio", "Wifi: "+num +" photo items loaded at "+System.currentTimeMillis());
    }
}
