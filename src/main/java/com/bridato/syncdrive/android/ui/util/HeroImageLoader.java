/*
 * Loads story images through the "Stories" Picasso. Both load methods ask ImageDownloadUriHelper
 * for a pair of source string and local flag. A local source loads as a File and a remote one as a
 * URL, both fit and center-cropped, while a null pair leaves the view untouched. loadHeroImage
 * shows an optional progress bar during remote loads, and loadStoryImage uses a placeholder chosen
 * by the story's flashback flag. Each then sets a content description built from the item.
 */
package com.bridato.syncdrive.android.ui.util;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.flashbacks.ImageDownloadUriHelper;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class HeroImageLoader implements AutomationConstants {
    private static final String tag = HeroImageLoader.class.getSimpleName();

    private final Log log;
    private Picasso picasso;
    private final StoryVistorUtil storyVistorUtil;
    private final ImageDownloadUriHelper imageDownloadUriHelper;

    @Inject
    public HeroImageLoader(Log log, @Named("Stories") Picasso picasso,
                           StoryVistorUtil storyVistorUtil,
                           ImageDownloadUriHelper imageDownloadUriHelper) {

        this.log = log;
        this.picasso = picasso;
        this.storyVistorUtil = storyVistorUtil;
        this.imageDownloadUriHelper = imageDownloadUriHelper;
    }

    public final void loadHeroImage(final DescriptionItem item, final ImageView heroImageView,
                                 final ProgressBar progressBar) {

        Pair<String, Boolean> imageResult = imageDownloadUriHelper.resolveImageSource(item);
        // A null pair means no source was resolved: nothing loads, and neither the content
        // description nor the progress bar changes.
        if (imageResult != null) {
            String imageUrl = imageResult.first;
            log.verboseFormat(tag, "The ImageUrl is -->" + imageUrl);
            // Unboxing throws if the pair holds a null Boolean.
            boolean isLocal = imageResult.second;
            log.verboseFormat(tag, " is localImage -->" + isLocal);

            if (isLocal) {
                // Local files never show the progress bar.
                picasso.load(new File(imageUrl))
                    .fit()
                    .centerCrop()
                    .into(heroImageView);
            } else {
                // show progress icon
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                picasso.load(imageUrl)
                    .fit()
                    .centerCrop()
                    .into(heroImageView, new Callback() {

                        // The progress bar is hidden only from this callback, when the load ends.
                        @Override
                        public final void onSuccess() {
                            // hide progress icon
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public final void onError() {
                            // Errors reuse the success path, so the progress bar is hidden whether
                            // the download succeeds or fails.
                            onSuccess();
                        }
                    });

            }
            // Set as soon as the load starts, not when it completes.
            heroImageView.setContentDescription("HeroImage : " + item.getFileName());

        }
    }



    public final void loadStoryImage(DescriptionItem imageItem,
                                            StoryViewHolder holder,
                                            StoryDescriptionItem storyDescriptionItem) {
        // The flashback flag picks both the placeholder and the content description wording.
        boolean isFlash = storyDescriptionItem.isFlashBack();
        ImageView nIconView = holder.getIconView();
        Pair<String, Boolean> imageResult = imageDownloadUriHelper.resolveImageSource(imageItem);
        if (imageResult != null) {
            String imageUrl = imageResult.first;
            log.verboseFormat(tag, "The ImageUrl for homescreen is -->" + imageUrl);
            boolean isLocal = imageResult.second;
            log.verboseFormat(tag, " is localImage for homescreen-->" + isLocal);

            if (isLocal) {
                picasso.load(new File(imageUrl))
                    .fit()
                    .centerCrop()
                    .placeholder(getPlaceHolderImage(isFlash))
                    .into(nIconView);

            } else {
                // Remote story loads show no progress bar; the placeholder stays until the image
                // arrives.
                picasso.load(imageUrl)
                    .fit()
                    .placeholder(getPlaceHolderImage(isFlash))
                    .centerCrop()
                    .into(nIconView);
            }
            if (isFlash) {
                // Flashbacks are described by the title already shown in the holder, so that title
                // view must be bound before this call; other stories use StoryVistorUtil's display
                // title.
                nIconView.setContentDescription("FlashBack : "
                        + holder.getTitleView().getText());
            } else {
                nIconView.setContentDescription("Stories : " + storyVistorUtil.getDisplayTitle(storyDescriptionItem));
            }

        }
    }

    /**
     * Returns R.drawable.bM for flashbacks and R.drawable.bQ for every other story.
     */
    private static int getPlaceHolderImage(boolean isFlash) {
        int placeholderImageResourceId = -1;

        if (isFlash) {
            placeholderImageResourceId = R.drawable.bM;
        } else {
            placeholderImageResourceId = R.drawable.bQ;
        }

        return placeholderImageResourceId;
    }
}
