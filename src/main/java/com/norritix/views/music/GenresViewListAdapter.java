package com.norritix.views.music;

import android.content.Context;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

/**
 * The details list under the genres cover flow, the songs of one genre: title, artist and album.
 */
public class GenresViewListAdapter extends SongsListAdapter {

	public GenresViewListAdapter(Context context, ArrayList<ContentItem> items) {
		super(context, items);
	}

	@Override
	String[] getColumnVaules(SongItem simpleSong) {
		return new String[] { simpleSong.getTitle(), simpleSong.getArtist(), simpleSong.getAlbum() };
	}
}
