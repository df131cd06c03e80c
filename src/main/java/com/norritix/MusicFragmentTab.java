package com.norritix;

import com.jalrorio.providers.ContentItem;

/**
 * Class that extends ContentTypeFragment for Music files 
 * in order to display Music files available through Providers
 *
 */
public class MusicFragmentTab extends ContentTypeFragment {

	/**
	 * MusicFragmentTab Constructor
	 */
	public MusicFragmentTab() {
		
		// Fixes this tab's content type to Music. A public no-argument constructor lets the
		// framework re-create the fragment.
		super(ContentItem.ContentType.Music);
	}
		
}
