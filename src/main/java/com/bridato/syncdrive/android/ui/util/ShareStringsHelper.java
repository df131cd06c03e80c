/*
 * Turns share-related model objects into localized text that carries a count. getGroupDescription
 * picks one format string by the resource group's kind and fills in its count. getShareDescription
 * formats the total resource count of a share description.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareStringsHelper {

    private CsDtoBuilder dtoBuilder;
    private Context context;

    @Inject
    public ShareStringsHelper(final Context context,
                              final CsDtoBuilder dtoBuilder) {
        this.context = context;
        this.dtoBuilder = dtoBuilder;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a group for which two
     * predicates hold gets the earlier string. For example, a picture group with a count of 3
     * yields R.string.oH formatted with 3.
     */
    public final String getGroupDescription(final ResourceGroup resourceGroup) {
        if (resourceGroup != null) {
            if (CsDtoBuilder.isContacts(resourceGroup)) {
                return context.getString(R.string.oz,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isGroups(resourceGroup)) {
                return context.getString(R.string.oD,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isPicture(resourceGroup)) {
                return context.getString(R.string.oH,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isMovie(resourceGroup)) {
                return context.getString(R.string.oJ,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isSong(resourceGroup)) {
                return context.getString(R.string.oE,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isDocument(resourceGroup)) {
                return context.getString(R.string.oA,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isFolder(resourceGroup)) {
                return context.getString(R.string.oC,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isPictureAlbum(resourceGroup)) {
                return context.getString(R.string.oG,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isVideoCollection(resourceGroup)) {
                return context.getString(R.string.oI,
                        resourceGroup.getCount());
            } else if (CsDtoBuilder.isSongPlaylist(resourceGroup)) {
                return context.getString(R.string.oF,
                        resourceGroup.getCount());
            }
        }
        // A null group and a group of no listed kind both yield the empty string, never null.
        return "";
    }

    /**
     * The argument must not be null, and its total resource count is the format argument for
     * R.string.oB.
     */
    public final String getShareDescription(final ShareDescriptionItem shareDescription) {
        return context.getString(R.string.oB,
                shareDescription.getTotalResourceCount());

    }

}
