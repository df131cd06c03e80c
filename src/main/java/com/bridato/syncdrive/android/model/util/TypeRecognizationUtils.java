package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader.MediaType;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TypeRecognizationUtils {

    private final TypeRecognized typeRecognized;

    @Inject
    public TypeRecognizationUtils(TypeRecognized typeRecognized) {
        this.typeRecognized = typeRecognized;
    }
    /**
     * Returns a {@link ValueType} corresponding to
     * the extension of a file
     * @param name name of the file
     * @return {@link ValueType}
     */
    public final ValueType getValueType(String name) {
        // The check order decides names that match several categories: picture, then song,
        // document, movie. A name that matches none gives OTHER.
        ValueType type = ValueType.OTHER;
        if (typeRecognized.isPictureExtension(name)) {
            type = ValueType.IMAGE;
        } else if (typeRecognized.isSongExtension(name)) {
            type = ValueType.SONG;
        } else if (typeRecognized.isDocumentExtension(name)) {
            type = ValueType.DOCS;
        } else if (typeRecognized.isMovieExtension(name)) {
            type = ValueType.VIDEO;
        }
        return type;
    }

    /**
     * Returns a {@link MediaType} corresponding
     * to the extension of a file
     * @param name name of the file
     * @return {@link MediaType}
     */
    public final MediaType getLatestMediaType(String name) {
        // Documents have no MediaType here, so they fall through to OTHER.
        MediaType type = MediaType.OTHER;
        if (typeRecognized.isPictureExtension(name)) {
            type = MediaType.PICTURE;
        } else if (typeRecognized.isSongExtension(name)) {
            type = MediaType.AUDIO;
        } else if (typeRecognized.isMovieExtension(name)) {
            type = MediaType.VIDEO;
        }
        return type;
    }

    /**
     * Returns a {@link MediaType} corresponding
     * to the type of a {@link DescriptionItem}
     * @param descriptionItem {@link DescriptionItem}
     * @return {@link MediaType}
     */
    public static MediaType getMediaType(DescriptionItem descriptionItem) {
        // isInstance is false for null, so a null item gives OTHER. The first matching class wins.
        MediaType type = MediaType.OTHER;
        if (SongDescriptionItem.class.isInstance(descriptionItem)) {
            type = MediaType.AUDIO;
        } else if (PictureDescriptionItem.class.isInstance(descriptionItem)) {
            type = MediaType.PICTURE;
        } else if (MovieDescriptionItem.class.isInstance(descriptionItem)) {
            type = MediaType.VIDEO;
        }
        return type;
    }
}
