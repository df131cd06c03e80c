/*
 * Turns a description item into the matching cast object, choosing by the item's runtime type and
 * returning the object already filled with that item's data.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;

import javax.inject.Inject;

/**
 * Factory class for cast objects.
 */
public class CastObjectFactory {

    private final Context appContext;

    @Inject
    public CastObjectFactory(Context context) {
        // Only the application context is kept, so the factory does not hold the context it was
        // given.
        this.appContext = context.getApplicationContext();
    }

    @SuppressWarnings("rawtypes")
    public final CastObject createCastObject(DescriptionItem observableItem) {
        if (observableItem instanceof NotSupportedDescriptionItem) {
            return null;
        }

        // Songs become audio objects and movies video objects; any other item falls to the picture
        // branch and is cast, so it must be a PictureDescriptionItem or the cast throws
        // ClassCastException.
        return observableItem instanceof SongDescriptionItem ?
                new AudioCastObject(appContext).applySongData((SongDescriptionItem) observableItem) :
                observableItem instanceof MovieDescriptionItem ?
                        new VideoCastObject(appContext).applyMovieData((MovieDescriptionItem) observableItem) :
                        new PictureCastObject(appContext).applyPictureData((PictureDescriptionItem) observableItem);
    }
}
