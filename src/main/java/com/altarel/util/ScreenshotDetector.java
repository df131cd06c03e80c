/*
 * Flags a media item as a screenshot when its file name starts with "screenshot_" in any letter
 * case. It also flags items from the "ios_camera" source whose persistent ID starts with "iosimg"
 * or whose extension is png.
 */
package com.altarel.util;

import com.altarel.IMP.medialibrary.MediaItem;

public class ScreenshotDetector {

    public static boolean isScreenshot(MediaItem mediaItem) {
        return isScreenshotFileName(mediaItem) || isIosCameraPng(mediaItem);
    }

    private static boolean isScreenshotFileName(MediaItem mediaItem) {
        String fileName = mediaItem.getFileName();
        if (fileName != null) {
            return fileName.toLowerCase().startsWith("screenshot_");
        } else {
            return false;
        }
    }

    private static boolean isIosCameraPng(MediaItem mediaItem) {
        if ("ios_camera".equals(mediaItem.getAssetSource())) {
            return mediaItem.getGlobalPersistentID().startsWith("iosimg") || "png".equals(PathUtils.getExtension(mediaItem.getFileName()));
        } else {
            return false;
        }
    }
}
