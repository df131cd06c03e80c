/*
 * Describes a picture for casting with two preview URLs: a 1920 by 1080 one as the media URL and a
 * 200 by 113 one as the thumbnail, each ending in the query from getIgnorePivotQuery.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.pelvatix.smartview.model.MediaDescription;

public class PictureCastObject extends CastObject<PictureDescriptionItem> {

    private static final String TAG = PictureCastObject.class.getSimpleName();

    PictureCastObject(Context context) {
        super(context);
    }

    public final CastObject applyPictureData(PictureDescriptionItem pictureData) {
        this.mediaDescription.setMediaType(MediaDescription.MediaType.PICTURE);
        this.mediaDescription.setUrl(buildPreviewUrl(pictureData, 1920, 1080));
        // Each buildPreviewUrl call reads the token again, so the expiry check and possible token
        // request can run twice per picture.
        this.mediaDescription.setThumbnail(buildPreviewUrl(pictureData, 200, 113));
        // The auth token is masked so it does not end up in the log
        this.log.verboseFormat(TAG, "url: " + this.mediaDescription.getUrl().replaceAll("&NWB=[^&]*", "&NWB=***"));
        // The pattern stops at the next ampersand, so a URL ending in &NWB=abc&w=200 is logged as
        // &NWB=***&w=200.
        this.log.verboseFormat(TAG, "thumbnail:" + this.mediaDescription.getThumbnail().replaceAll("&NWB=[^&]*", "&NWB=***"));

        return this;
    }

    private String buildPreviewUrl(DescriptionItem pictureData, int width, int height) {
        return String.format("%s%s", pictureData.getPreviewUrl(this.apiConfigManager, width,
                height), getIgnorePivotQuery());
    }
}
