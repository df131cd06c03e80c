/*
 * Extends DescriptionItem with a group name and a group count; both are private and read through
 * getters, and the count is kept as a String rather than a number.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class GroupsDescriptionItem extends DescriptionItem {

    private String groupName;

    private String groupCount;

    /**
     * @return the groupCount
     */
    public String getGroupCount() {
        return groupCount;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

}
