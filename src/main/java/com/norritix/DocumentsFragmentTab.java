/*
 * Tab fragment that binds ContentTypeFragment to the Document content type.
 */
package com.norritix;

import com.jalrorio.providers.ContentItem;

public class DocumentsFragmentTab extends ContentTypeFragment {

    public DocumentsFragmentTab() {
        super(ContentItem.ContentType.Document);
    }
        
}
