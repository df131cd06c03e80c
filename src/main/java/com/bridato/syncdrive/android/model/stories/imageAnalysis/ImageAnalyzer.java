/*
 * Runs the curator over a single local file and returns its curation info. The file's content type
 * picks photo or video through MimeTypeUtils, the path becomes a file URI, and videos also get a
 * creation date. The result is read back from the listener's completion callback, so it is
 * non-null only if that callback ran before curateItems returned.
 */
package com.bridato.syncdrive.android.model.stories.imageAnalysis;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItemMetadata;
import com.bridato.syncdrive.android.model.util.Converter;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ImageAnalyzer {

    private static final String logTag = ImageAnalyzer.class.getSimpleName();
    private final Curator curator;
    private final UriUtils uriUtils;
    private final Log log;
    private final Converter converter;

    @Inject
    public ImageAnalyzer(Curator curator, UriUtils uriUtils, Log log, Converter converter) {
        this.curator = curator;
        this.uriUtils = uriUtils;
        this.log = log;
        this.converter = converter;
    }

    public final CurationInfo curateFile(FileRequestItemMetadata item, String creationDate) {
        if (item.getFilePath() == null) {
            throw new IllegalArgumentException("FileName cannot be null");
        }
        final MediaType mediaType = MimeTypeUtils.getMediaType(item);
        if (mediaType == null) {
            return null;
        }
        final MediaItem mediaItem = new MediaItem(mediaType, item.getFilePath());

        final String scheme = "file";
        mediaItem.setAssetUri(UriUtils.parseUri(scheme + "://" + item.getFilePath()));

        // Only videos get a creation date; a missing or unparseable value falls back to the
        // current time.
        if (MediaType.VIDEO == mediaType) {
            Date date = parseCreationDate(creationDate);
            if (date == null) {
                date = new Date();
            }
            mediaItem.setCreationDate(date);
        }
        final List<MediaItem> items = new ArrayList<>();
        items.add(mediaItem);
        // A one-element array holds the result because the anonymous listener can only write to
        // effectively final locals.
        final CurationInfo[] info = new CurationInfo[1];
        curator.curateItems(items, null, new Curator.OnCurationListener() {
            @Override
            public void onCurationStarted(Curator curator) {
                log.verboseFormat(logTag, "Image Analysis Started");
            }

            @Override
            public void onCurationProgress(Curator curator, double v) {
                log.verboseFormat(logTag, "Image Analysis in Progress");
            }

            @Override
            public void onCurationCompleted(Curator curator) {
                log.verboseFormat(logTag, "Image Analysis completed");
                // items.get(0) is the mediaItem built above, which is the only element passed in.
                info[0] = items.get(0).getCurationInfo();
            }
        });

        return info[0];
    }

    /**
     * Returns null for a null input or when the converter throws ParseException, which is logged
     * at verbose level rather than propagated.
     */
    private Date parseCreationDate(final String creationDate) {
        if (creationDate == null) {
            return null;
        }
        try {
            return converter.parseDate(creationDate);
        } catch (ParseException e) {
            log.verboseWithThrowable(logTag, "Exception while parsing the Date ", e);
        }
        return null;
    }
}
