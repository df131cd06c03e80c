/*
 * Runs a full-screen slideshow that cycles an ImageSwitcher through content items chosen by the
 * launching intent, or restored from saved state as URI strings. An ImageUpdateTask on a Timer
 * posts to the main-thread Handler, which advances mCurrentIndex with wrap-around and calls
 * switchImage. For a node that is not async, onResume schedules the task to repeat every delay
 * milliseconds. For an async node, onResume runs the task once, and the end of each download
 * schedules the next one-shot task, so a slide stays up for delay milliseconds after its image has
 * loaded. onPause cancels the timer and pending posts, and a tap finishes with the current item's
 * path.
 */
package com.norritix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.MemoryCache;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SlideShowActivity extends Activity {
	ImageSwitcher mImageSwitcher;
	int delay = 3000;
	Handler mHandler=new Handler();
	ArrayList<ContentItem> mContentItems=null;
	Timer mTimer=null;
	ImageUpdateTask mTask=null;
	int mCurrentIndex=0;
	NodeBase mNode=null;
	long mStartTime=0;
	
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Builds the two views the ImageSwitcher alternates between: black background, whole image
	 * scaled to fit inside, filling the frame.
	 */
	ViewSwitcher.ViewFactory mViewFactory = new ViewSwitcher.ViewFactory() {

		public View makeView() {
            ImageView imageView = new ImageView(SlideShowActivity.this);
            imageView.setBackgroundColor(0xFF000000);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new
                    FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            
            return imageView;
        
		}
	};
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.slideshow);
		
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Keeps the screen on while the slideshow is shown. It is acquired in onResume and
	    // released in onPause.
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "NorriTixSlideShow");
		
		mImageSwitcher = (ImageSwitcher) findViewById(R.id.SlideShowImageSwitcher);
		
		if(mImageSwitcher!=null) {
	        mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(
	                this, android.R.anim.fade_in));
	        mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
	                this, android.R.anim.fade_out));
	        mImageSwitcher.setFactory(mViewFactory);
	        mImageSwitcher.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});
	        
		}
		
		System.gc();

		Intent d=getIntent();
		if(d!=null){
			if(d.hasExtra("node")){
				// The node type and id are recreated through NodeFactory, so the node itself never
				// travels in the intent.
				NodeType type=(NodeType) d.getSerializableExtra("node");
				String sNodeId=(String) d.getSerializableExtra("nodeId");
				mNode=NodeFactory.createNode(type, sNodeId, getApplicationContext(), null);
			}
			
			ContentList all=NorriTixActivity.getPhotoList();
			
			// Each path is resolved against the shared photo list, and paths that are not found
			// are dropped, so the list can be shorter than the extra.
			if(d.hasExtra("items")){
				mContentItems   = new ArrayList<ContentItem>();
				ArrayList<String> paths = (ArrayList<String>)d.getSerializableExtra("items");
				for (String itemPath : paths) {
					ContentItem item=all.findItem(itemPath);
					if(item!=null){
						mContentItems.add(item);	
					}
				}
			}
			else
			{
				mContentItems = all.getList();
			}
			
			// Try to find the image we want to show
			if(d.hasExtra("path")){
				String path = d.getStringExtra("path");
				for (int i=0; i < mContentItems.size(); i++) {
					ContentItem ci = mContentItems.get(i);
					if (ci.getUri().equals(path)) {
						mCurrentIndex = i;
						break;
					}
				}
			}
			
			delay = d.getIntExtra("delay",3000);
			adjustDelay();
		}
	
	}
	
	private void adjustDelay() {
		if(mNode != null && !mNode.isAsync()) {
		}
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState!=null){
			
			if(savedInstanceState.containsKey("node")){
				NodeType type=(NodeType) savedInstanceState.getSerializable("node");
				String sNodeId=(String) savedInstanceState.getSerializable("nodeId");
				mNode=NodeFactory.createNode(type, sNodeId, getApplicationContext(), null);
			}
			
			ContentList all=NorriTixActivity.getPhotoList();
			
			// Items are rebuilt only when a node was restored and the shared photo list exists;
			// otherwise the list set up by onCreate is kept.
			if(mNode!=null && savedInstanceState.containsKey("items") && all!=null){
				mContentItems   = new ArrayList<ContentItem>();
				ArrayList<String> paths = (ArrayList<String>)savedInstanceState.getSerializable("items");
				for (String itemPath : paths) {
					ContentItem item=all.findItem(itemPath);
					if(item!=null){
						mContentItems.add(item);	
					}
				}
			}
			
			// Missing keys fall back to a 3000 ms delay and the first slide.
			if(savedInstanceState.containsKey("delay")){
				delay=savedInstanceState.getInt("delay");
			}
			else{
				delay=3000;
			}
			adjustDelay();
			
			if(savedInstanceState.containsKey("index")){
				mCurrentIndex=savedInstanceState.getInt("index");
			}
			else{
				mCurrentIndex=0;
			}
		}
		
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(mNode!=null){
			NodeType type=NodeFactory.getNodeType(mNode);
			savedInstanceState.putSerializable("node", type);
			savedInstanceState.putSerializable("nodeId", mNode.getNodeId());
		}
		savedInstanceState.putInt("delay", delay);
		savedInstanceState.putInt("index", mCurrentIndex);
		
		// Items are stored as their URIs, which onCreate and onRestoreInstanceState resolve back
		// through the shared photo list.
		if(mContentItems!=null){
			ArrayList<String> oContentItems=new ArrayList<String>();
			for (ContentItem contentItem : mContentItems) {
				oContentItems.add(contentItem.getUri());
			}
			savedInstanceState.putSerializable("items", oContentItems);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if(mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mWakeLock.acquire();
		mTask=new ImageUpdateTask();
		mTimer=new Timer();
		// the update task advances the index before showing, so step back one
		mCurrentIndex--;
		// With no node, nothing is scheduled, so the slideshow stays on whatever the switcher
		// shows.
		if(mNode!=null){
			if(!mNode.isAsync()){
				mTimer.schedule(mTask, 0, delay);
			}
			else{
				mTimer.schedule(mTask, 0);
				if(mContentItems!=null && mImageSwitcher!=null){
					if(mContentItems.size()>0){
						// Picks the slide the task is about to show, falling back to 0 when that
						// index is out of range; for example, a restored index of 2 became 1
						// above, so index is 2.
						final int index=(mCurrentIndex+1) < mContentItems.size() && (mCurrentIndex+1) >= 0 ? (mCurrentIndex+1):0;
						final PhotoItem item=(PhotoItem)mContentItems.get(index);
						// The thumbnail is loaded off the main thread while the one-shot task
						// starts the full download; each result is posted back through mHandler
						// because only the main thread may touch the switcher.
						Thread loadThread=new Thread(new Runnable() {
							public void run() {
								Bitmap b=mNode.loadThumbnailImage(item);
								if(b!=null && b.getHeight()*b.getWidth()>0){
									final BitmapDrawable d=new BitmapDrawable(b);
									mHandler.post(new Runnable() {
										public void run() {
											mImageSwitcher.setImageDrawable(d);
										}
									});
								}
								else{
									mHandler.post(new Runnable() {
										public void run() {
											mImageSwitcher.setImageResource(R.drawable.default_photo);
										}
									});
								}
							}
						});
						loadThread.start();
					}
				}
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Drops posted slide switches and thumbnail updates that have not run yet, so nothing
		// changes the switcher after pause.
		mHandler.removeCallbacksAndMessages(null);
		mTimer.cancel();
		// A null timer is the paused state that switchImage and the download callback test for.
		mTimer=null;
		if(mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onPause();
	}

	private void switchImage(final int index){
		System.gc();
		 
		// Out-of-range indexes, including the -1 left by onResume, are ignored.
		if(mContentItems!=null && mContentItems.size()>index && mImageSwitcher!=null && index>=0){
			final ContentItem item=mContentItems.get(index);
			if(item instanceof PhotoItem && item.getUri()!=null && item.getUri().length()>0){
				NodeBase node=item.getNode();
				if(node!=null){
					if(node.isAsync()){
						try
						{
							// Replacing the timer discards any task still queued on it, so only
							// the download's callback decides when the next slide comes. mTimer is
							// null after onPause, and the NullPointerException path then returns
							// without loading.
							mTimer.cancel();
							mTimer=new Timer();
						}
						catch(NullPointerException e)
						{
							return;
						}
						mStartTime=android.os.Process.getElapsedCpuTime();
						
						
						new ImageDownloader(mImageSwitcher, this){
							@Override
							public void imageLoadedEnded(Bitmap result){
								Activity activity=this.getActivity();
								if(activity instanceof SlideShowActivity){
									SlideShowActivity slideActivity=(SlideShowActivity)activity;
									Timer timer=slideActivity.getTimer();
									// The next task is scheduled only while the activity is not
									// paused and this download still belongs to the current slide;
									// a stale callback for an older index does nothing.
									if(timer!=null && index==mCurrentIndex){
										mTask=new ImageUpdateTask();
										timer.schedule(mTask, delay);
									}
								}
							};
						}.execute(node,item.getUri(),MemoryCache.ImageType.ORIGINAL);
					}
					else{
						PhotoItem pi=(PhotoItem)item;
						
						// This load runs on the main thread, because switchImage is reached from a
						// Handler post.
						Bitmap b=node.loadImage(pi);
						// A null or zero-area bitmap shows the default photo instead.
						if(b!=null && b.getHeight()*b.getWidth()>0){
							BitmapDrawable d=new BitmapDrawable(b);
							mImageSwitcher.setImageDrawable(d);
						}
						else{
							mImageSwitcher.setImageResource(R.drawable.default_photo);
						}
					}
				}
			}
		}
	}
	
	public Timer getTimer(){
		return mTimer;
	}
	
	public long getStartTime(){
		return mStartTime;
	}

	public ImageUpdateTask getTask() {
		return mTask;
	}
	
	
	/**
	 * Each run only posts to mHandler, so the index change and switchImage happen on the main
	 * thread even though Timer calls run on its own thread.
	 */
	class ImageUpdateTask extends TimerTask{
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				
				public void run() {
					if(mContentItems!=null){
						mCurrentIndex++;
						// Wraps to the first slide: with 5 items, index 4 becomes 5 and then 0.
						if(mCurrentIndex>=mContentItems.size())
							mCurrentIndex=0;
						switchImage(mCurrentIndex);
					}
				}
			});
		}
	}
	
	@Override
	public void finish() {

		Intent resultIntent=new Intent();
		resultIntent.putExtra("CurrentView", NorriTixActivity.singletone.getShowedView().name());
		
		// Clamps the index, which can be -1 if the first task has not run yet, to 0 before its
		// item's URI is returned as "path".
		if(mCurrentIndex>=mContentItems.size() || mCurrentIndex<0) {
			mCurrentIndex = 0;
		}
		
		if(mContentItems.size()>0) {
			resultIntent.putExtra("path", mContentItems.get(mCurrentIndex).getUri());
		}
		
		this.setResult(Activity.RESULT_OK, resultIntent);
		
		super.finish();
	}
	

}
