package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * The story a presentation shows only a preparation spinner for (GalleryViewController's
 * showPreparationSpinnerForTargetGroup): the presenter page binds it as it is and resolves and
 * plays nothing for it.
 */
public class GalleryRealTimesGroupWithSpinner extends RealTimesGroup {

    public GalleryRealTimesGroupWithSpinner(RealTimesGroup group) {
        super(group);
    }
}
