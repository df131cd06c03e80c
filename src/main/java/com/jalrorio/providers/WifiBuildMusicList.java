/*
 * Builds the node's musicList from the WifiAPI in batches of up to 21 indices and turns each JSON
 * entry into a playable SongItem with tags and a 320x320 album-art request. Progress callbacks
 * send MusicListUpdated notices while it loads. Unlike the other lists, the songs are not sorted.
 * After the final notice the node loads its music playlists. Cancelling nulls musicList, which
 * makes the loop return.
 */
package com.jalrorio.providers;

import android.util.Log;

import com.norritix.core.PathUtils;
import com.jalrorio.wifi.WifiAPI;
import com.jalrorio.wifi.WifiList;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiBuildMusicList extends CustomAsyncTask<Void,Void,Void>
{
	private WifiNode node;
	protected WifiBuildMusicList(WifiNode n)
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

			// find out how many songs there are
			String req = api.ListMusic ();
			String resp = api.Send (req);
			JSONObject json = new JSONObject(resp);
			// Used as the last index to fetch: with total 20 a single request for 0-20 covers it,
			// and from then becomes 21.
			int total = json.getInt ("to");
            Log.d("Jalrorio", "WifiBuildMusicList total music " + total);
			
			int batchSize = 20;
			
			int iNumErrors = 0;
			// A failed batch is sent again with the same range, and three failures in a row end
			// the loop with the items gathered so far.
			while (from <= total && iNumErrors < 3)
			{
				int to = from + batchSize;
				if (to > total)
					to = total;
				
				req = api.ListMusic (from, to);
				try
                {
					resp = api.Send (req);
					json = new JSONObject(resp);
                }
                catch(Exception e)
                {
                	iNumErrors++;
                	Log.e("Jalrorio", "Load Wifi Music, num errors "+String.valueOf(iNumErrors));
                	e.printStackTrace();
                	continue;
                }
                iNumErrors=0;

				int first = json.getInt ("from");
				int last = json.getInt ("to");
				String sList = json.getString ("music");
				
				WifiList list = new WifiList (sList);
				// The loop runs over the server's from..to, not the range that was asked for, with
				// list index i-first.
				for (int i=first;i<=last;i++)
				{
					JSONObject item = (JSONObject)list.get (i-first);
					
					
					SongItem song = new SongItem(node);
					song.setID(item.getInt("item"));
		            // Every tag below is read without a has() check, so each entry must carry all
		            // of them; a missing key throws JSONException, which the outer catch takes,
		            // ending the load.
		            song.setUri(item.getString("filepath"));
		            song.setExtension(PathUtils.getExtension(URLDecoder.decode(item.getString("filepath"))));
		            song.setMimeType(URLDecoder.decode(item.getString("mimetype")));
		            song.setFileSize(item.getLong("filesize"));
		            String titleReceived = item.getString("title");
		            String title;
		            // An empty title falls back to the file title of the decoded path.
		            if(titleReceived==null || titleReceived.length()==0)
		            {
		            	title = URLDecoder.decode(item.getString("filepath"));
		            	title = PathUtils.GetFileTitle (title);
		            }
		            else
		            {
		            	title = URLDecoder.decode(titleReceived);
		            }
                	song.setTitle(title);
                	song.setAlbum(URLDecoder.decode(item.getString("album")));
                	song.setAlbumArt(api.ThumbRequestFromFilePath (item.getString("filepath"), "music", 320, 320));
                	song.setArtist(URLDecoder.decode(item.getString("artist")));
                	song.setComposer(URLDecoder.decode(item.getString("composer")));
                	song.setDuration(item.getLong("duration"));
                	song.setTrack(item.getInt("track"));
                	song.setGenre(URLDecoder.decode(item.getString("genre")));
                	song.setPlayable(true);
                	
                	// A null list here means the task was cancelled, so it returns at once.
                	if(node.musicList==null) 
                	{
                        Log.d("Jalrorio", "WifiBuildMusicList before adding item to list and list is null");
                        return(null);
                	}
                	
                	synchronized(node.musicList)
                    {
                		node.musicList.add(song);
                    }
				}
				
				if(node.musicList!=null)
				{
					// The first batch always notifies; after that only while count() is under 101.
					if(!showedInitialProgress || node.musicList.count() < 101) //send them over in consecutive batches
					{
						publishProgress();
						showedInitialProgress = true;
					}
				}
				from = to + 1;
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
    	node.setMediaLoading(ContentItem.ContentType.Music, true, false);
    	Log.i("Jalrorio", "Wifi:  start loading music at "+System.currentTimeMillis());
    }
    @Override
    protected void onCancelled()
    {
    	super.onCancelled();
    	// Nulling the list stops the loop at its next null check.
    	node.musicList = null;
    	node.setMediaLoading(ContentItem.ContentType.Music, false, false);
    }
    
    @Override
    protected void onProgressUpdate(Void... values)
    {
		if(node.musicList!=null)
		{
			synchronized(node.musicList)
			{
				node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.MusicListUpdated,node, false));
			}
		}
    }
    @Override
    protected void onPostExecute(Void result) 
    {
    	int num = 0;
		if(node.musicList!=null)
		{
			synchronized(node.musicList)
			{
				num = node.musicList.getList().size();
				node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.MusicListUpdated,node, true));
				// Playlists load only after the last notice, still holding the list's lock, so
				// they see the complete list.
				node.loadMusicPlaylists();
			}
		}

        Log.i("Jalrorio", "Wifi: "+num +" music items loaded at "+System.currentTimeMillis());
    }
}
