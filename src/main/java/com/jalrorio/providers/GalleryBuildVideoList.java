/*
 * Loads videos from the node's video content URI into node.videoList on a background task, in the
 * order the provider returns them. The node parses each row that GalleryProvider.filExists accepts
 * into a VideoItem, which is added while holding the list's lock, with periodic GUI notifications.
 * At the end the task sends a final notification and refreshes the video playlists. The loading
 * state is set on start and cleared on cancel.
 */
package com.jalrorio.providers;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class GalleryBuildVideoList extends CustomAsyncTask<Void, Void, Void> {
	private GalleryNode node;
    /**
     * Rows are read only while this is true, so attach must be called before the task runs.
     */
    protected boolean attached;
	/**
	 * Rows between progress checks: updates can go out at i=20, 40 and so on.
	 */
	static final int progSize = 20;	
	int pos = 0;
	private boolean showedInitialProgress = false;

	
	protected GalleryBuildVideoList(GalleryNode node) {
		this.node = node;
	}
	
    public void attach() {
        attached = true;
    }

    public void dettach() {
        attached = false;
    }
        
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.node.setMediaLoading(ContentItem.ContentType.Video, true, false);
}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.node.setMediaLoading(ContentItem.ContentType.Video, false, false);
}

    
	@Override
	protected Void doInBackground(Void... opcode) {
		Log.d("Jalrorio", "GalleryBuildVideoList, task no "
				+ Thread.currentThread().getId() + ", "
				+ Thread.currentThread().getName());
		try {
			   String[] cols = VideoMetaData.ALL_VIDEO_FIELDS;
	            Uri uri = this.node.getVideoContentUri();
	            pos = 0;

	            Cursor cursor; 
	            try {
	                // No sort order is passed, so items arrive in the provider's order.
	                cursor = this.node.getContext().getContentResolver().query(uri, cols, null, null, null);
	                if (cursor == null) {
	                    return null;
	                }
	                if (cursor.getCount() == 0) {
	                    cursor.close();
	                    return null;
	                }
	                
	            } catch (Exception e) {
	                e.printStackTrace();
	                return null;
	            }
	            
			
			try {
			int len = cursor.getCount();
			boolean bFine = cursor.moveToFirst();
			for ( int i = 0; attached && bFine && (i < len); i++ ) {
				if ( !GalleryProvider.filExists(cursor) ) {
					bFine = cursor.moveToNext();
					continue;
				}
				VideoItem video = this.node.parseVideoData(cursor, cols); 
				
                synchronized(this.node.videoList) {
                	this.node.videoList.add(video);
                }
                
				bFine = cursor.moveToNext();
				if ( bFine && (i - pos) >= GalleryBuildVideoList.progSize) {
				    // After the first update, later updates go out only while the list holds fewer
				    // than 101 videos.
				    if (this.node.videoList != null && (!showedInitialProgress|| this.node.videoList.count() < 101)) { 
				       showedInitialProgress = true;
				       publishProgress(); 
				    }
					pos += GalleryBuildVideoList.progSize;
				}

			}//for i

			// One more update after the loop lets the GUI see the full list, including after large
			// lists stopped interim updates. It does not run when the cursor was null or empty or
			// the query failed, because those cases return earlier.
			publishProgress();
			} finally {
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	@Override
	protected void onProgressUpdate(Void... args) {
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, this.node, false));
	}
	
	@Override
	protected void onPostExecute(Void result) {
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, this.node, true, true));
		this.node.refreshListOfVideoPlaylists(true);
	}
} //class
