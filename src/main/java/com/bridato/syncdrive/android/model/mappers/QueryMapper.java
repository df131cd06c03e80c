/*
 * Declares the conversions from GUI query descriptions to data-layer request parameters. An item
 * query becomes file detail parameters, and one list query type feeds three targets: folder
 * detail, search and playlist definition parameters.
 */
package com.bridato.syncdrive.android.model.mappers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface QueryMapper {
	FileDetailQueryParameters toFileDetailQueryParameters(ItemQueryDto itemQueryDto);

    FolderDetailQueryParameters toFolderDetailQueryParameters(ListQueryDto folderQueryDto);

	SearchQueryParameters toSearchQueryParameters(ListQueryDto folderQueryDto);

	/**
	 * Its target comes from the dvext request package, unlike the other three, which come from dv.
	 */
	PlaylistDefinitionParameters toPlaylistDefinitionParameters(ListQueryDto listQueryDto);

}
