/*
 * Turns MediaStore change callbacks into incremental scan requests on the scanner it was given.
 * While the suspend counter is above zero, changes are dropped rather than queued; the counter is
 * read and changed under the object's lock. A uri equal to the external video, image or audio
 * content uri asks for a scan of that one type. Any other uri, or none, asks for all three.
 */
package com.altarel.IMP.scanner;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.util.TagLogger;

/**
 * Keeps an eye on the Android MediaStore. Asks the scanner for a scan on each change
 * unless suspended.
 *
 */


final class MediaStoreObserver extends ContentObserver {
    private MediaScanner scanner;
    /**
     * A counter rather than a flag, so suspends nest: two suspend calls need two resume calls
     * before changes are acted on again.
     */
    private volatile int suspendCount;
    
    public MediaStoreObserver(MediaScanner scanner) {
        super(null);
        this.scanner = scanner;
    }
    
    public final synchronized void suspend() {
        suspendCount++;
    }
    
    public final synchronized void resume() {
        suspendCount--;
    }
    
    @Override
    public final void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        synchronized (this) {
            if (suspendCount > 0) {
                return;
            }
        }
        
        log("onChange("+selfChange+", "+uri+")");
        
        // 1 video, 2 images, 4 audio; 7 when the uri is none of these
        int mediaType = 7;
        
        if (uri != null) {
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                mediaType = 1;
            } else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                mediaType = 2;
            } else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                mediaType = 4;
            }
        }
        
        scanner.requestIncrementalScan(mediaType, null);
    }
    
    private void log(String format) {
        TagLogger.info("RP-MediaScanner", format);
    }
}
