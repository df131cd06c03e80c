package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.pelvatix.smartview.model.MediaDescription;

import javax.inject.Inject;

/**
 * Describes a song for casting: applySongData marks the inherited media description as audio and
 * copies in the song's author, title and collection name. It also sets a URL that
 * PlayableUrlHelper builds from the content token and API version, then returns this object for
 * chaining.
 */
public class AudioCastObject extends CastObject<SongDescriptionItem> {

    @Inject
    PlayableUrlHelper playableUrlHelper;

    public AudioCastObject(Context context) {
        super(context);
    }

    protected final CastObject applySongData(SongDescriptionItem songData) {
        this.mediaDescription.setMediaType(MediaDescription.MediaType.AUDIO);
        // No getIgnorePivotQuery suffix is added to this URL.
        this.mediaDescription.setUrl(playableUrlHelper.buildMp3UrlFromBase(songData.getContentToken(), apiConfigManager.getApiVersion()));
        this.mediaDescription.setArtist(songData.getAuthor());
        this.mediaDescription.setTitle(songData.getDisplayedTitle());
        this.mediaDescription.setAlbum(songData.getCollectionName());
        this.mediaDescription.setThumbnail(apiConfigManager.getConfigStringAT());

        return this;
    }
}
