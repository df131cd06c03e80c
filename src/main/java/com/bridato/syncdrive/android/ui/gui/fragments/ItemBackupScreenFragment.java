/*
 * Backup status screen that serves either text messages or call logs, chosen by the "adapter_type"
 * fragment argument. onCreateView reads the last-backup timestamp and the backed-up count from the
 * arguments, shows them, and registers the fragment as a shared-preference listener. When the
 * last-sync key for this screen's type changes, an MMCountTask recounts the cloud items, and its
 * callback refreshes the count and the date. The button opens the system call log or the default
 * messaging app. adapterType is set once in onCreateView, and every later method branches on it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Date;

import javax.inject.Inject;

/**
 * Listens for preference changes so the screen updates after a sync, and handles clicks on its
 * backup button.
 */
public class ItemBackupScreenFragment extends AbstractBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, Constants
{

    /**
     * Set in onCreateView. Later methods compare string constants against it, which also works
     * when it is null.
     */
    String adapterType;
    @Inject
    MessageManager mMessageManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    MMCountHandler mMMCountHandler;
    @Inject
    FragmentMenuHelper mFragmentMenuHelper;
    @Inject
    Converter mConvert;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    TextUtils mTextUtils;
    /**
     * These injected fields are filled by the inject adapter before the lifecycle methods use
     * them.
     */
    @Inject
    protected Analytics mClientAnalytics;
    protected TextView lastBackupLabel;
    protected TextView lastBackupDate;
    protected TextView backupCountText;
    protected Activity activity;
    /**
     * Milliseconds since the epoch; 0 means no backup is known, and the date is then shown as
     * blank.
     */
    private long lastBackupTimestamp;
    private long backedUpCount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.ax, container, false);
        activity = getActivity();

        // Paired with the unregister call in onDestroy. The listener receives every key change,
        // and onSharedPreferenceChanged filters them.
        mPreferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);

        ImageView previewImage = (ImageView) rootView.findViewById(R.id.dY);
        rootView.findViewById(R.id.eE);
        lastBackupLabel = (TextView) rootView.findViewById(R.id.eD);
        Button backupButton = (Button) rootView.findViewById(R.id.eF);
        lastBackupDate = (TextView) rootView.findViewById(R.id.eG);
        backupCountText = (TextView) rootView.findViewById(R.id.ev);

        // adapterType.equals is called directly on the next branch, so the arguments must include
        // "adapter_type".
        adapterType = getArguments().getString("adapter_type");
        backupButton.setOnClickListener(this);

        // Any other type leaves the timestamp and count at 0, so the date shows blank and the
        // count shows 0.
        if(adapterType.equals("MESSAGES"))
        {
            lastBackupTimestamp = getArguments().getLong("mms_items_timestamp", 0);
            // The count is stored as an int argument and widened to long.
            backedUpCount = getArguments().getInt("mms_items_backedup_count", 0);
        }
        else if(adapterType.equals("CALL_LOGS"))
        {
            lastBackupTimestamp = getArguments().getLong("calls_items_timestamp", 0);
            backedUpCount = getArguments().getInt("calls_items_backedup_count", 0);

        }

        if ("MESSAGES".equals(adapterType))
        {
            previewImage.setImageResource(R.drawable.cT);
            backupButton.setText(R.string.iV);
        }
        else if ("CALL_LOGS".equals(adapterType))
        {
            previewImage.setImageResource(R.drawable.f);
            backupButton.setText(R.string.cj);

        }

        // A timestamp of 0 gives an empty string, which hides the label.
        showLastBackupTime(lastBackupTimestamp);

        // The messages string is the default, and only CALL_LOGS switches to the call-log string.
        int id = R.string.hV;
        String formattedCount;
        if ("CALL_LOGS".equals(adapterType))
        {
            id = R.string.hS;
        }
        // Uses the default locale's grouping, for example 12345 becomes "12,345" in a US locale.
        formattedCount = NumberFormat.getNumberInstance().format(backedUpCount);
        TextView backedupText = (TextView) rootView.findViewById(R.id.ev);
        backedupText.setText(activity.getResources().getString(id, formattedCount));

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // These four menu items are hidden before the superclass prepares the menu.
        mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
        mFragmentMenuHelper.hideMenuItem(menu, R.id.hC);
        mFragmentMenuHelper.hideMenuItem(menu, R.id.hB);
        mFragmentMenuHelper.hideMenuItem(menu, R.id.iM);
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Both branches do the same thing. For any other type nothing is updated and the views keep
     * their layout state.
     */
    private void showLastBackupTime(long lastBackupTimestamp)
    {
        if ("MESSAGES".equals(adapterType))
        {
            showLastBackupText(formatLastBackup(lastBackupTimestamp));
        }
        else if ("CALL_LOGS".equals(adapterType))
        {
            showLastBackupText(formatLastBackup(lastBackupTimestamp));
        }
    }

    /**
     * INVISIBLE keeps the label's space in the layout. The date text is set in both cases, so an
     * empty string clears it.
     */
    private void showLastBackupText(String string)
    {
        if (TextUtils.isEmpty(string))
        {
            lastBackupLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            lastBackupLabel.setVisibility(View.VISIBLE);
        }
        lastBackupDate.setText(string);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Skips unregistering when the preferences dependency was never injected.
        if(mPreferencesEndPoint!=null) {
            mPreferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * The date is formatted first and then blanked for 0, so the epoch is never shown. For
     * example, 0 gives "". If formatDate throws, the stack trace is printed and "" is returned.
     */
    private String formatLastBackup(long lastBackupTime)
    {
        Date date = new Date(lastBackupTime);
        String formattedDate = "";
        try
        {
            formattedDate = mConvert.formatDate(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (0L == lastBackupTime)
        {
            formattedDate = "";
        }
        return formattedDate;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key)
    {
        // Only the sync key that matches this screen's type triggers a recount. For example, a
        // MESSAGES screen ignores "call_logs_last_sync_key".
        if (("call_logs_last_sync_key".equals(key) && "CALL_LOGS"
        .equals(adapterType)) || (
        "message_last_sync_key".equals(key) &&
                "MESSAGES".equals(adapterType)))
        {
            // The anonymous callback receives the task's result in onResult, and it updates the
            // views there.
            MMCountTask task =
                new MMCountTask(mLog, mLooperUtils, mMessageManager, mMMCountHandler, new AbstractListGuiCallback(mLog)
                {
                    @Override
                    public final void onResult(Object result)
                    {
                        long lastSyncTs = 0;
                        // The result must be an MMCountData; any other type throws
                        // ClassCastException here.
                        MMCountTask.MMCountData aux = (MMCountTask.MMCountData) result;
                        ItemBackupScreenFragment.this.mLog.debug("ItemBackupScreenFragment", "onSuccess.called");
                        String formattedCount = null;
                        if ("CALL_LOGS".equals(adapterType))
                        {
                            formattedCount = NumberFormat.getNumberInstance().format(aux.cloudCall);
                            backupCountText.setText(getActivityResources().getString(R.string.hS, formattedCount));
                            // The new timestamp is read from preferences, not from the fragment
                            // arguments.
                            lastSyncTs = mPreferencesEndPoint.getLong(
                                "call_logs_last_sync_key", 0L);
                        }
                        else if ("MESSAGES".equals(adapterType))
                        {
                            formattedCount = NumberFormat.getNumberInstance().format(aux.cloudMm);
                            backupCountText.setText(getActivityResources().getString(R.string.hV, formattedCount));
                            lastSyncTs = mPreferencesEndPoint.getLong(
                                "message_last_sync_key", 0L);
                        }

                        // A stored value of 0 means no sync was recorded, so the date already
                        // shown is kept.
                        if (0L != lastSyncTs)
                        {
                            showLastBackupTime(lastSyncTs);
                        }
                    }
                });
            task.execute();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the backup button is handled; clicks on other views are ignored.
        if (v.getId() == R.id.eF)
        {
            if ("CALL_LOGS".equals(adapterType))
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Asks for an activity that views the call log directory. If no such activity
                // exists, the exception is only logged.
                intent.setType("vnd.android.cursor.dir/calls");
                try
                {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    mLog.warn("ItemBackupScreenFragment", e.getMessage());
                }
            }
            else if ("MESSAGES".equals(adapterType))
            {
                try
                {
                    // On KitKat and later, the default messaging package is read from secure
                    // settings and launched. If it has no launch intent, the click does nothing.
                    if (Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT)
                    {
                        // When the SDK version is higher or equals to KITKAT,
                        // we need to navigate to the default sms application.
                        String defaultSmsApp = Settings.Secure.getString(activity.getContentResolver(), "sms_default_application");
                        Intent i = activity.getPackageManager().getLaunchIntentForPackage(defaultSmsApp);
                        if (i != null) {
                            activity.startActivity(i);
                        }
                    }
                    else
                    {
                        // Before KitKat, the messaging app is opened by the mms-sms directory
                        // type.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setType("vnd.android-dir/mms-sms");
                        activity.startActivity(intent);
                    }
                }
                catch (ActivityNotFoundException e)
                {
                    mLog.warn("ItemBackupScreenFragment", e.getMessage());
                }
            }
        }
    }

    /**
     * Uses the activity captured in onCreateView, so it must not be called before that method
     * runs.
     */
    final Resources getActivityResources() { return activity.getResources(); }
}
