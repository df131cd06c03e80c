/*
 * Serves a media file over HTTP for the request's id parameter. The id is resolved to a file and
 * MIME type through a static cache, which register() or a MediaItemFinder lookup fills. A single
 * byte range is honoured, and the selected bytes are copied in chunks. While any copy runs,
 * sharing on the media server manager is switched on. A class-locked counter switches it off once
 * the last stream ends. Each request also drops cache entries that have gone unused for three
 * hours, and each copied chunk touches the server's shutdown controller.
 */
package com.altarel.IMP.server.stream;

import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.mediaserver.MediaItemFinder;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.mediaserver.PathHandler;
import com.altarel.IMP.mediaserver.ResponseWriter;
import com.altarel.IMP.mediaserver.ServerShutdownManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.TagLogger;
import com.altarel.util.UrlDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MediaServlet implements PathHandler {

    /**
     * Keyed by the URL-decoded id and shared by all servlet threads, so it uses a concurrent map.
     */
    private static Map<String, CacheEntry> entryCache = new ConcurrentHashMap<String, CacheEntry>();

    /** Number of streams currently copying; guarded by the class lock. */
    private static int activeStreams = 0;

    /**
     * Allows other classes to provide media items that they've already looked up so that this requires a minimum of
     * {@link MediaItemFinder} lookups
     * @param theItem The item to cache path information on.
     */
    public static void register(MediaItem theItem) {
        String path = theItem.getAssetUrl().getPath();
        File item = new File(path);

        String mimeType = mimeTypeFor(theItem);
        // The key is decoded so that it matches the decoded id parameter used by handle().
        entryCache.put(UrlDecoder.decode(theItem.getGlobalPersistentID()),
                new CacheEntry(item, mimeType, System.currentTimeMillis()));
    }

    @Override
    public void handle(String thePath, Request theBaseRequest, HttpServletRequest theRequest,
            HttpServletResponse theResponse) throws IOException {

        FileInputStream input = null;
        OutputStream output = null;
        boolean streaming = false;
        try {
            String id = UrlDecoder.decode(theRequest.getParameter("id"));

            File item = null;
            String mimeType = null;

            CacheEntry entry = entryCache.get(id);
            if (entry != null) {
                item = entry.file;
                mimeType = entry.contentType;
                // Refreshing lastAccess keeps an entry in use from being evicted; the field is
                // volatile so other request threads see the new value.
                entry.lastAccess = System.currentTimeMillis();
            } else {
                // If no item is found, the dereference below throws, and the catch answers with a
                // server error.
                MediaItem theItem = MediaItemFinder.getInstance().findItemByPersistentId(id);
                String path = theItem.getAssetUrl().getPath();
                item = new File(path);
                mimeType = mimeTypeFor(theItem);
                entryCache.put(id, new CacheEntry(item, mimeTypeFor(theItem), System.currentTimeMillis()));
            }

            // Scans the whole cache on every request, including the entry just added or used.
            evictExpired();

            input = new FileInputStream(item.getAbsolutePath());
            output = theResponse.getOutputStream();

            ByteRange range = new ByteRange(theRequest, item);
            if (!range.isFullRange() && range.getStart() >= item.length()) {
                theResponse.setHeader("Content-Range", "bytes */" + item.length());
                theResponse.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            // The length is end - start + 1; "bytes=0-499" gives 500.
            theResponse.setHeader("Content-Length", String.valueOf(range.getLength()));
            theResponse.setHeader("Accept-Ranges", "bytes");

            if (!range.isFullRange()) {
                theResponse.setHeader("Content-Range",
                        "bytes " + range.getStart() + "-" + range.getEnd() + "/" + item.length());
            }
            theResponse.setContentType(mimeType);

            TagLogger.debug("RP-MediaServer", "Full range request: " + range.isFullRange());
            theResponse.setStatus(range.isFullRange() ? HttpServletResponse.SC_OK
                    : HttpServletResponse.SC_PARTIAL_CONTENT);

            // start streaming
            streamStarted();
            // Set only after the counter has been raised, so finally decrements exactly the
            // streams that were counted.
            streaming = true;

            copyRange(input, output, range.getStart(), range.getLength());

        } catch (Exception e) {
            // Any failure, including a missing id or an unreadable file, ends up here.
            ResponseWriter.sendServerError(theResponse, null);
        } finally {
            // Sharing is reset in finally once no other stream is active, whether streaming
            // finished or failed.
            streamEnded(streaming);

            // close the streams
            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Falls back to video/mp4 when the container type has no known MIME type.
     */
    private static String mimeTypeFor(MediaItem theItem) {
        String mimeType = MediaFormats.getMimeTypeForContainerId(theItem.getContainerFileType());
        if (mimeType == null) {
            // try the default
            mimeType = "video/mp4";
        }
        return mimeType;
    }

    /**
     * Static synchronized on the class, so the counter and the sharing switch change together
     * across all request threads.
     */
    private static synchronized void streamStarted() {
        MediaServerManager.getInstance().setSharingEnabled(true);
        activeStreams++;
    }

    /**
     * Also called for requests that never started streaming. They leave the count alone but still
     * switch sharing off when no stream is active.
     */
    private static synchronized void streamEnded(boolean started) {
        if (started) {
            activeStreams--;
        }
        if (activeStreams == 0) {
            MediaServerManager.getInstance().setSharingEnabled(false);
        }
    }

    /**
     * Copy the byte range in 10k chunks
     */
    protected void copyRange(FileInputStream content, OutputStream out, long aStart, long aLength) throws IOException {
        content.skip(aStart);
        long total = 0;
        int read = 0;
        byte buffer[] = new byte[10240];
        // Whole chunks are written until the one that crosses the limit, which is cut to the bytes
        // left. For 25000 bytes that is 10240, 10240, then 4520. Progress is reported after each
        // chunk except the last one.
        while ((read = content.read(buffer)) != -1) {
            if (total + read <= aLength) {
                out.write(buffer, 0, read);
            } else if (total + read > aLength) {
                out.write(buffer, 0, (int) (aLength - total));
            }
            total += read;
            if (total >= aLength) {
                break;
            }
            reportProgress();
        }
        TagLogger.info("RP-MediaServer", "" + 0);
    }

    /**
     * Touches the server's shutdown controller, if there is one, to signal activity.
     */
    private void reportProgress() {
        // Either the manager or its controller may be absent, and in that case nothing is touched.
        MediaServerManager manager = MediaServerManager.peekInstance();
        if (manager != null) {
            ServerShutdownManager controller = manager.getController();
            if (controller != null) {
                controller.touch();
            }
        }
    }

    /**
     * Parses one "bytes=start-end" Range header. A missing start, as in "bytes=-500", selects the
     * last 500 bytes; an unparsable start becomes 0. A missing end, as in "bytes=500-", or an end
     * past the file becomes length - 1.
     */
    private class ByteRange {

        private long start;
        private long end;
        private boolean fullRange = false;

        public ByteRange(HttpServletRequest theRequest, File theItem) {
            long length = theItem.length();
            String strRange = theRequest.getHeader("Range");

            if (strRange != null) {
                // Drops the unit before '='. A multi-range value such as "0-1,5-9" fails to parse
                // its end and falls back to length - 1.
                strRange = strRange.substring(strRange.indexOf('=') + 1);
                try {
                    start = strRange.startsWith("-") ? length - Long.parseLong(strRange.substring(1))
                            : Long.parseLong(strRange.substring(0, strRange.indexOf('-')));
                } catch (Exception e) {
                    start = 0;
                }
                // clamp a negative start to zero
                if (start < 0) {
                    start = 0;
                }

                try {
                    end = strRange.startsWith("-") ? length - 1
                            : Long.parseLong(strRange.substring(strRange.indexOf('-') + 1));
                } catch (Exception e) {
                    // default is all content to the end
                    end = length - 1;
                }

                if (end > length - 1) {
                    end = length - 1;
                }
            } else {
                // no range, default is all content
                start = 0;
                end = length - 1;
            }

            // A range that covers the whole file counts as full even when a header was sent, so
            // "bytes=0-" is answered with 200 and no Content-Range. An empty file gives end -1 and
            // length 0, which is also full.
            fullRange = getLength() == length;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public long getLength() {
            return end - start + 1;
        }

        public boolean isFullRange() {
            return fullRange;
        }

    }

    /**
     * Caches the resolved file and MIME type for one id, together with when it was last used.
     */
    private static class CacheEntry {

        private File file;
        private String contentType;
        private volatile long lastAccess;

        private CacheEntry(File file, String contentType, long lastAccess) {
            this.file = file;
            this.contentType = contentType;
            this.lastAccess = lastAccess;
        }
    }

    /**
     * The iterator of the concurrent map tolerates puts from other threads during the scan, and
     * removes through it are allowed.
     */
    private void evictExpired() {
        // entries expire three hours after their last access
        Iterator<Map.Entry<String, CacheEntry>> it = entryCache.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().lastAccess + 10800000L < System.currentTimeMillis()) {
                it.remove();
            }
        }
    }
}
