/*
 * Abstract base for items that stand for a group of media. It holds a list of repository path
 * strings, a share location and an element count. Each subclass reports which
 * GroupDescriptionItemType it is and a string key for that type, drawn from the GROUP_TYPE
 * constants here, as the picture-album subclass does with "image".
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GroupDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1L;

    public static final String GROUP_TYPE_PICTURE = "image";

    public static final String GROUP_TYPE_VIDEO = "video";

    public static final String GROUP_TYPE_GALLERY = "image-video";

    public static final String GROUP_TYPE_MUSIC = "music";

    /**
     * Starts as an empty list, but setReposPath may replace it with null. It may also replace it
     * with the caller's own list, which is then held by reference and not copied.
     */
    private List<String> mReposPath = new ArrayList<String>();

    private String mShareLocation;

    /**
     * Protected so that subclasses can back their element-count overrides with it.
     */
    protected int mNumberOfElements;

    public List<String> getReposPath() {
        return mReposPath;
    }

    public void setReposPath(List<String> reposPath) {
        this.mReposPath = reposPath;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    public void setShareLocation(String location) {
        this.mShareLocation = location;
    }

    public abstract GroupDescriptionItemType getGroupDescriptionItemType();

    public abstract String getKeyOfGroupDescriptionItemType();

    public enum GroupDescriptionItemType {
        PICTURE_ALBUM, VIDEO_PLAYLIST, GALLERY_ALBUM, MUSIC_PLAYLIST, TIME_LINE
    }

    @Override
    public String toString() {
        // A null path list falls back to the parent's text. Otherwise paths [a, b] print as
        // "size[2]: [a, b]".
        if (mReposPath != null) {
            return "size[" + mReposPath.size() + "]: " + Arrays.toString(mReposPath.toArray());
        }

        return super.toString();
    }

}
