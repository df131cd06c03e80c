package com.bridato.syncdrive.android.ui.gui.widget.whatsnew;

/**
 * One "What's new" panel as WhatsNewResource reads it from its XML resource: title and message,
 * the image or video shown (the name of a drawable or raw resource) and its media type ("image" or
 * "video"), the users it is for (panel type "all", "new" or "upgrade"), a link, the feature flag
 * it needs, its name, the lowest API level it runs on and the versions it is shown after an
 * upgrade from.
 */
public class PanelDetails {

    private final String title;
    private final String message;
    private final String resourcePath;
    private final String mediaType;
    private final String panelType;
    private final String linkUrl;
    private final String featureFlag;
    private final String panelName;
    private final int minApiLevel;
    private final String upgradeFrom;
    private final String upgradeUntil;

    public PanelDetails(String title, String message, String resourcePath, String mediaType, String panelType,
            String linkUrl, String featureFlag, String panelName, int minApiLevel, String upgradeFrom,
            String upgradeUntil) {
        this.title = title;
        this.message = message;
        this.resourcePath = resourcePath;
        this.mediaType = mediaType;
        this.panelType = panelType;
        this.linkUrl = linkUrl;
        this.featureFlag = featureFlag;
        this.panelName = panelName;
        this.minApiLevel = minApiLevel;
        this.upgradeFrom = upgradeFrom;
        this.upgradeUntil = upgradeUntil;
    }

    public final String getTitle() {
        return title;
    }

    public final String getMessage() {
        return message;
    }

    public final String getResourcePath() {
        return resourcePath;
    }

    public final String getMediaType() {
        return mediaType;
    }

    public final String getPanelType() {
        return panelType;
    }

    public final String getFeatureFlag() {
        return featureFlag;
    }

    public final String getPanelName() {
        return panelName;
    }

    public final int getMinApiLevel() {
        return minApiLevel;
    }

    public final String getUpgradeFrom() {
        return upgradeFrom;
    }

    public final String getUpgradeUntil() {
        return upgradeUntil;
    }
}
