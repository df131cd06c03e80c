/*
 * Mutable holder of selections per media type: a first and a last item for songs, photos, videos
 * and documents, plus a list for music, photos and videos. Every field starts null, and each
 * setter stores its argument without checks, so any getter may return null.
 */
package com.norritix.core;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;

public class NodeSelectedItems
{
	/**
	 * First and last items are set independently; nothing ties a last item to its first or to the
	 * matching list.
	 */
	private ContentItem firstSong;
	private ContentItem firstPhoto;
	private ContentItem firstVideo;
	private ContentItem firstDocument;
	private ContentItem lastSong;
	private ContentItem lastPhoto;
	private ContentItem lastVideo;
	private ContentItem lastDocument;
	/**
	 * Only these three media types carry a list; documents have none.
	 */
	private ContentList musicPlaylist;
	private ContentList photoAlbum;
	private ContentList videoPlaylist;

	public ContentItem getFirstSong()
	{
		return this.firstSong;
	}

	public void setFirstSong(ContentItem firstSong)
	{
		this.firstSong = firstSong;
	}

	public ContentItem getFirstPhoto()
	{
		return this.firstPhoto;
	}

	public void setFirstPhoto(ContentItem firstPhoto)
	{
		this.firstPhoto = firstPhoto;
	}

	public ContentItem getFirstVideo()
	{
		return this.firstVideo;
	}

	public void setFirstVideo(ContentItem firstVideo)
	{
		this.firstVideo = firstVideo;
	}

	public ContentItem getFirstDocument()
	{
		return this.firstDocument;
	}

	public void setFirstDocument(ContentItem firstDocument)
	{
		this.firstDocument = firstDocument;
	}

	public ContentItem getLastSong()
	{
		return this.lastSong;
	}

	public void setLastSong(ContentItem lastSong)
	{
		this.lastSong = lastSong;
	}

	public ContentItem getLastPhoto()
	{
		return this.lastPhoto;
	}

	public void setLastPhoto(ContentItem lastPhoto)
	{
		this.lastPhoto = lastPhoto;
	}

	public ContentItem getLastVideo()
	{
		return this.lastVideo;
	}

	public void setLastVideo(ContentItem lastVideo)
	{
		this.lastVideo = lastVideo;
	}

	public ContentItem getLastDocument()
	{
		return this.lastDocument;
	}

	public void setLastDocument(ContentItem lastDocument)
	{
		this.lastDocument = lastDocument;
	}

	public ContentList getMusicPlaylist()
	{
		return this.musicPlaylist;
	}

	public void setMusicPlaylist(ContentList musicPlaylist)
	{
		this.musicPlaylist = musicPlaylist;
	}

	public ContentList getPhotoAlbum()
	{
		return this.photoAlbum;
	}

	public void setPhotoAlbum(ContentList photoAlbum)
	{
		this.photoAlbum = photoAlbum;
	}

	public ContentList getVideoPlaylist()
	{
		return this.videoPlaylist;
	}

	public void setVideoPlaylist(ContentList videoPlaylist)
	{
		this.videoPlaylist = videoPlaylist;
	}
}
