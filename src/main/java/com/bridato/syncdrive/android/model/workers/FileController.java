/*
 * Declares the file operations that callers use: listing items for a query, loading one item's
 * detail, deleting one or many items, and checking local space and remote availability for a file
 * size.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.List;

public interface FileController {

    /**
     * FileControllerImpl passes the callback only to playlist-type queries; every other type
     * returns its result directly.
     */
    DescriptionContainer<DescriptionItem> listItems(ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> listener)
            throws ModelException;

    DetailDescriptionItem getItemDetail(final ItemQueryDto query)
            throws ModelException;

    Path deleteFile(final ItemQueryDto itemQueryDto) throws ModelException;

    List<Path> deleteFiles(List<ItemQueryDto> path) throws ModelException;

    /**
     * The return type is Boolean, not boolean, because FileControllerImpl returns null when the
     * local check fails with an exception.
     */
    Boolean checkLocalFileSize(long fileSize);

    Boolean checkRemoteAvailability(long fileSize, boolean isMove, Long lastModified) throws ModelException;

    Boolean checkRemoteAvailabilityByParams(FileDetailQueryParameters params, boolean isMove, Long lastModified) throws ModelException;

}
