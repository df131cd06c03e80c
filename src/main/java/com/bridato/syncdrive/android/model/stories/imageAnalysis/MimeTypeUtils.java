/*
 * Maps a file's content type to a curator media type and returns null for anything it does not
 * recognise.
 */
package com.bridato.syncdrive.android.model.stories.imageAnalysis;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.altarel.realtimes.MediaType;

public final class MimeTypeUtils {

    private MimeTypeUtils(){}

    public static MediaType getMediaType(FileRequestItemMetadata item) {
        String contentType = null;
        // The content type object and its type string may each be null, and either case yields
        // null.
        if (item.getContentType() != null && item.getContentType().getType() != null) {
            contentType = item.getContentType().getType();
        }
        MediaType mediaType = null;
        if (contentType != null) {
            // Matching ignores case: IMAGE/PNG gives PHOTO and video/x-msvideo gives VIDEO, while
            // image/gif leaves null.
            if ("image/jpeg".equalsIgnoreCase(contentType) || "image/png".equalsIgnoreCase(contentType)) {
                mediaType = MediaType.PHOTO;
            } else if ("video/mp4".equalsIgnoreCase(contentType) || "video/x-msvideo".equalsIgnoreCase(contentType)) {
                mediaType = MediaType.VIDEO;
            }
        }
        return mediaType;
    }
}
