/*
 * Lists local files that match a list query as description items, throwing ModelException on
 * failure, and reports whether any files exist.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.util.List;

public interface LocalFileBrowser {

    List<DescriptionItem> listFiles(ListQueryDto query)throws ModelException;

    boolean hasFiles();
}
