package com.bridato.syncdrive.android.model.gui.description.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareDefinitionParameters;

/**
 * Specialized QueryDto class for share.
 */
public class ShareQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 1L;
    private ShareDefinitionParameters mShareDefinitionParameters;


    /**
     * Constructs a ShareQueryDto object and use info contained in a existing query
     *
     * @param q pre-existing filled query
     */
    public ShareQueryDto(ListQueryDto q) {
        // Copies only what the ListQueryDto constructor copies. mShareDefinitionParameters starts
        // null until setShareDefinitionParameters() is called.
        super(q);
    }

    public ShareDefinitionParameters getShareDefinitionParameters() {
        return mShareDefinitionParameters;
    }

    public void setShareDefinitionParameters(ShareDefinitionParameters shareDefinitionParameters) {
        mShareDefinitionParameters = shareDefinitionParameters;
    }

}
