package com.norritix.views.music;

import android.content.Context;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

/**
 * The details list under the artists cover flow, the songs of one artist: title and album.
 */
public class ArtistsViewListAdapter extends SongsListAdapter {

	public ArtistsViewListAdapter(Context context, ArrayList<ContentItem> items) {
		super(context, items);
	}

	@Override
	String[] getColumnVaules(SongItem simpleSong) {
		return new String[] { simpleSong.getTitle(), "", simpleSong.getAlbum() };
	}
}
