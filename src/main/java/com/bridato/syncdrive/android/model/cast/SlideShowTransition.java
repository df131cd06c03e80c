/*
 * Holds a slide-show transition's name and type, reporting "FADE" as the type whenever no type was
 * given.
 */
package com.bridato.syncdrive.android.model.cast;

public class SlideShowTransition {

    private String transitionName;

    private String transitionType;

    public SlideShowTransition(String name, String type) {
        this.transitionName = name;
        this.transitionType = type;
    }

    public final String getTransitionName() {
        return this.transitionName;
    }

    public final String getTransitionType() {
        // Only a null type falls back; an empty string is returned as it is.
        if (null == this.transitionType) {
            return "FADE";
        }
        return this.transitionType;
    }
}
