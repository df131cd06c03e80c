/*
 * A plain data holder for one kind of resource in a share: its type, subtype, count and one sample
 * resource. The ResourceGroup checks in CsDtoBuilder classify it by its type and subtype.
 */
package com.bridato.syncdrive.android.model.cs.dto;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import java.io.Serializable;

/**
 * A share's summary of its resources of one kind, as the share cache keeps it
 * (table resourceSummaryGroup).
 */
public class ResourceSummaryGroup implements ResourceGroup, Serializable {

    /**
     * This fixed value keeps stored or passed serialized summaries readable while the fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String subType;
    /**
     * The number of resources of this kind; a setter caller decides it, and nothing here checks it
     * against the sample.
     */
    private int count;
    private ShareResourceDescriptionItem sample;

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public ShareResourceDescriptionItem getSample() {
        return sample;
    }

    public void setSample(ShareResourceDescriptionItem sample) {
        this.sample = sample;
    }

    @Override
    public String toString() {
        // The sample is left out, so log lines stay short.
        return "ResourceSummaryGroup{type='" + type + "', subType='" + subType + "', count=" + count + '}';
    }
}
