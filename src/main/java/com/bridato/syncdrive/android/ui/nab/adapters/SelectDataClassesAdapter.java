package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.widget.CompoundButton;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;

/**
 * The data classes list of the tablet sign-up and of the settings dialog: the sign-up rows, for a
 * screen that has the activity utilities and the contacts account at hand.
 */
public class SelectDataClassesAdapter extends SignUpFlowSelectDataClassesAdapter {

    protected final BaseActivityUtils baseActivityUtils;
    protected final NabUtil nabUtil;

    public SelectDataClassesAdapter(Context context, BaseActivityUtils baseActivityUtils, NabUtil nabUtil,
            int layout, DataClass[] data, CompoundButton.OnCheckedChangeListener listener,
            boolean showDetail, boolean wifi, boolean showSizes) {
        super(context, layout, data, listener, showDetail, wifi, showSizes);
        this.baseActivityUtils = baseActivityUtils;
        this.nabUtil = nabUtil;
    }
}
