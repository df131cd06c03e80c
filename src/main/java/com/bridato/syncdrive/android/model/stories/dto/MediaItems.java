package com.bridato.syncdrive.android.model.stories.dto;

/**
 * Holds only a name; the setter does no validation and accepts null.
 */
public class MediaItems {

    private String name;

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public final void setName(final String name) {
        this.name = name;
    }
}
