/*
 * Shows a backup summary screen for either messages or call logs, chosen by the "adapter_type"
 * extra: a header, the count of backed-up items and the time of the last backup. onCreate fills
 * the screen from intent extras and registers the activity as a preference listener. When the
 * stored last-sync time for the shown type changes, onSharedPreferenceChanged runs an MMCountTask
 * whose callback rewrites the count and the time. The listener registered in onCreate is removed
 * again in onDestroy.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.Date;

import javax.inject.Inject;

@SuppressLint("StringFormatMatches")
public class ItemsBackupScreenActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Constants {

    /**
     * Set once in onCreate from the intent; "MESSAGES" and "CALL_LOGS" are the only values the
     * methods act on, and any other value or null leaves the header as laid out.
     */
    private String adapterType;

    /**
     * Initial count from the intent, used only to build the count text in onCreate; later counts
     * come from the task result and are not stored here.
     */
    private long backedUpCount;

    @Inject
    MessageManager mMessageManager;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    MMCountHandler mMMCountHandler;

    @Inject
    Converter mConvert;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    LooperUtils mLooperUtils;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_backup_screen);
        enableNavigationDrawer(-1);
        // Registered before anything is shown so later last-sync updates reach
        // onSharedPreferenceChanged; onDestroy removes it.
        mPreferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);

        ImageView headerImageView = (ImageView) findViewById(R.id.items_backup_icon);
        TextView headerDescription = (TextView) findViewById(R.id.items_backup_description);

        // A missing timestamp extra reads as 0, which formatTimestamp turns into an empty string
        // and setBackupTimeText then hides the "last backup" label.
        long backupTimestamp = getIntent().getLongExtra("mms_items_timestamp", 0);
        backedUpCount = getIntent().getIntExtra("mms_items_backedup_count", 0);
        adapterType = getIntent().getStringExtra("adapter_type");

        if ("MESSAGES".equals(adapterType)) {

            setActionBarTitle(R.string.messages_backup_title);
            headerImageView.setImageResource(R.drawable.messages_backup_icon);
            headerDescription.setText(R.string.messages_backup_description);
            showBackupTime(backupTimestamp);

        } else if ("CALL_LOGS".equals(adapterType)) {

            setActionBarTitle(R.string.call_logs_backup_title);
            headerImageView.setImageResource(R.drawable.call_logs_backup_icon);
            headerDescription.setText(R.string.call_logs_backup_description);
            showBackupTime(backupTimestamp);
        }

        TextView countTextView = (TextView) findViewById(R.id.items_backup_count);
        boolean isCallLogAdapter = "CALL_LOGS".equals(adapterType);
        // Any type other than "CALL_LOGS", including null, gets the messages count string; the
        // count is passed as a long format argument.
        String countText = getString(isCallLogAdapter ? R.string.call_logs_backed_up_count:R.string.messages_backed_up_count, backedUpCount);
        countTextView.setText(countText);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Session start here pairs with the stop in onPause, so the analytics session covers only
        // the time the screen is in the foreground.
        analyticsSessionStart();
        if ("MESSAGES".equals(adapterType)) {

            analytics.trackException("Messages");

        } else if ("CALL_LOGS".equals(adapterType)) {

            analytics.trackException("Call Logs");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.items_backup_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both branches format the same way; for any other adapter type nothing is shown.
     */
    private void showBackupTime(final long timestamp) {
        if ("MESSAGES".equals(adapterType)) {
            setBackupTimeText(formatTimestamp(timestamp));
        } else if ("CALL_LOGS".equals(adapterType)) {
            setBackupTimeText(formatTimestamp(timestamp));
        }
    }

    private void setBackupTimeText(final String timestamp) {
        TextView lastBackupTextView = (TextView) findViewById(R.id.last_backup_label);
        TextView backupTimeTextView = (TextView) findViewById(R.id.last_backup_time);

        // An empty string hides only the label, which keeps its space in the layout since
        // INVISIBLE is used, while the time view is still set, here to empty.
        if (TextUtils.isEmpty(timestamp)) {
            lastBackupTextView.setVisibility(View.INVISIBLE);
        } else {
            lastBackupTextView.setVisibility(View.VISIBLE);
        }
        backupTimeTextView.setText(timestamp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when the preferences endpoint field was injected.
        if (mPreferencesEndPoint != null) {
            mPreferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Formats milliseconds as a long date-time; on a formatting exception or a zero input the
     * result is "". Example: 0 is formatted to a date first but then replaced by "", so a screen
     * opened without a timestamp shows no time.
     */
    private String formatTimestamp(final long timestamp) {
        Date backupDate = new Date(timestamp);
        String timestampText = "";
        try {
            timestampText = Converter.formatLongDateTime(backupDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (0L == timestamp) {
            timestampText = "";
        }
        return timestampText;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // Reacts only to the last-sync key that matches the shown type; for example a change to
        // "message_last_sync_key" while call logs are shown is ignored.
        if (("call_logs_last_sync_key".equals(key) && "CALL_LOGS".equals(adapterType))
                || ("message_last_sync_key".equals(key) && "MESSAGES".equals(adapterType))) {
            // The task produces an MMCountData and hands it to onResult, which updates the count
            // view and the time for the shown type.
            MMCountTask mmCountTask = new MMCountTask(mLog, mLooperUtils, mMessageManager, mMMCountHandler,
                    new AbstractListGuiCallback(mLog) {

                        @Override
                        public final void onResult(Object resultObject) {
                            MMCountTask.MMCountData result = (MMCountTask.MMCountData) resultObject;
                            ItemsBackupScreenActivity.this.mLog.debug("ItemsBackupScreenActivity", "onSuccess.called");
                            TextView countTextView = (TextView) findViewById(R.id.items_backup_count);
                            long backedUpItemsTimeStamp = 0;
                            // The count is read from cloudCall for call logs and cloudMm for
                            // messages, and the time is read back from preferences rather than
                            // taken from the change event.
                            if ("CALL_LOGS".equals(adapterType)) {
                                String countText = getString(R.string.call_logs_backed_up_count, result.cloudCall);
                                countTextView.setText(countText);
                                backedUpItemsTimeStamp = mPreferencesEndPoint.getLong("call_logs_last_sync_key", 0L);

                            } else if ("MESSAGES".equals(adapterType)) {
                                String countText = getString(R.string.messages_backed_up_count, result.cloudMm);
                                countTextView.setText(countText);
                                backedUpItemsTimeStamp = mPreferencesEndPoint.getLong("message_last_sync_key", 0L);
                            }
                            // A stored time of 0 leaves the time already shown instead of clearing
                            // it.
                            if (0L != backedUpItemsTimeStamp) {
                                showBackupTime(backedUpItemsTimeStamp);
                            }
                        }
                    });
            mmCountTask.execute();
        }
    }
}
