/*
 * Checked exception that carries an optional story id alongside the caller's message text.
 */
package com.bridato.syncdrive.android.model.stories.exception;

public class StoryException extends Exception {
    private String storyId;
    private String message;

    /**
     * This constructor is used to create custom errors.
     */
    public StoryException(String storyId, String message) {
        super(message + "for Story Id" + storyId);
        this.storyId = storyId;
        this.message = message;
    }

    public StoryException(String message) {
        super(message);
        this.message = message;
    }

    public String getStoryId() {
        return storyId;
    }

    /**
     * Returns only the message field, not the combined text with the story id that the
     * two-argument constructor handed to super.
     */
    @Override public String getMessage() {
        return message;
    }
}
