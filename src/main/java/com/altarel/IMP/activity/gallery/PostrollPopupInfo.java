/*
 * A mutable holder filled by chained setters, each of which returns the same instance, as in new
 * PostrollPopupInfo().setTitle(t).setMessage(m). Each getter returns the last value set, or null
 * if none was set.
 */
package com.altarel.IMP.activity.gallery;

/**
 * What the player shows once a story has played, when the configuration asks for it: a title, a
 * message, and two actions with their labels (a null action does nothing).
 */
public class PostrollPopupInfo {

    private String title;
    private String message;
    private String cancelActionText;
    private String confirmActionText;
    /**
     * Kept by reference; this class never runs them itself.
     */
    private Runnable cancelActionRunnable;
    private Runnable confirmActionRunnable;

    public String getTitle() {
        return title;
    }

    /**
     * Returns this so calls can be chained; a later call replaces the earlier value.
     */
    public PostrollPopupInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public PostrollPopupInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getCancelActionText() {
        return cancelActionText;
    }

    public PostrollPopupInfo setCancelActionText(String text) {
        this.cancelActionText = text;
        return this;
    }

    public String getConfirmActionText() {
        return confirmActionText;
    }

    public PostrollPopupInfo setConfirmActionText(String text) {
        this.confirmActionText = text;
        return this;
    }

    public Runnable getCancelActionRunnable() {
        return cancelActionRunnable;
    }

    public PostrollPopupInfo setCancelActionRunnable(Runnable runnable) {
        this.cancelActionRunnable = runnable;
        return this;
    }

    public Runnable getConfirmActionRunnable() {
        return confirmActionRunnable;
    }

    public PostrollPopupInfo setConfirmActionRunnable(Runnable runnable) {
        this.confirmActionRunnable = runnable;
        return this;
    }
}
