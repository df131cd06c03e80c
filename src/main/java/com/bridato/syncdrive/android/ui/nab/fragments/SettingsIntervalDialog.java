/*
 * Shows a dialog, or an embedded panel, for choosing how often to sync. There are three radio
 * choices, each mapped to a value in seconds: hourly to 3600, daytime to 86400 and night to
 * -86400. onCreateView() reads the current value through the sync preference helper, keeps it in
 * the interval field and checks the matching button. onOk() reads the checked button back into
 * seconds and tags an analytics event against the remembered value. It then writes
 * "sync.interval.seconds" to the settings provider, notifies the settings fragment and dismisses
 * when shown as a dialog.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.content.ContentValues;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class SettingsIntervalDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {

    private static final String TAG = "SettingsIntervalDialog";

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    Log mLog;

    @Inject
    FontUtil mFontUtil;

    /**
     * Holds the value read when the view was created. tagIntervalEvent() compares against it to
     * detect "No Change".
     */
    private int interval;
    /**
     * Read by getInterval(), so onOk() depends on onCreateView() having run.
     */
    RadioGroup group;

    public static SettingsIntervalDialog newSettingsIntervalDialog(String title) {
        SettingsIntervalDialog dialog = new SettingsIntervalDialog();
        Bundle settingsBundle = new Bundle(1);
        settingsBundle.putString("title", title);
        dialog.setArguments(settingsBundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.settings_interval_dialog, container, false);
        Typeface faceApexMedium = mFontUtil.loadTypeface("ApexNewMedium.otf");

        if (mBaseActivityUtils.shouldShowDialogTitle()) {
            TextView headerInterval = (TextView) dialogView.findViewById(R.id.interval_header);
            headerInterval.setVisibility(View.VISIBLE);
            headerInterval.setTypeface(faceApexMedium);
        }

        group = (RadioGroup) dialogView.findViewById(R.id.interval_group);
        interval = mSyncConfigurationPrefHelper.getSyncIntervalSeconds();

        mLog.info(TAG, "interval = %d", interval);
        // Any value other than the three known ones checks the hourly button. For example, 7200
        // shows hourly.
        int attributeId = getAttributeValue(interval);
        RadioButton button = (RadioButton) group.findViewById(attributeId);
        button.setChecked(true);
        Typeface faceRobota = mFontUtil.loadTypeface("RobotoRegular.ttf");
        Typeface faceLight = mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf");

        RadioButton rb1 = (RadioButton) dialogView.findViewById(R.id.interval_hourly);
        rb1.setTypeface(faceRobota);
        rb1 = (RadioButton) dialogView.findViewById(R.id.interval_daytime);
        rb1.setTypeface(faceRobota);
        rb1 = (RadioButton) dialogView.findViewById(R.id.interval_night);
        rb1.setTypeface(faceRobota);
        Button okButton = (Button)dialogView.findViewById(android.R.id.button1);
        okButton.setTypeface(faceLight);

        // Embedded use needs a visible OK button, handled by this fragment as its click listener.
        if (!getShowsDialog()) {
            dialogView.findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
            View.OnClickListener clickListener = this;
            dialogView.findViewById(android.R.id.button1).setOnClickListener(clickListener);
        }
        // The same left padding is applied to all three radio buttons. Top, right and bottom
        // padding are set to zero.
        int padding = getPadding();
        dialogView.findViewById(R.id.interval_hourly).setPadding(padding, 0, 0, 0);
        dialogView.findViewById(R.id.interval_daytime).setPadding(padding, 0, 0, 0);
        dialogView.findViewById(R.id.interval_night).setPadding(padding, 0, 0, 0);

        return dialogView;
    }

    private int getPadding() {
        int dp = 0;
        int padding = 0;
        float scale = mActivity.getResources().getDisplayMetrics().density;

        // Older platforms need extra room for the radio button drawable
        boolean HONEYCOMB = android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 > android.os.Build.VERSION.SDK_INT;
        // The branch is taken for SDK levels below JELLY_BEAN_MR1. At density 2.0 it gives
        // round(12) + (int)82.5 = 94 px, while the else branch gives round(30) = 30 px.
        if (HONEYCOMB) {
            padding = Math.round(6*scale) + (int) (41*scale + 0.5f);
        } else {
            dp = 15;
            padding = Math.round(dp*scale);
        }
        return padding;
    }

    private int getAttributeValue(int interval2) {
        int attributeId;
        // The 3600 case and the default both map to the hourly button.
        switch (interval2) {
        case 86400:
            attributeId = R.id.interval_daytime;
            break;
        case -86400:
            attributeId = R.id.interval_night;
            break;
        case 3600:
            attributeId = R.id.interval_hourly;
            break;
        default:
            attributeId = R.id.interval_hourly;
            break;
        }
        return attributeId;
    }

    @Override
    public void onOk() {
        ContentValues cv = new ContentValues();
        cv.put("name", "sync.interval.seconds");

        int newInterval = getInterval();
        // Tagging compares with the value read at view creation, not with what the provider holds
        // now.
        tagIntervalEvent(newInterval);

        // A missing row is created with the new value. An existing one is updated by name with a
        // ContentValues holding both name and value.
        if (Settings.SettingsTable.getIntSetting(mActivity.getContentResolver(), "sync.interval.seconds") == null) {
            ContentProviderUtils.createOrUpdateSetting(mActivity.getContentResolver(), "sync.interval.seconds", newInterval);
        } else {
            cv.put("value", newInterval);
            int updatedRows = Settings.SettingsTable.updateSettingByName(mActivity.getContentResolver(), "sync.interval.seconds", cv);

            // Logs how many rows the update reported, together with the values written.
            mLog.info(TAG, "result = %d - (%s)", updatedRows, cv);

        }

        // The settings fragment is notified after the write, whichever path was taken.
        mActivity.getSettingsFragment().onIntervalSettingUpdated();
        if (getShowsDialog()) {
            dismiss();
        }
    }

    public void tagIntervalEvent(int newInterval) {
        // Any value equal to the starting one is tagged "No Change". A changed value outside the
        // three cases, such as -1, tags nothing.
        if (newInterval == interval) {
            tagSettingModificationEvent("When To Back Up", "No Change");
        } else {
            switch (newInterval) {
            case 86400:
                tagSettingModificationEvent("When To Back Up", "During The Day");
                break;
            case -86400:
                tagSettingModificationEvent("When To Back Up", "At Night");
                break;
            case 3600:
                tagSettingModificationEvent("When To Back Up", "Hourly");
                break;
            }
        }
    }

    protected int getInterval() {

        // This local shadows the interval field, so the field keeps its starting value. The result
        // stays -1 when no button is checked.
        int interval = -1;
        int checkedId = group.getCheckedRadioButtonId();
        if (checkedId == R.id.interval_hourly) {
            interval = 3600;
        } else if (checkedId == R.id.interval_daytime) {
            interval = 86400;
        } else if (checkedId == R.id.interval_night) {
            interval = -86400;
        }
        return interval;

    }
}
