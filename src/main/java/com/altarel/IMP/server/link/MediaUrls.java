package com.altarel.IMP.server.link;

import com.altarel.IMP.mediaserver.DeviceInfo2;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for creating media urls.
 */
public class MediaUrls {

    /**
     * Builds a relative /download path. The persistent ID is URL-encoded so it survives as a query
     * value. theFullSize adds profile=src.
     */
    private static String buildPath(MediaItem theItem, boolean theFullSize)
    {
        String extension = theItem.getAssetUrl().getExtension();
        String fileExtension = "&mediaextension=" + extension;

        String contentPath = "/download?id=" +
                UrlEncoder.encode(theItem.getPersistentID()) + fileExtension;
        if (theFullSize)
        {
            contentPath += "&profile=src";
        }

        return contentPath;
    }

    /**
     * For a {@link MediaItem}, build a URL that may be used to stream media from alternate
     * network devices.
     *
     * @param theItem The media item to build a URL for.
     * @return A {@link String} containing the URL that will deliver the media item's content via a
     * {@link MediaServlet}.
     */
    public static String buildUrl(MediaItem theItem)
    {
        String contentPath = buildPath(theItem, false);
        // Host and port come from this device's local address and the media server's current port,
        // so the URL is for other devices on the same network.
        String ip = DeviceInfo2.getLocalIpAddress();
        int ipPort = MediaServerManager.getInstance().getPort();

        return "http://" + ip + ":" + ipPort + contentPath;
    }

    public static URL buildImageUrl(MediaItem item, int outputWidth, int outputHeight)
    {
        String ip = DeviceInfo2.getLocalIpAddress();
        int port = MediaServerManager.getInstance().getPort();

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", UrlEncoder.encode(item.getPersistentID()));
        // Width and height are sent only as a pair. A -1 in either leaves both out, and the
        // request carries just the id.
        if (outputWidth != -1 && outputHeight != -1)
        {
            params.put("width", "" + outputWidth);
            params.put("height", "" + outputHeight);
        }

        return new URL("http", ip, port, "image", params, null);
    }
}
