/*
 * Fragment tab that lists content of the Photo type.
 */
package com.norritix;

import com.jalrorio.providers.ContentItem;

public class PicturesFragmentTab extends ContentTypeFragment {
	public PicturesFragmentTab() {
		super(ContentItem.ContentType.Photo );
	}
}
