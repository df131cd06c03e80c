/*
 * Loads photos from the node's photo content URI into node.photoList on a background task, newest
 * first by date taken. The node turns each row that GalleryProvider.filExists accepts into a
 * PhotoItem, which is added while holding the list's lock. Progress updates notify the GUI and
 * refresh the photo albums. Rows are read only while attached is true, so attach must be called
 * before the task runs.
 */
package com.jalrorio.providers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

public class GalleryBuildPhotoList extends CustomAsyncTask<Void, Void, Void> {
	private GalleryNode node;
	protected boolean attached;
	/**
	 * Rows between progress checks: with 50, updates can go out at i=50, 100 and so on.
	 */
	static final int progSize = 50;	
	/**
	 * Reset to 0 at the start of each run; it moves forward by progSize each time a progress check
	 * fires.
	 */
	int pos = 0;	
	private boolean showedInitialProgress = false;


	protected GalleryBuildPhotoList(GalleryNode node) {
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
		this.node.setMediaLoading(ContentItem.ContentType.Photo, true, false);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.node.setMediaLoading(ContentItem.ContentType.Photo, false, false);
	}

	@Override
	protected Void doInBackground(Void... opcode) {
		Log.d("Jalrorio", "GalleryBuildPhotoList, task no "
				+ Thread.currentThread().getId() + ", "
				+ Thread.currentThread().getName());
		try {
			String[] cols = PhotoMetaData.ALL_PHOTO_FIELDS;
			Uri uri = this.node.getPhotoContentUri();
			pos = 0;

			Cursor cursor;
			try {
				// DATE_TAKEN DESC puts the newest photos first; no sort follows the loop.
				cursor = this.node.getContext().getContentResolver().query(uri, cols, null, null, ImageColumns.DATE_TAKEN + " DESC");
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
				PhotoItem photo = this.node.parsePhotoData(cursor, cols);				

				synchronized(this.node.photoList) {
					this.node.photoList.add(photo);
				}

				bFine = cursor.moveToNext();
				if ( bFine && (i - pos) >= GalleryBuildPhotoList.progSize) {
					// After the first update, further updates go out only while the list holds
					// fewer than 101 photos.
					if (this.node.photoList != null && (!showedInitialProgress || this.node.photoList.count() < 101)) {
						showedInitialProgress = true;
						publishProgress();
					}
					pos += GalleryBuildPhotoList.progSize;
				}

			}//for i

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
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, this.node, false));
		this.node.refreshListOfPhotoAlbums(false);
	}

	@Override
	protected void onPostExecute(Void result) {
	    Log.d("Jalrorio", "GalleryBuildPhotoList - finished");
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, this.node, true, true));
		// The final message and the album refresh carry the finished flags.
		this.node.refreshListOfPhotoAlbums(true);
	}
	

} //class
