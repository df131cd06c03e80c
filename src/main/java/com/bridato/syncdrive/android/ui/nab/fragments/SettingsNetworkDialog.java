/*
 * Shows and saves one choice between backing up over Wi-Fi only or over Wi-Fi and mobile, kept as
 * the integer setting "is.wifi.on" (1 for Wi-Fi only, 0 otherwise). onCreateView reads the stored
 * value to preselect a radio button and applies fonts and padding. It shows its own OK button only
 * when the fragment is embedded rather than shown as a dialog. onOk tags a modification event
 * comparing the old and new choices, writes the new value through the settings provider, notifies
 * the activity's settings fragment if there is one, and dismisses itself when shown as a dialog.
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
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

public class SettingsNetworkDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {

    RadioGroup group;

    @Inject
    FontUtil mFontUtil;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    public SettingsNetworkDialog() {
        super();
    }

    /**
     * Simple way for initializing a dialog. There is no need for having another constructor
     *
     * @param settingsLabel the dialog title
     * @return the new dialog
     */
    public static SettingsNetworkDialog newSettingsNetworkDialog(String settingsLabel) {
        // The label travels in the arguments bundle under "title", and the bundle is sized for
        // that single entry.
        SettingsNetworkDialog settingsDialog = new SettingsNetworkDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString("title", settingsLabel);
        settingsDialog.setArguments(bundle);
        return settingsDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View settingsDialogView = inflater.inflate(R.layout.settings_network_dialog, container, false);

        if (mBaseActivityUtils.shouldShowDialogTitle()) {
            settingsDialogView.findViewById(R.id.settings_dialog_title).setVisibility(View.VISIBLE);
        }

        group = (RadioGroup) settingsDialogView.findViewById(R.id.network_radio_group);

        Integer setting = Settings.SettingsTable.getIntSetting(mActivity.getContentResolver(),
                "is.wifi.on");
        // An unset setting counts as Wi-Fi and mobile: null, 0 or any value other than 1
        // preselects the second button.
        boolean isWifiOn = setting != null && 1 == setting;

        RadioButton wifiOnly = (RadioButton) group.findViewById(isWifiOn ? R.id.wifi_only_radio : R.id.wifi_and_mobile_radio);

        wifiOnly.setChecked(true);

        Typeface typefaceRobotoRegular = mFontUtil.loadTypeface("RobotoRegular.ttf");
        Typeface typefaceBold = mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf");
        Typeface headerTypeface = mFontUtil.loadTypeface("ApexNewMedium.otf");

        ((TextView) settingsDialogView.findViewById(R.id.settings_dialog_title)).setTypeface(headerTypeface);
        ((RadioButton) settingsDialogView.findViewById(R.id.wifi_only_radio)).setTypeface(typefaceRobotoRegular);
        ((RadioButton) settingsDialogView.findViewById(R.id.wifi_and_mobile_radio)).setTypeface(typefaceRobotoRegular);
        ((Button) settingsDialogView.findViewById(android.R.id.button1)).setTypeface(typefaceBold);
        // The built-in OK button appears only when the fragment is not showing as a dialog, and
        // only then is this fragment wired as its click listener.
        if (!getShowsDialog()) {
            settingsDialogView.findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
            settingsDialogView.findViewById(android.R.id.button1).setOnClickListener(this);
        }

        // Both radio buttons get the same left padding, computed in pixels from the screen
        // density.
        int paddLeft = calculatePadding();
        settingsDialogView.findViewById(R.id.wifi_only_radio).setPadding(paddLeft, 0, 0, 0);
        settingsDialogView.findViewById(R.id.wifi_and_mobile_radio).setPadding(paddLeft, 0, 0, 0);
        return settingsDialogView;
    }

    private int calculatePadding() {
        float scale = mActivity.getResources().getDisplayMetrics().density;
        // True on API 17 and later, where the shorter padding is used.
        boolean isRtlEnabled = (Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT) ? false : true;

        if (isRtlEnabled) {
            return Math.round(15 * scale);
        } else {
            // At density 2.0 the branch above gives round(30) = 30. This one gives (int)(82 + 0.5)
            // = 82 plus round(12) = 12, so 94.
            return (int) (41 * scale + 0.5f) + Math.round(6 * scale);
        }
    }

    @Override
    public void onOk() {
        ContentValues cv = new ContentValues();
        cv.put("name", "is.wifi.on");
        // getCheckedRadioButtonId returns -1 when nothing is checked. In that case neither branch
        // below adds a "value", and the update carries only the name.
        int id = group.getCheckedRadioButtonId();
        // The event is tagged before the write below, so getCurrentSetting still reads the
        // previously stored value.
        tagWiFiEvent(getCurrentSetting(), (id));
        if (id == R.id.wifi_only_radio) {
            cv.put("value", Integer.valueOf(1));
        } else if (id == R.id.wifi_and_mobile_radio) {
            cv.put("value", Integer.valueOf(0));
        }
        Settings.SettingsTable.updateSettingByName(mActivity.getContentResolver(), "is.wifi.on", cv);

        // The activity may hold no settings fragment, so one is notified only when present.
        if (mActivity.getSettingsFragment() != null) {
            mActivity.getSettingsFragment().onNetworkSettingUpdated();
        }

        if (getShowsDialog()) {
            dismiss();
        }
    }

    public void tagWiFiEvent(int currentSetting, int newSetting) {
        // Stored 1 with Wi-Fi only checked gives "No Change". Stored -1 (unset) with Wi-Fi only
        // checked gives "Wi-Fi". If newSetting matches neither button, no event is tagged.
        if (isSettingUnChanged(currentSetting, newSetting)) {
            tagSettingModificationEvent("How To Back Up", "No Change");
        } else if (newSetting == R.id.wifi_only_radio) {
            tagSettingModificationEvent("How To Back Up", "Wi-Fi");
        } else if (newSetting == R.id.wifi_and_mobile_radio) {
            tagSettingModificationEvent("How To Back Up", "Wi-Fi and Mobile");
        }
    }

    private boolean isSettingUnChanged(int currentId, int newId) {
        // Compares a stored integer with a view id: 1 pairs with the Wi-Fi only button and 0 with
        // the Wi-Fi and mobile button.
        return (1 == currentId && newId == R.id.wifi_only_radio)
                || (0 == currentId && newId == R.id.wifi_and_mobile_radio);
    }

    private int getCurrentSetting() {
        Integer setting = Settings.SettingsTable.getIntSetting(mActivity.getContentResolver(),
                "is.wifi.on");
        // an unset value matches neither radio button
        return setting != null ? setting : -1;
    }
}
