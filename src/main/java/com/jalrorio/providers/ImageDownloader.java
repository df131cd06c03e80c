/*
 * Loads one bitmap per task in the background and hands it, on completion, to whichever ImageView,
 * ImageSwitcher or item holder is still reachable. For cacheable image types it first checks
 * MemoryCache, then registers itself in the static downloadQueue under the image key. That entry
 * lets setImageAsync rebind a running task to a new holder instead of starting a second one, and
 * lets the cancel helpers detach holders. A task is used once: set the target and callbacks, then
 * execute with (node, uri, type[, resource id]). onPostExecute then starts the next threadQueue
 * entry, drops its own key and clears the references it held.
 */
package com.jalrorio.providers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.norritix.NorriTixActivity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ImageDownloader extends CustomAsyncTask <Object, Void, Bitmap> {

    private OnImageLoadedEvent onImageLoaded;
    private WeakReference<Activity> wrActivity;

    private WeakReference<ImageSwitcher> wrSwitcher;
    private WeakReference<ImageView> wrView;
    private WeakReference<CommonItemHolder> wrItemHolder;
    private OnImageLoadedEvent onFailed;
    /**
     * Public tag that setImageAsync sets to the holder index; within this class it only appears in
     * the verbose log lines.
     */
    public int id;

    /**
     * Cache and queue key, assigned in doInBackground and used by onPostExecute and cancelDownload
     * to remove this task's downloadQueue entry; it stays null if doInBackground has not reached
     * that point.
     */
    private String key = null;

    public ImageDownloader(Activity activity) {
        wrActivity = new WeakReference<Activity>(activity);
    }

    public ImageDownloader(ImageSwitcher switcher, Activity activity) {
        wrSwitcher = new WeakReference<ImageSwitcher>(switcher);
        wrActivity = new WeakReference<Activity>(activity);
    }

    public ImageDownloader(ImageView image, Activity activity) {
        wrView = new WeakReference<ImageView>(image);
        wrActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The position is not stored by this constructor; setImageAsync writes it into the holder's
     * index before constructing.
     */
    public ImageDownloader(CommonItemHolder holder, int pos, Activity activity) {
        wrItemHolder = new WeakReference<CommonItemHolder>(holder);
        wrActivity = new WeakReference<Activity>(activity);
    }

    @Override
    protected Bitmap doInBackground(Object... params) {

        Log.d("Jalrorio", "ImageDownloader, task no " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName());

        try {

            NodeBase node = (NodeBase) params[0];
            String uri = (String) params[1];
            MemoryCache.ImageType type = (MemoryCache.ImageType) params[2];
            Integer resource = null;
            if (params.length > 3)
                resource = (Integer) params[3];

            key = getMD5Key(uri);

            Bitmap bitmap = null;

            // Only cacheable types are looked up in MemoryCache and registered in downloadQueue,
            // so only those downloads can be found for rebinding or cancelled by the static
            // helpers.
            if (node.needCaching(type)) {
                bitmap = MemoryCache.get(key);
                if (bitmap != null) // we found the pic in cache
                    return bitmap;

                synchronized (downloadQueue) {
                    downloadQueue.put(key, this);
                }
            }

            if (type == MemoryCache.ImageType.ORIGINAL) {
                // Full-size images get up to three attempts, stopping at the first non-null
                // bitmap; thumbnails get a single attempt.
                for (int i = 0; i < 3; i++) {
                    // try this for 3 times, sometimes it fails
                    bitmap = node.loadImage(uri);
                    if (bitmap != null)
                        break;
                }
                Log.d("Jalrorio", "ImageDownloader retrying");
            } else
                bitmap = node.loadThumbnailImage(uri);

            // The resource fallback runs whenever this condition fails, so given a resource id it
            // replaces a null result and also a loaded bitmap of a type that isn't cached; without
            // one, a failed load returns null.
            if (bitmap != null && node.needCaching(type))
                MemoryCache.put(key, bitmap);
            else
                if (resource != null)
                    bitmap = BitmapFactory.decodeResource(wrActivity.get().getResources(), resource);

            return bitmap;
        } catch (Exception e) {
            // Prints the stack trace, and if printing itself throws, prints that newer exception
            // instead until one succeeds; the null return sends onPostExecute down its failure
            // path.
            Exception ee = e;
            boolean b = true;

            while (b) {

                try {
                    ee.printStackTrace();
                    b = false;
                } catch (Exception ee2) {
                    ee = ee2;
                }
            }
            return null;
        }
    }

    public void setImageView(ImageView image) {
        synchronized (this) {
            wrView = new WeakReference<ImageView>(image);
        }
    }

    /**
     * Swaps the holder under this object's lock; setItemHolder(null), used by the cancel helpers,
     * leaves onPostExecute with no holder, so unless a view or switcher is still live the result
     * goes to the failure path.
     */
    public void setItemHolder(CommonItemHolder holder) {
        synchronized (this) {
            wrItemHolder = new WeakReference<CommonItemHolder>(holder);
        }
    }

    /**
     * Writes the position into the bound holder's index; does nothing when no holder is bound or
     * it has been collected.
     */
    public void setItemHolderPosition(int position) {
        CommonItemHolder ficv = null;
        if (wrItemHolder != null) {
            ficv = wrItemHolder.get();
        }

        if (ficv != null) {
            ficv.index = position;
        }
    }

    public CommonItemHolder getItemHolder() {
        CommonItemHolder ficv = null;
        if (wrItemHolder != null) {
            ficv = wrItemHolder.get();
        }
        return ficv;
    }

    public Activity getActivity() {
        Activity activity = null;
        if (wrActivity != null)
            activity = wrActivity.get();

        return activity;
    }

    /**
     * Called only from onPostExecute while downloadQueue is locked. Does nothing unless both
     * queues have entries, then takes the head of threadQueue and executes the downloader
     * registered under its key with that entry's node, uri and type. The size check keeps
     * LinkedList.remove from throwing on an empty queue, and an entry whose key has no registered
     * downloader is simply dropped.
     */
    private void executeThreadQueue() {
        synchronized (threadQueue) {

            if (threadQueue.size() == 0)
                return;

            if (downloadQueue.size() == 0)
                return;

            ExtendedHolder h = threadQueue.remove();
            if (h == null)
                return;

            String l = h.key;
            int i = l.lastIndexOf('/');
            String s = "Removed: " + l.substring(i + 1);

            ImageDownloader id2 = downloadQueue.get(h.key);
            if (id2 == null) {
                return;
            }

            try {
                id2.execute(h.node, h.uri, h.type);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            Log.v("FullSizeImageView", "onpostexecute 1 " + id);

            // A null result means a failed or empty load; a collection is requested before failure
            // is reported.
            if (result == null)
                System.gc();

            Log.v("FullSizeImageView", "onpostexecute 2 " + id);
            super.onPostExecute(result);

            // put the next one in stack, if any

            synchronized (downloadQueue) {
                // Starting the next queued download and removing this task's key happen in one
                // locked step, so other code that locks the map never sees just one of them done.
                executeThreadQueue();
                downloadQueue.remove(key);
            }

            Log.v("FullSizeImageView", "onpostexecute 3 " + id);

            Activity activity = null;
            if (wrActivity != null)
                activity = wrActivity.get();

            ImageView iv = null;
            if (wrView != null)
                iv = wrView.get();

            ImageSwitcher switcher = null;
            if (wrSwitcher != null)
                switcher = wrSwitcher.get();

            CommonItemHolder ficv = null;
            if (wrItemHolder != null)
                ficv = wrItemHolder.get();

            Log.v("FullSizeImageView", "onpostexecute 4 " + id);
            // Failure path: no bitmap, no live target, or an activity that is gone or finishing.
            // onFailed receives the holder, which may be null here. The early return skips the
            // reset at the end of the method, so only the switcher and activity references are
            // cleared on this path.
            if (result == null || (switcher == null && iv == null && ficv == null) || activity == null || activity.isFinishing()) {
                // the referenced objects may have been gc'ed by now
                if (onFailed != null)
                    onFailed.event(ficv);

                Log.v("FullSizeImageView", "onpostexecute 5 " + id);
                imageLoadedEnded(result);

                wrSwitcher = null;
                wrActivity = null;
                return;
            }

            Log.v("FullSizeImageView", "onpostexecute 6 " + id);

            boolean useImage = false;

            if (iv != null) {
                Log.v("FullSizeImageView", "onpostexecute 7 " + id);
                iv.setImageBitmap(result);
                useImage = true;
            }

            Log.v("FullSizeImageView", "onpostexecute 8 " + id);
            if (switcher != null) {
                switcher.setImageDrawable(new BitmapDrawable(result));
                useImage = true;
            }

            Log.v("FullSizeImageView", "onpostexecute 9 " + id);
            if (ficv != null) {
                Log.v("FullSizeImageView", "onpostexecute 10 " + id);
                // The holder's iv is used directly; if it is null the exception is caught and
                // printed, skipping the callback and imageLoadedEnded.
                ficv.iv.setImageBitmap(result);
                if (onImageLoaded != null) {
                    Log.v("FullSizeImageView", "onpostexecute 11 " + id);
                    onImageLoaded.event(ficv);
                }

                useImage = true;
            }

            Log.v("FullSizeImageView", "onpostexecute 12 " + id);
            imageLoadedEnded(result);

            if (!useImage)
                result.recycle();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops views, activity and callbacks so the finished task holds none of them, even after
        // an exception above.
        wrSwitcher = null;
        wrActivity = null;
        wrView = null;
        wrSwitcher = null;
        wrItemHolder = null;
        wrActivity = null;

        onImageLoaded = null;
        onFailed = null;
    }

    /**
     * Empty hook for subclasses, called from onPostExecute on both the success and failure paths;
     * on failure the bitmap may be null.
     */
    public void imageLoadedEnded(Bitmap result) {
    }

    /**
     * Maps image key to the running downloader for cacheable types; every method here that reads
     * or writes it synchronizes on the map itself.
     */
    public static HashMap<String, ImageDownloader> downloadQueue = new HashMap<String, ImageDownloader>();

    /**
     * Pending entries, each carrying key, node, uri and type, drained one per finished task by
     * executeThreadQueue under this queue's own monitor.
     */
    private static Queue<ExtendedHolder> threadQueue = new LinkedList<ExtendedHolder>();

    /**
     * Returns the value unchanged, so the cache and queue key is the uri string itself.
     */
    public static String getMD5Key(String value) {

        String key = value;

        return key;
    }


    public void setOnImageLoaded(OnImageLoadedEvent onImageLoaded) {
        this.onImageLoaded = onImageLoaded;
    }

    public OnImageLoadedEvent getOnImageLoaded() {
        return onImageLoaded;
    }

    /**
     * Detaches holders whose index is more than one away from curIndex: with curIndex 5, holders
     * at 4, 5 and 6 stay bound while 3 and 7 lose theirs. It then clears the whole map, so no
     * running task can be found for rebinding afterwards, though each keeps running.
     */
    public static void cancellAlDownloads(int curIndex) {
        synchronized (downloadQueue) {
            Collection<ImageDownloader> l = downloadQueue.values();
            for (ImageDownloader id : l) {
                if (id.getItemHolder() != null) {
                    if (Math.abs(id.getItemHolder().index - curIndex) > 1) {
                        id.setItemHolder(null);
                    }
                }
            }

            downloadQueue.clear();
        }

    }

    /**
     * Detaches every holder and empties the map; running tasks still finish, but with no holder
     * bound they report through onFailed unless a view or switcher is attached.
     */
    public static void cancelAllDownloads() {
        synchronized (downloadQueue) {
            Collection<ImageDownloader> l = downloadQueue.values();
            for (ImageDownloader id : l) {
                id.setItemHolder(null);
            }

            downloadQueue.clear();
        }

    }

    /**
     * Matches by holder index, not identity, and handles only the first match; the break right
     * after removing keeps the loop from continuing over a values view that was just modified.
     */
    public static void cancelDownload(CommonItemHolder holder) {
        synchronized (downloadQueue) {
            Collection<ImageDownloader> l = downloadQueue.values();
            for (ImageDownloader id : l) {
                CommonItemHolder h = id.getItemHolder();
                if (h != null && h.index == holder.index) {
                    id.setItemHolder(null);
                    downloadQueue.remove(id.key);
                    break;
                }
            }
        }
    }


    public void setOnFailed(OnImageLoadedEvent onFailed) {
        this.onFailed = onFailed;
    }

    public OnImageLoadedEvent getOnFailed() {
        return onFailed;
    }

    /**
     * On a cache hit the bitmap is set straight away and onImageLoaded fires with null rather than
     * the holder. Otherwise an existing download for the same key is rebound to this holder and
     * position, or a new task is started for it.
     */
    public static void setImageAsync(Activity activity, NodeBase currentNode, ContentItem pi,
                                     CommonItemHolder fivc, int position, OnImageLoadedEvent onImageLoaded, OnImageLoadedEvent onImageFailed, MemoryCache.ImageType type) {
        boolean imgFound = false;

        Log.v("FullSizeImageView", "Post for download " + fivc.index + " " + fivc.isThumbnail + " position" + position);

        String key = getMD5Key(fivc.uri);

        if (currentNode.needCaching(type)) {
            Bitmap b = MemoryCache.get(key);
            if (b != null) {
                imgFound = true;

                fivc.iv.setImageBitmap(b);
                if (onImageLoaded != null)
                    onImageLoaded.event(null);
            }
        }

        if (!imgFound) {
            ImageDownloader id;
            synchronized (downloadQueue) {
                id = downloadQueue.get(key);
            }

            // After rebinding, the running task delivers to fivc instead of the holder it was
            // started for.
            if (id != null) {
                id.setItemHolder(fivc);
                id.setItemHolderPosition(position);
            } else {
                if(fivc.index != position){
                    fivc.index = position;
                }

                try {
                    synchronized (downloadQueue) {
                        if (downloadQueue.size() < Integer.MAX_VALUE)
                        {
                            try {
                                ImageDownloader downloader = new ImageDownloader(fivc, position, activity);
                                downloader.id = fivc.index;

                                // No resource id is passed, so a task started here has no fallback
                                // image.
                                downloader.execute(currentNode, fivc.uri, type);
                                if (onImageLoaded != null) {
                                    downloader.setOnImageLoaded(onImageLoaded);
                                }
                                if (onImageFailed != null) {
                                    downloader.setOnFailed(onImageFailed);
                                }
                            } catch (Exception ex) {
                                // If starting the task throws, the failure callback receives the
                                // holder at once.
                                ex.printStackTrace();
                                if (onImageFailed != null)
                                    onImageFailed.event(fivc);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public static void setImageAsync(Activity activity, NodeBase currentNode, ContentItem pi,
                                     CommonItemHolder fivc, int position, OnImageLoadedEvent onImageLoaded, OnImageLoadedEvent onImageFailed) {
        // Defaults the image type to thumbnails.
        setImageAsync(activity, currentNode, pi, fivc, position, onImageLoaded, onImageFailed, MemoryCache.ImageType.THUMBNAIL);
    }

    public static void setImageAsync(NorriTixActivity activity, NodeBase currentNode, ContentItem pi,
                                     CommonItemHolder fivc, int position2, OnImageLoadedEvent onImageLoaded) {
        // Thumbnails, with no failure callback.
        setImageAsync(activity, currentNode, pi, fivc, position2, onImageLoaded, null, MemoryCache.ImageType.THUMBNAIL);
    }

}
