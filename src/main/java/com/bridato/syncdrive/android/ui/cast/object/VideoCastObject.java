/*
 * Describes a movie for casting: the thumbnail is the movie's thumbnail URL with the
 * getIgnorePivotQuery suffix appended, and the media URL is an alternate playable URL built from
 * the content token and API version.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.pelvatix.smartview.model.MediaDescription;

import javax.inject.Inject;

public class VideoCastObject extends CastObject<MovieDescriptionItem> {

    @Inject
    PlayableUrlHelper playableUrlHelper;

    VideoCastObject(Context context) {
        super(context);
    }

    public final CastObject applyMovieData(MovieDescriptionItem movieData) {
        this.mediaDescription.setMediaType(MediaDescription.MediaType.VIDEO);
        // This replaces the thumbnail link builder on the caller's own item with a 1920 by 1080
        // photo link, and it is set before getThumbnailUrl is read below.
        movieData.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(movieData.getContentToken(), 1920, 1080,
                ThumbnailLinkBuilder.MediaType.PHOTO));
        this.mediaDescription.setThumbnail(String.format("%s%s", movieData
                .getThumbnailUrl(apiConfigManager), getIgnorePivotQuery()));
        this.mediaDescription.setUrl(playableUrlHelper.buildAlternateUrlFromBase(movieData.getContentToken(), apiConfigManager.getApiVersion()));
        return this;
    }
}
