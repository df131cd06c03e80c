package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;

/**
 * The question a backup asks on mobile data while it is set to back up over Wi-Fi only (action
 * BACKUP_ON_MOBILE_QUESTION, WarningFactory "err_backup_on_mobile"; named in the graph's injects).
 * Yes stores the answer the backup reads ("is.wifi.on" off: Wi-Fi and mobile data) and starts the
 * backup as a confirmed manual start; No leaves the backup waiting for Wi-Fi.
 */
public class BackupOnMobileQuestionActivity extends BaseDialogActivity implements View.OnClickListener {

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    SyncUtils mSyncUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        setContentView(R.layout.warning_dialog);
        ((DialogTitle) findViewById(R.id.dialog_title)).setTitleText(R.string.media_backup_no_wifi_connected);
        findViewById(R.id.dialog_body).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.dialog_body)).setText(getString(R.string.settings_wifi_not_connected)
                + "\n" + getString(R.string.settings_wifi_not_connected_info_question));
        DialogButtons buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        buttons.setPrimaryButton(getString(R.string.wifi_yes_uiwidgets), this);
        buttons.setTertiaryButton(getString(R.string.wifi_no_uiwidgets), this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cp) {
            mSyncConfigurationPrefHelper.setSettingEnabled("is.wifi.on", false);
            // 1: a manual start, 2: confirmed on mobile data
            mSyncUtils.requestBackupWithFlags(getApplicationContext(), 3);
        }
        finish();
    }
}
