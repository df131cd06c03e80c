package com.norritix;

import android.app.Fragment;

import com.jalrorio.providers.ContentItem;

/**
 * An action-bar tab's fragment: it stands for one content type. Selecting its tab makes that
 * type the active one; the activity shows the type's views.
 */
public class ContentTypeFragment extends Fragment {

	private ContentItem.ContentType contentType;

	public ContentTypeFragment() {
	}

	public ContentTypeFragment(ContentItem.ContentType contentType) {
		this.contentType = contentType;
	}

	public ContentItem.ContentType getContentType() {
		return contentType;
	}
}
