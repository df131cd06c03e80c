/*
 * Describes a folder row, either a real folder or a go-back entry chosen by the mode passed to the
 * constructor. It stores its own parent path, share location and sub-folder link, and reports the
 * fixed type "FOLDER". Rendering goes to visitFolderItem. Equality is defined by parent path plus
 * title, not by the id path used in the superclass, and hashCode is built from the same two
 * fields.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class FolderDescriptionItem extends DescriptionItem {

    /**
     * Values for mMode; the mode is fixed at construction and has no setter.
     */
    public static final int MODE_FOLDER = 1;
    public static final int MODE_GOBACK = 2;

    /**
     * Separate from the superclass's parent folder path; this one feeds getParentPath, equals and
     * hashCode.
     */
    private String mParentPath;
    private String mShareLocation;
    private String mSubFolderLink;

    private int mMode;

    private static final long serialVersionUID = 1L;

        public FolderDescriptionItem(int mode) {
            mMode = mode;
        }

        public int getMode() {
            return mMode;
        }

        public boolean notHandsetRootFolder() {
            // Always false here.
            return false;
        }


    @Override
    public String getDisplayedTitle() {
        String title;
        // For the two repository names checked here, a leading "My " is removed, so "My Photos"
        // becomes "Photos". A title that is exactly "My " is kept, and other repositories show the
        // title unchanged.
        boolean phone = "VZMOBILE".equalsIgnoreCase(getRepoName());
        boolean tablet = "VZ_TABLET".equalsIgnoreCase(getRepoName());
        boolean condition = phone || tablet;

        if (condition) {
            title = getTitle();
            if (3 < title.length() && "My ".equals(title.substring(0, 3))) {
                title = title.substring(3);
            }
        }
        else {
            title = getTitle();
        }
        return title;
    }

    @Override
    public String getParentPath() {
        return mParentPath;
    }

    public void setParentPath(String path) {
        mParentPath = path;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    public void setShareLocation(String shareLocation) {
        mShareLocation = shareLocation;
    }

    public String getSubFolderLink() {
        return mSubFolderLink;
    }

    public void setSubFolderLink(String subFolderLink) {
        mSubFolderLink = subFolderLink;
    }

    @Override
    public String getFileType() {
        return "FOLDER";
    }


    @Override
    public void acceptVisitor(DescriptionVisitor visitor, final ViewHolder aViewHolder) {
        visitor.visitFolderItem(this, aViewHolder);
    }

    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof FolderDescriptionItem) {
            FolderDescriptionItem folderDescriptionItem = (FolderDescriptionItem) object;
            // Equal only when both items have non-empty parent paths and titles and both pairs
            // match. Mode is not compared, so a folder entry and a go-back entry with the same
            // path and title are equal.
            if (!TextUtils.isEmpty(mParentPath) && !TextUtils.isEmpty(getTitle()) &&
                    !TextUtils.isEmpty(folderDescriptionItem.mParentPath) &&
                    !TextUtils.isEmpty(folderDescriptionItem.getTitle()) &&
                    mParentPath.equals(folderDescriptionItem.mParentPath) &&
                    getTitle().equals(folderDescriptionItem.getTitle())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        String title = getTitle();
        // Combines the same two fields as equals with the multiplier 31, counting a null field as
        // 0.
        int result = mParentPath != null ? mParentPath.hashCode() : 0;
        return 31 * result + (title != null ? title.hashCode() : 0);
    }

}
