/*
 * Holds the ordered list of items to play. setSongs replaces it with a new list that copies the
 * given items, so later changes to the caller's list do not reach it; null gives an empty
 * playlist.
 */
package com.norritix.views.music;

import java.util.ArrayList;
import java.util.List;

import com.jalrorio.providers.ContentItem;

/**
 * The songs handed to the player, in playing order.
 */
public class SimplePlaylist {

	private ArrayList<ContentItem> songs = new ArrayList<ContentItem>();

	public ArrayList<ContentItem> getSongs() {
		return songs;
	}

	public void setSongs(List<? extends ContentItem> items) {
		songs = new ArrayList<ContentItem>();
		if (items != null)
			songs.addAll(items);
	}

	public void addSong(ContentItem item) {
		songs.add(item);
	}

	public int count() {
		return songs.size();
	}
}
