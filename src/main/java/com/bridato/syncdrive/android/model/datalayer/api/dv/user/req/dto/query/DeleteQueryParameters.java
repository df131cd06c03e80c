package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;

/**
 * What to delete: the branches (paths) of the files or folders, and whether to purge them rather
 * than move them to the trash.
 */
public class DeleteQueryParameters extends QueryParameters {

    private static final long serialVersionUID = 1L;

    private boolean purge;

    public boolean isPurge() {
        return purge;
    }

    public void setPurge(boolean purge) {
        this.purge = purge;
    }
}
