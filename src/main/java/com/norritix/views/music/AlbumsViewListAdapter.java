package com.norritix.views.music;

import android.content.Context;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

/**
 * The details list under the albums cover flow, the songs of one album: title and artist.
 */
public class AlbumsViewListAdapter extends SongsListAdapter {

	public AlbumsViewListAdapter(Context context, ArrayList<ContentItem> items) {
		super(context, items);
	}

	@Override
	String[] getColumnVaules(SongItem simpleSong) {
		return new String[] { simpleSong.getTitle(), simpleSong.getArtist(), "" };
	}
}
