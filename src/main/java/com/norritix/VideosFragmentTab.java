/*
 * Binds ContentTypeFragment to the Video content type; everything else is inherited.
 */
package com.norritix;

import com.jalrorio.providers.ContentItem;

/**
 * Содержимое навигационной вкладки Видео
 */
public class VideosFragmentTab extends ContentTypeFragment {
	public VideosFragmentTab() {
		super(ContentItem.ContentType.Video);
	}
}
