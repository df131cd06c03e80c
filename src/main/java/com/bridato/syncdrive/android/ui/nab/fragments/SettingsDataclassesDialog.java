/*
 * Settings dialog that lists backup data classes with checkboxes. Selections live on the DataClass
 * array taken from DataClassUtils when the view is built, and both the click and checkbox
 * callbacks write into that same array. onResume re-syncs the contacts entry with the contacts
 * permission. onOk tags every class in analytics and hands the whole array to the host's settings
 * fragment.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import java.util.Map;

import javax.inject.Inject;

/**
 * <p/>
 * Shows the data classes that can be selected for backup and passes the selection to the settings fragment.
 */

public class SettingsDataclassesDialog extends AbsSettingsDialogFragment<NabSettingsActivity> implements AdapterView
        .OnItemClickListener, CompoundButton.OnCheckedChangeListener {


    @Inject
    NabUtil mNabUtil;

    @Inject
    CustomTypefaceSpan mTypeface;

    @Inject
    DataClassUtils mDataClassUtils;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    PermissionManager mPermissionManager;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    /**
     * The contacts entry is expected at index 0 of the array that DataClassUtils returns.
     */
    private static final int CONTACT_IDX = 0;

    private DataClass[] dataClasses_data;
    private SelectDataClassesAdapter dataclassAdapter;

    /**
     * The title is the only argument, and the base class reads it back under the same 'title' key.
     */
    public static SettingsDataclassesDialog newSettingsDataclassesDialog(final String title) {
        final SettingsDataclassesDialog instance = new SettingsDataclassesDialog();
        Bundle arguments = new Bundle(1);
        arguments.putString("title", title);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
            savedInstanceState) {
        final View v = inflater.inflate(R.layout.bF, null);
        Typeface tf = mTypeface.loadTypeface("ApexNewMedium.otf");
        ((TextView) v.findViewById(R.id.jn)).setTypeface(tf);
        // The base constructor turns dialog mode on, so this is false only if a caller switched it
        // off before the view was built; in that case the layout's own button1 is used instead of
        // the builder's buttons.
        final boolean isSingleDialog = getShowsDialog();

        // The array reference is kept so that later callbacks and onOk see the same objects the
        // adapter displays.
        dataClasses_data = mDataClassUtils.getDataClasses();
        dataclassAdapter = new SelectDataClassesAdapter(mActivity, mBaseActivityUtils, mNabUtil, R.layout.U,
                dataClasses_data,
                this, isSingleDialog, false, true);

        final ListView lvDataClasses = (ListView) v.findViewById(android.R.id.list);
        lvDataClasses.setAdapter(dataclassAdapter);
        lvDataClasses.setOnItemClickListener(this);

        if (isSingleDialog) {
            v.findViewById(R.id.jn).setVisibility(View.GONE);
        } else {
            v.findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
            v.findViewById(android.R.id.button1).setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final DataClass item = (DataClass) buttonView.getTag();
        // Each checkbox must carry its DataClass as its tag; the flag is written straight into
        // that shared object.
        item.selected = isChecked;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the stored sync status is 1, the contacts entry follows the permission in both
        // directions; otherwise it is touched only when the permission is missing, and the fresh
        // check then clears it.
        if (1 == mNabUtil.getContactsSyncStatsFromDatabase()) {
            final boolean isContactPermissionGranted = mPermissionManager.hasPermissions(getActivity(),
                    PermissionConstant.contactsAccountPermissionsCopy);
            dataClasses_data[CONTACT_IDX].selected = isContactPermissionGranted;
            dataclassAdapter.notifyDataSetChanged();
        } else if (!mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy)) {
            final boolean isContactPermissionGranted = mPermissionManager.hasPermissions(getActivity(),
                    PermissionConstant.contactsAccountPermissionsCopy);
            dataClasses_data[CONTACT_IDX].selected = isContactPermissionGranted;
            dataclassAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object tag = view.getTag();
        // Toggling the checkbox may also fire onCheckedChanged, but both paths write the same
        // final checked state into the DataClass.
        if (tag != null && tag instanceof SelectDataClassesAdapter.DataClasseHolder) {
            ((SelectDataClassesAdapter.DataClasseHolder) tag).cbxSelected.toggle();
            dataClasses_data[position].selected = ((SelectDataClassesAdapter.DataClasseHolder)
                        tag).cbxSelected
                    .isChecked();
        }

    }

    @Override
    public void onOk() {
        // With no host or no settings fragment, nothing is tagged or passed on, yet the dialog is
        // still dismissed while in dialog mode.
        if (mActivity != null && mActivity.getSettingsFragment() != null) {
            tagChangedDataClasses();
            mActivity.getSettingsFragment().onDataClassSettingUpdated(dataClasses_data);
        }
        if (getShowsDialog()) {
            dismiss();
        }
    }

    private void tagChangedDataClasses() {
        final Map<String, String> changedSettings = new ArrayMap<>();
        for (final DataClass dc : dataClasses_data) {
            // Example: a class newly selected is tagged 'Yes', one newly deselected 'No', and an
            // unchanged one 'No Change'; a key matching a base-map name overwrites that default.
            if (dc.selected != dc.previousSelectedState) {
                changedSettings.put(String.format("Back Up %s", DataClassUtils.getTypeString(dc)), dc.selected ? "Yes" : "No");
            } else {
                changedSettings.put(String.format("Back Up %s", DataClassUtils.getTypeString(dc)),
                        "No Change");
            }
        }
        tagSettingModificationEvents(changedSettings);
    }
}
