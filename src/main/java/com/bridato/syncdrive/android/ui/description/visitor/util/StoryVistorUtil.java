/*
 * Helpers for story screens: checking user-entered text, launching a warning screen, mapping a
 * story item to its description item through the converter, and choosing a story's display title.
 * The injected collaborators are final and set once, so the singleton keeps no state between
 * calls.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.text.ParseException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryVistorUtil implements Constants {

    private final StoryToDescriptionItemConverter converter;

    private final BundleFactory bundleFactory;

    private final IntentFactory intentFactory;

    private final StoryDateUtil storyDateUtil;

    @Inject
    public StoryVistorUtil(StoryToDescriptionItemConverter converter,
            BundleFactory bundleFactory,
            IntentFactory intentFactory,
            StoryDateUtil storyDateUtil) {
        this.converter = converter;
        this.bundleFactory = bundleFactory;
        this.intentFactory = intentFactory;
        this.storyDateUtil = storyDateUtil;
    }

    public final boolean isValidText(String input) {
        if (input != null) {
            String text = input.trim();
            // The text is trimmed first, so surrounding spaces count neither toward the
            // 255-character limit nor against the pattern; null, empty or all-blank input returns
            // false. For example, "  My Trip  " trims to 7 characters and passes.
            boolean isValid = !text.isEmpty() && 255 >= text.length();
            if (isValid && text.matches("^(?:[a-zA-Z0-9-.', \u00a1-\uffff])+$")) {
                return true;
            }
        }
        return false;
    }

    public final void showWarning(Activity from) {
        // The warning starts at once from the given activity, showing the TITLE and BODY string
        // resources.
        Bundle bundle = bundleFactory.createBundle();
        bundle.putInt("TITLE", R.string.ri);
        bundle.putInt("BODY", R.string.tf);
        Intent intent = intentFactory.createIntentForClass(from, WarningActivity.class);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    /**
     * Looks up the DescriptionItem for the story item's media id.
     *
     * @param storyItemDescription the story item, may be null
     * @return the matching DescriptionItem, or null if there is none
     */
    public final DescriptionItem toDescriptionItem(StoryItemDescription storyItemDescription) {
        // A null story item and a media id the converter cannot resolve both give null.
        if (storyItemDescription != null) {
            String mediaId = storyItemDescription.getMediaId();
            DescriptionItem descriptionItem = converter.getDescriptionItemByMediaId(mediaId);
            if (descriptionItem != null) {
                return descriptionItem;
            }
        }
        return null;
    }

    public final String getDisplayTitle(StoryDescriptionItem storyDescriptionItem) {
        // A renamed title wins whenever it is non-null, even if it is empty; otherwise auto-date
        // stories show their formatted date range and all others show the story title.
        String displayTitle = storyDescriptionItem.getRenamedTitle();
        if (displayTitle == null) {
            displayTitle = storyDescriptionItem.isAutoDateBased() ? formatAutoDate(storyDescriptionItem) :
                    storyDescriptionItem.getStoryTitle();
        }
        return displayTitle;
    }

    private String formatAutoDate(StoryDescriptionItem storyDescriptionItem) {
        String formattedDateRange = "";
        try {
            // On a ParseException the stack trace is printed and "" is returned, so this path
            // never gives a null title.
            formattedDateRange = storyDateUtil.formatStoryDates(storyDescriptionItem);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDateRange;
    }
}
