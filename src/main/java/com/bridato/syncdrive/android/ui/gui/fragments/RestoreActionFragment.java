/*
 * Drives the restore-selection screen: for each category (photos, videos, songs, documents,
 * messages, call logs) it shows a count, an estimated size and time, and turns the category off
 * when it holds nothing. The host passes data in through updateRestoreData, which stores the scan
 * state and message statistics and rebuilds the list of message time ranges. UpdateFieldsRunnuble
 * then recomputes every row, the total size, the estimated time and the free space on the UI
 * thread, and enables the restore menu item only when something is checked and the data fits.
 * Choosing that item checks for running downloads, the network and the default SMS app before
 * startRestore builds and executes the restore task and finishes the activity. Request codes 49182
 * (roaming confirmation) and 49183 (default SMS question) let onActivityResult resume the restore.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.lcc.mm.model.Stat;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageDirection;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.widget.RestoreActionView;
import com.bridato.syncdrive.android.ui.messaging.NoConfirmationSendService;
import com.bridato.syncdrive.android.ui.messaging.PushReceiver;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiver;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.restore.MessageTypeStats;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRange;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRangeSelectCallback;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRangeSelectDialog;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRangeType;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

public class RestoreActionFragment extends AbstractBaseFragment implements View.OnClickListener, Constants,
                                                                           RestoreTimeRangeSelectCallback {

    /**
     * Time ranges offered in the range dialog. Their order matters because selectedTimeRange and
     * the dialog's onRangeSelected both use positions in this list.
     */
    ArrayList<RestoreTimeRange> timeRanges = new ArrayList<RestoreTimeRange>();

    RestoreActionView actionView;

    @Inject
    Converter mConverter;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    DefaultSmsAppUtils mDefaultSmsAppUtils;

    @Inject
    PackageManager mPackageManager;

    @Inject
    RestoreTaskFactory mRestoreTaskFactory;

    @Inject
    DownloadQueue mDownloadQueue;

    @Inject
    DownloadStatusActivityUtils mDownloadStatusActivityUtils;

    @Inject
    PermissionManager mPermissionManager;

    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    WarningFactory mWarningFactory;

    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Inject
    FontUtil mFontUtil;

    @Inject
    DataStorage dataStorage;

    @Inject
    AnalyticsRestore analyticsRestore;

    @Inject
    FileFactory fileFactory;

    /**
     * Mirrors the enabled state of the restore menu item; onPrepareOptionsMenu reads it after
     * setRestoreEnabled invalidates the menu.
     */
    private boolean restoreEnabled;

    /**
     * Set once the user accepts the roaming prompt; from then on startRestore passes wifiOnly as
     * false.
     */
    private boolean skipWifiCheck;

    private boolean visible = true;

    private MediaRestoreScanState scanState;

    private MessagesCounts messagesCounts;

    private MessagesStats messagesStats;

    private Message message;

    /**
     * Index into timeRanges; -1 means no range list exists, and the counts from messagesCounts are
     * used instead.
     */
    int selectedTimeRange = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing "fragment_visibility" argument leaves the view visible; onCreateView
            // applies this value.
            visible = getArguments().getBoolean("fragment_visibility", true);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = null;
        if (container != null) {
            // With no container the method returns null and sets up nothing, so actionView stays
            // null in that case.
            fragmentView = inflater.inflate(R.layout.bn, null);
            actionView = (RestoreActionView)fragmentView.findViewById(R.id.he);
            actionView.setOnClickListeners(this);
            actionView.setActionClickListener(this);
            // Starts disabled until UpdateFieldsRunnuble finds something checked and enough free
            // space. setRestoreEnabled dereferences getActivity(), so this relies on the fragment
            // being attached.
            setRestoreEnabled(false);
            fragmentView.setVisibility(visible ? View.VISIBLE : View.GONE);
            analyticsRestore.reportMediaView();
        }
        return fragmentView;
    }

    public final void showRestoreView(boolean visible) {
        // Always forces both the root view and its R.id.hc child to VISIBLE and records visible as
        // true; nothing happens to the view if it has not been created yet.
        this.visible = true;
        View fragmentView = getView();
        if (fragmentView != null) {
            fragmentView.setVisibility(View.VISIBLE);
            View restoreView = fragmentView.findViewById(R.id.hc);
            if (restoreView != null) {
                restoreView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void updateRestoreData(MediaRestoreScanState scanState, MessagesCounts messagesCounts,
            MessagesStats messagesStats, Message message) {
        // Stored even while detached, so a later refresh or restore uses the latest data; the
        // range list is rebuilt only when an activity is present.
        this.scanState = scanState;
        this.messagesCounts = messagesCounts;
        this.messagesStats = messagesStats;
        this.message = message;
        Activity activity = getActivity();
        if (activity != null) {
            MessagesStats statsSnapshot = messagesStats;
            // Cleared first, so the list that results always matches the current data; when there
            // are no stats and the flag is off it stays empty.
            timeRanges.clear();
            if (statsSnapshot != null) {
                HashMap<RestoreTimeRangeType, MessageTypeStats> smsStatsMap = new HashMap<RestoreTimeRangeType, MessageTypeStats>();
                ArrayList<Stat> statsSnapshotList = new ArrayList<Stat>(statsSnapshot.getSms());
                // Each stat's period is matched against these day counts. Periods that match none
                // of them are dropped, and if two stats share a period the later one overwrites
                // the earlier in the map.
                int oneMonth = RestoreTimeRange.daysSinceStart(RestoreTimeRangeType.MONTH);
                int threeMonths = RestoreTimeRange.daysSinceStart(RestoreTimeRangeType.THREE_MONTHS);
                int sixMonths = RestoreTimeRange.daysSinceStart(RestoreTimeRangeType.SIX_MONTHS);
                int oneYear = RestoreTimeRange.daysSinceStart(RestoreTimeRangeType.YEAR);
                int twoYears = RestoreTimeRange.daysSinceStart(RestoreTimeRangeType.TWO_YEARS);
                for (Stat rawStat : statsSnapshotList) {
                    int period = rawStat.getPeriod();
                    long count = rawStat.getCount();
                    long size = rawStat.getBytes();
                    mLog.debug("RestoreActionFragment", "SMSStats period: %d, count: %d, bytes: %d", period, count, size);
                    MessageTypeStats stats = createMessageTypeStats(count, size);
                    // period 0 stands for all messages
                    if (period == 0) {
                        smsStatsMap.put(RestoreTimeRangeType.ALL, stats);
                    } else if (period == oneMonth) {
                        smsStatsMap.put(RestoreTimeRangeType.MONTH, stats);
                    } else if (period == threeMonths) {
                        smsStatsMap.put(RestoreTimeRangeType.THREE_MONTHS, stats);
                    } else if (period == sixMonths) {
                        smsStatsMap.put(RestoreTimeRangeType.SIX_MONTHS, stats);
                    } else if (period == oneYear) {
                        smsStatsMap.put(RestoreTimeRangeType.YEAR, stats);
                    } else if (period == twoYears) {
                        smsStatsMap.put(RestoreTimeRangeType.TWO_YEARS, stats);
                    }
                }
                HashMap<RestoreTimeRangeType, MessageTypeStats> mmsStatsMap = new HashMap<RestoreTimeRangeType, MessageTypeStats>();
                ArrayList<Stat> statsList = new ArrayList<Stat>(statsSnapshot.getMms());
                for (Stat rawStat : statsList) {
                    int period = rawStat.getPeriod();
                    long count = rawStat.getCount();
                    long size = rawStat.getBytes();
                    mLog.debug("RestoreActionFragment", "MMSStats period: %d, count: %d, bytes: %d", period, count, size);
                    MessageTypeStats stats = createMessageTypeStats(count, size);
                    if (period == 0) {
                        mmsStatsMap.put(RestoreTimeRangeType.ALL, stats);
                    } else if (period == oneMonth) {
                        mmsStatsMap.put(RestoreTimeRangeType.MONTH, stats);
                    } else if (period == threeMonths) {
                        mmsStatsMap.put(RestoreTimeRangeType.THREE_MONTHS, stats);
                    } else if (period == sixMonths) {
                        mmsStatsMap.put(RestoreTimeRangeType.SIX_MONTHS, stats);
                    } else if (period == oneYear) {
                        mmsStatsMap.put(RestoreTimeRangeType.YEAR, stats);
                    } else if (period == twoYears) {
                        mmsStatsMap.put(RestoreTimeRangeType.TWO_YEARS, stats);
                    }
                }

                // The SMS map supplies the primary stats and the MMS map the secondary stats of
                // each range.
                RestoreTimeRange allTimeRange = createTimeRange(RestoreTimeRangeType.ALL,
                        smsStatsMap.get(RestoreTimeRangeType.ALL), mmsStatsMap.get(RestoreTimeRangeType.ALL));

                RestoreTimeRange sinceSixMonthsRange = createTimeRange(RestoreTimeRangeType.SIX_MONTHS,
                        smsStatsMap.get(RestoreTimeRangeType.SIX_MONTHS), mmsStatsMap.get(RestoreTimeRangeType.SIX_MONTHS));

                RestoreTimeRange sinceOneYearRange = createTimeRange(RestoreTimeRangeType.YEAR,
                        smsStatsMap.get(RestoreTimeRangeType.YEAR), mmsStatsMap.get(RestoreTimeRangeType.YEAR));

                RestoreTimeRange sinceTwoYearsRange = createTimeRange(RestoreTimeRangeType.TWO_YEARS,
                        smsStatsMap.get(RestoreTimeRangeType.TWO_YEARS), mmsStatsMap.get(RestoreTimeRangeType.TWO_YEARS));

                // Month and three months are always offered and come first, so index 1, the
                // default selection below, is always the three-month range.
                timeRanges.add(createTimeRange(RestoreTimeRangeType.MONTH, smsStatsMap.get(RestoreTimeRangeType.MONTH),
                        mmsStatsMap.get(RestoreTimeRangeType.MONTH)));
                timeRanges.add(createTimeRange(RestoreTimeRangeType.THREE_MONTHS,
                        smsStatsMap.get(RestoreTimeRangeType.THREE_MONTHS), mmsStatsMap.get(RestoreTimeRangeType.THREE_MONTHS)));

                // longer ranges are only offered when they differ from "all"
                if (sinceSixMonthsRange.getTotalCount() != allTimeRange.getTotalCount()) {
                    // Example: if the six-month total is 40 and the all-time total is also 40, the
                    // six-month entry is left out as redundant.
                    timeRanges.add(sinceSixMonthsRange);
                }
                if (sinceOneYearRange.getTotalCount() != allTimeRange.getTotalCount()) {
                    timeRanges.add(sinceOneYearRange);
                }
                if (sinceTwoYearsRange.getTotalCount() != allTimeRange.getTotalCount()) {
                    timeRanges.add(sinceTwoYearsRange);
                }

                timeRanges.add(allTimeRange);
                selectedTimeRange = 1;
            } else if (mApiConfigManager.isFeatureFlagOn("restoreNoMMCounters")) {
                RestoreTimeRange allTimeRange = createTimeRange(RestoreTimeRangeType.ALL, null, null);
                Date oldestMessage = null;
                if (message != null) {
                    // An incoming message is dated by when it was received, any other by when it
                    // was sent; the comparison ignores case.
                    if (message.getDirection().equalsIgnoreCase(MessageDirection.IN.toString())) {
                        oldestMessage = message.getReceived();
                    } else {
                        oldestMessage = message.getSent();
                    }
                }
                allTimeRange.setEndDate(oldestMessage);

                RestoreTimeRange sinceThreeMonthsRange = createTimeRange(RestoreTimeRangeType.THREE_MONTHS, null, null);

                RestoreTimeRange sinceSixMonthsRange = createTimeRange(RestoreTimeRangeType.SIX_MONTHS, null, null);

                RestoreTimeRange sinceOneYearRange = createTimeRange(RestoreTimeRangeType.YEAR, null, null);

                RestoreTimeRange sinceTwoYearsRange = createTimeRange(RestoreTimeRangeType.TWO_YEARS, null, null);

                timeRanges.add(createTimeRange(RestoreTimeRangeType.MONTH, null, null));
                timeRanges.add(sinceThreeMonthsRange);
                // Each longer range is added only when that oldest date lies before the start of
                // the next shorter range. With no message, or no start date, only month, three
                // months and all are listed.
                if (oldestMessage != null && sinceThreeMonthsRange.getStartDate() != null
                		&& oldestMessage.compareTo(sinceThreeMonthsRange.getStartDate()) < 0) {
                    timeRanges.add(sinceSixMonthsRange);
                }
                if (oldestMessage != null && sinceSixMonthsRange.getStartDate() != null
                		&& oldestMessage.compareTo(sinceSixMonthsRange.getStartDate()) < 0) {
                    timeRanges.add(sinceOneYearRange);
                }
                if (oldestMessage != null && sinceOneYearRange.getStartDate() != null
                		&& oldestMessage.compareTo(sinceOneYearRange.getStartDate()) < 0) {
                    timeRanges.add(sinceTwoYearsRange);
                }

                timeRanges.add(allTimeRange);
                selectedTimeRange = 1;
            } else {
                // No stats and the flag off leaves timeRanges empty, and messages fall back to the
                // counts in messagesCounts.
                selectedTimeRange = -1;
            }

            refreshFields();
        }
    }

    private void refreshFields() {
        Activity activity = getActivity();
        if (activity != null) {
            // UI updates are posted to the UI thread, so updateRestoreData may be called from
            // another thread; when detached nothing is scheduled.
            activity.runOnUiThread(new UpdateFieldsRunnuble());
        }
    }

    public final void refresh() {
        refreshFields();
    }

    public final void resetCounts() {
        // Clears only the messages checkbox (the fifth row); the other rows keep their state.
        actionView.setFifthCheckBoxChecked(false);
    }

    private CharSequence formatBytes(long totalBytes) {
        // Messages and call logs are estimated with the message restore rate, while media rows
        // call formatCountAndBytes with the media rate.
        return formatCountAndBytes(mApiConfigManager.getMessageRestoreRate(), totalBytes);
    }

    /**
     * Divides totalBytes by the rate and passes the floored quotient to formatTimeLeft, followed by
     * the byte size. For example, 2500 bytes at 1000 gives 2. A nonzero size never shows 0: 500
     * bytes at 1000 floors to 0 and is raised to 1.
     */
    private CharSequence formatCountAndBytes(long bytesPerItem, long totalBytes) {
        // Dividing as a double means a zero rate does not throw: a positive total gives infinity,
        // which casts to Long.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
        final long calculatedCount = (long)(totalBytes / (double)bytesPerItem);
        final long displayCount = (0L == calculatedCount && 0L < totalBytes) ? 1L : calculatedCount;
        return new StringBuilder().append(mDownloadStatusActivityUtils.formatTimeLeft(displayCount)).append(", ")
                .append(Converter.toByteUnitValue(Math.round((double) totalBytes))).toString();
    }

    static long availableBytes(File s) {
        // Measures free space on the filesystem that holds the given path.
        StatFs stat = new StatFs(s.getAbsolutePath());
        long availableBlocks;
        long blockSize;
        long statInBytes;
        // the deprecated methods are used below api 18, the long variants from api 18 on
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
            // The variables are longs, so int block values are widened before multiplying; for
            // example 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes, beyond int range,
            // with no overflow.
            statInBytes = availableBlocks * blockSize;
        } else {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
            statInBytes = availableBlocks * blockSize;
        }
        return statInBytes;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aj, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.b);
        if (item != null) {
            // The restore item follows restoreEnabled; other items in the menu are left to the
            // superclass.
            item.setEnabled(restoreEnabled);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.b) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // A running restore or an active download queue blocks a new restore: the user
                // sees a warning and the host activity closes.
                if (mDownloadDescriptionItemHolder.getDownloading()) {
                    startWarningActivity("cant_restore_restore_in_progress");
                    activity.finish();
                } else if (mDownloadQueue.isActive()) {
                    startWarningActivity("cant_restore_download_in_progress");
                    activity.finish();
                } else {
                    // Analytics are sent for every checked category before any network check, so
                    // they are recorded even if the restore then stops at the roaming or
                    // no-network screen.
                    if (actionView.isFirstChecked()) {
                        sendAnalytics("Photos", scanState.getPhotos().size(), "All");
                    }
                    if (actionView.isSecondChecked()) {
                        sendAnalytics("Videos", scanState.getVideos().size(), "All");
                    }
                    if (actionView.isThirdChecked()) {
                        sendAnalytics("Songs", scanState.getSongs().size(), "All");
                    }
                    if (actionView.isFourthChecked()) {
                        sendAnalytics("Documents", scanState.getDocuments().size(), "All");
                    }
                    if (actionView.isFifthChecked()) {
                        int smsCount = 0;
                        String reportStatus = "All";
                        // With no range list, the message count is SMS plus MMS from
                        // messagesCounts and the status stays "All". Otherwise it is the selected
                        // range's total, labelled with the range name unless the range is ALL.
                        if (selectedTimeRange < 0) {
                            smsCount = messagesCounts.getMms() + messagesCounts.getSms();
                        } else {
                            RestoreTimeRange restoreRange = getSelectedTimeRange();
                            if (!RestoreTimeRangeType.ALL.equals(restoreRange.getType())) {
                                int labelId = restoreRange.getType().getLabelResourceId();
                                reportStatus = getResources().getString(labelId);
                            }
                            smsCount = (int)restoreRange.getTotalCount();
                        }
                        sendAnalytics("Messages", smsCount, reportStatus);
                    }
                    if (actionView.isSixthChecked()) {
                        sendAnalytics("Calls", messagesCounts.getCall(), "All");
                    }

                    // The host activity is told once the checks for running downloads have passed,
                    // before the network decides whether the restore starts.
                    if (activity instanceof RestoreActionListener) {
                        ((RestoreActionListener)activity).onRestoreRequested();
                    }

                    // On Wi-Fi the restore starts at once, unless messages are checked and the
                    // default-SMS check sends the user to a question screen; in that case
                    // onActivityResult finishes the flow under 49183.
                    if (mWifiStatusProvider.isWifiConnected()) {
                        if (!actionView.isFifthChecked() || checkDefaultSmsApp()) {
                            startRestore(actionView.isFifthChecked());
                        }
                    } else if (mWifiStatusProvider.isNetworkAvailable()) {
                        // On a non-Wi-Fi connection the user must confirm first; the result
                        // arrives under 49182.
                        Intent intent = new Intent(getActivity(), RoamingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("CUSTOM_TITLE", getString(R.string.eJ));
                        intent.putExtra("CUSTOM_TEXT", getString(R.string.lR));
                        startActivityForResult(intent, 49182);
                    } else {
                        // With no network at all only a warning is shown and nothing is restored.
                        Bundle extras = new Bundle();
                        extras.putInt("TITLE", R.string.aR);
                        extras.putInt("HEAD", R.string.rW);
                        extras.putBoolean("SEND_TO_LOCALYTICS", true);
                        Intent intent = new Intent(getActivity().getApplicationContext(), WarningActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    final void setRestoreEnabled(boolean enable) {
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new value; this
        // needs an attached activity.
        restoreEnabled = enable;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        mLog.debug("RestoreActionFragment", "onClick %s", v);
        // The R.id.fc view opens the range picker with the current list and selection. Any other
        // click, such as toggling a checkbox, recomputes all totals so they follow the checked
        // rows.
        if (v.getId() == R.id.fc) {
            analyticsRestore.reportMessageTimeRange();
            RestoreTimeRangeSelectDialog dialog = new RestoreTimeRangeSelectDialog();
            // The last argument is true only while the "restoreNoMMCounters" flag is off.
            dialog.configure(timeRanges, selectedTimeRange, this, !mApiConfigManager.isFeatureFlagOn("restoreNoMMCounters"));
            dialog.show(getActivity().getSupportFragmentManager(), "RestoreTimeRangeDialog");
        } else {
            refreshFields();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (49182 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // After the user accepts roaming the Wi-Fi-only restriction is dropped for this
                // restore; it then goes through the same default-SMS check as the Wi-Fi path.
                skipWifiCheck = true;
                if (!actionView.isFifthChecked() || checkDefaultSmsApp()) {
                    startRestore(actionView.isFifthChecked());
                }
            }
        } else if (49183 == requestCode) {
            // The default-SMS question decides only whether messages are included: if the user
            // declines, the other checked categories are still restored, without SMS.
            startRestore(Activity.RESULT_OK == resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void startRestore(boolean includeSms) {
        RestoreTaskFactory mRestoreTaskFactory = this.mRestoreTaskFactory;
        // Collect files from checked boxes
        ArrayList<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        if (actionView.isFirstChecked()) descriptionItems.addAll(scanState.getPhotos());
        if (actionView.isSecondChecked()) descriptionItems.addAll(scanState.getVideos());
        if (actionView.isThirdChecked()) descriptionItems.addAll(scanState.getSongs());
        if (actionView.isFourthChecked()) descriptionItems.addAll(scanState.getDocuments());
        MessagesCounts messagesCounts = this.messagesCounts;
        boolean includeCallLogs = actionView.isSixthChecked();
        // A missing setting counts as Wi-Fi only, as does "1"; for example "0" gives wifiOnly
        // false, and so does an accepted roaming prompt whatever the setting.
        String wifiSetting = Settings.SettingsTable.getStringSetting(getActivity().getApplicationContext()
                .getContentResolver(), "is.wifi.on");
        boolean wifiOnly = !skipWifiCheck && (wifiSetting == null || "1".equals(wifiSetting));
        // Passes the selected range, which is null when there is no range list. The task is
        // executed before the activity finishes, so the restore carries on after this screen
        // closes.
        mRestoreTaskFactory.create(
                descriptionItems, 
                messagesCounts, 
                includeSms, 
                includeCallLogs, 
                wifiOnly, 
                getSelectedTimeRange()).execute();
        getActivity().finish();
    }

    private void startWarningActivity(String warning) {
        Intent warningIntent = mWarningFactory.getWarningIntent((Context) getActivity(), warning);
        // NO_HISTORY keeps the warning out of the back stack; CLEAR_TOP reuses an existing
        // instance of it.
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(warningIntent);
    }
    
    private void sendAnalytics(String mediaType, int itemCount, String status) {
        // && binds tighter than ||, so this reads count > 0 OR (Messages AND the flag on); for
        // example Messages with a count of 0 are still reported when the flag is on.
        if (itemCount > 0 || "Messages".equals(mediaType) && mApiConfigManager.isFeatureFlagOn("restoreNoMMCounters")) {
            analyticsRestore.reportContentRestored(mediaType, itemCount, status);
        }
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    private boolean checkDefaultSmsApp() {
        mLog.verbose("RestoreActionFragment", "> checkDefaultSmsApp");
        boolean proceed = true;
        Activity activity = getActivity();
        // Only when a default SMS app is needed; detached, or not needed, returns true and the
        // restore goes ahead.
        if (activity != null && mDefaultSmsAppUtils.isNeedsDefaultSmsApp()) {
            // These four components are enabled before the default package is read, so they are
            // already enabled when the user is asked to make this app the default.
            enableComponent(SmsReceiver.class);
            enableComponent(PushReceiver.class);
            enableComponent(ComposeSmsActivity.class);
            enableComponent(NoConfirmationSendService.class);
            String defaultSms = Telephony.Sms.getDefaultSmsPackage(activity);
            if (!getActivity().getPackageName().equals(defaultSms)) {
                // remember the current default app and ask the user to switch
                mPreferencesEndPoint.setString("previousDefaultSmsApp", defaultSms);
                Intent setDefaultIntent = new Intent(getActivity(), RestoreSetDefaultSmsAppQuestionActivity.class);
                startActivityForResult(setDefaultIntent, 49183);
                // Returning false stops the caller's startRestore; the restore resumes from
                // onActivityResult with request code 49183.
                proceed = false;
            }
        }
        mLog.verbose("RestoreActionFragment", "< checkDefaultSmsApp");
        return proceed;
    }

    private void enableComponent(Class<?> componentClass) {
        // DONT_KILL_APP changes the component's state without killing the app's process.
        mPackageManager.setComponentEnabledSetting(
                new ComponentName(getActivity().getApplicationContext(), componentClass),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public final void onRangeSelected(int which) {
        mLog.debug("RestoreActionFragment", "selected time range position: %d", which);
        // which is a position in timeRanges, in the order passed to the dialog.
        selectedTimeRange = which;
        refreshFields();
    }
    
    final void updateRestoreState() {
        // Used only while the "restoreNoMMCounters" flag is on. With no message the messages row
        // shows zero and is unchecked and disabled, so it adds nothing to the totals.
        if (message == null) {
            actionView.setFifthDetail(getResources().getQuantityString(R.plurals.p, 0, Integer.valueOf(0)));
            actionView.setFifthSubDetail(formatBytes(0));
            actionView.setFifthCheckBoxChecked(false);
            actionView.setFifthCheckBoxEnabled(false);
        } else {
            actionView.setFifthDetail(getResources().getString(R.string.dk));
            RestoreTimeRange selectedTimeRange = this.selectedTimeRange >= 0 ? getSelectedTimeRange() : null ;
            if (selectedTimeRange != null) {
                actionView.setActionText(selectedTimeRange.getType().getLabelResourceId());
            }
            // With the flag on no size is shown for messages, and the caller adds no message bytes
            // to the totals.
            actionView.setFifthSubDetail(null);
            actionView.updateMessagesRow();
            if (actionView.isFifthChecked()) {
                // The result of the permission request is not used here, so messages stay checked
                // whatever it returns.
                mPermissionManager.requestMessagesPermissions(getActivity());
            }
        }
    }

    final long updateMessageSize() {
        long totalBytes = 0;
        // Returns 0 when no range is selected or the index is past the end of the list, which
        // makes the caller uncheck and disable the messages row.
        RestoreTimeRange restoreRange = selectedTimeRange >= 0 ? getSelectedTimeRange() : null ;
        if (restoreRange != null) {
            // Per updateRestoreData these are the MMS (secondary) and SMS (primary) stats of the
            // range. Example: 100 SMS with 20000 bytes and 5 MMS with 300000 bytes show 105 items
            // and return 320000.
            MessageTypeStats inboxStats = restoreRange.getSecondaryStats();
            MessageTypeStats sentStats = restoreRange.getPrimaryStats();
            int smsCount = 0;
            if (inboxStats != null) {
                smsCount += (int) inboxStats.getItemCount();
                totalBytes += inboxStats.getSizeBytes();
            }
            if (sentStats != null) {
                smsCount += (int) sentStats.getItemCount();
                totalBytes += sentStats.getSizeBytes();
            }
            actionView.setFifthDetail(getResources().getQuantityString(R.plurals.p, smsCount, Integer.valueOf(smsCount)));
            actionView.setActionText(restoreRange.getType().getLabelResourceId());
        } else {
            actionView.setFifthDetail(getResources().getQuantityString(R.plurals.p, 0, Integer.valueOf(0)));
        }

        actionView.setFifthSubDetail(formatBytes(totalBytes));
        return totalBytes;
    }
    
    private static RestoreTimeRange createTimeRange(RestoreTimeRangeType type, MessageTypeStats primaryStats,
            MessageTypeStats secondaryStats) {
        return new RestoreTimeRange(type, primaryStats, secondaryStats);
    }

    private static MessageTypeStats createMessageTypeStats(long count, long size) {
        // MessageTypeStats takes size before count, so the arguments are swapped on purpose.
        return new MessageTypeStats(size, count);
    }

    /**
     * Recomputes every row and the totals from the stored data; posted by refreshFields so it runs
     * on the UI thread, and it does nothing once the fragment is detached.
     */
    private class UpdateFieldsRunnuble implements Runnable {

        private UpdateFieldsRunnuble() {
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                long totalBytes = 0;
                if (scanState != null) {
                    Resources resources = activity.getResources();
                    int photoCount = scanState.getPhotos().size();
                    actionView.setFirstDetail(resources.getQuantityString(R.plurals.r, photoCount, Integer.valueOf(photoCount)));
                    long photoBytes = 0;
                    for (DescriptionItem item : scanState.getPhotos()) {
                        photoBytes += item.getSize();
                    }
                    // A category with zero total bytes is unchecked and disabled, even if it lists
                    // items.
                    if (0 == photoBytes) {
                        actionView.setFirstCheckBoxChecked(false);
                        actionView.setFirstCheckBoxEnabled(false);
                    }
                    actionView.setFirstSubDetail(formatCountAndBytes(mApiConfigManager.getMediaRestoreRate(), photoBytes));
                    int videoCount = scanState.getVideos().size();
                    actionView.setSecondDetail(resources.getQuantityString(R.plurals.s, videoCount, Integer.valueOf(videoCount)));
                    long videoBytes = 0;
                    for (DescriptionItem item : scanState.getVideos()) {
                        videoBytes += item.getSize();
                    }
                    if (0 == videoBytes) {
                        actionView.setSecondCheckBoxChecked(false);
                        actionView.setSecondCheckBoxEnabled(false);
                    }
                    actionView.setSecondSubDetail(formatCountAndBytes(mApiConfigManager.getMediaRestoreRate(), videoBytes));
                    int songCount = scanState.getSongs().size();
                    actionView.setThirdDetail(resources.getQuantityString(R.plurals.q, songCount, Integer.valueOf(songCount)));
                    long songBytes = 0;
                    for (DescriptionItem item : scanState.getSongs()) {
                        songBytes += item.getSize();
                    }
                    if (0 == songBytes) {
                        actionView.setThirdCheckBoxChecked(false);
                        actionView.setThirdCheckBoxEnabled(false);
                    }
                    actionView.setThirdSubDetail(formatCountAndBytes(mApiConfigManager.getMediaRestoreRate(), songBytes));
                    int fileCount = scanState.getDocuments().size();
                    actionView.setFourthDetail(resources.getQuantityString(R.plurals.o, fileCount, Integer.valueOf(fileCount)));
                    long fileBytes = 0;
                    for (DescriptionItem item : scanState.getDocuments()) {
                        fileBytes += item.getSize();
                    }
                    if (0 == fileBytes) {
                        actionView.setFourthCheckBoxChecked(false);
                        actionView.setFourthCheckBoxEnabled(false);
                    }
                    actionView.showFourthSubDetail(formatCountAndBytes(mApiConfigManager.getMediaRestoreRate(), fileBytes));

                    // Only checked categories count toward the media total; their row details are
                    // shown whether or not they are checked.
                    totalBytes = 0;
                    if (actionView.isFirstChecked()) totalBytes += photoBytes;
                    if (actionView.isSecondChecked()) totalBytes += videoBytes;
                    if (actionView.isThirdChecked()) totalBytes += songBytes;
                    if (actionView.isFourthChecked()) totalBytes += fileBytes;
                }
                long messageBytes = 0;
                if (messagesCounts != null || messagesStats != null
                        || mApiConfigManager.isFeatureFlagOn("restoreNoMMCounters")) {
                    Resources resources = activity.getResources();
                    // With the flag on updateRestoreState sets the row, and messageBytes stays 0,
                    // so messages add nothing to the size, time or free-space figures.
                    if (mApiConfigManager.isFeatureFlagOn("restoreNoMMCounters")) {
                        updateRestoreState();
                    } else {
                        long amount = 0;
                        if (selectedTimeRange < 0 && messagesCounts != null) {
                            int amountSmsMms = messagesCounts.getMms() + messagesCounts.getSms();
                            actionView.setFifthDetail(resources.getQuantityString(R.plurals.p, amountSmsMms,
                                    Integer.valueOf(amountSmsMms)));
                            // Without a range list the size comes from fixed sizes per message;
                            // for example 2 MMS at 300000 and 10 SMS at 1000 give 610000 bytes.
                            amount = (mApiConfigManager.getMmsSize() * messagesCounts.getMms())
                                    + (mApiConfigManager.getSmsSize() * messagesCounts.getSms());
                            actionView.setFifthSubDetail(formatBytes(amount));
                        } else if (messagesStats != null) {
                            amount = updateMessageSize();
                        }
                        // No estimated bytes turns the row off. A checked row adds its bytes only
                        // when requestMessagesPermissions returns true.
                        if (0 == amount) {
                            actionView.setFifthCheckBoxChecked(false);
                            actionView.setFifthCheckBoxEnabled(false);
                        } else if (actionView.isFifthChecked()) {
                            if (mPermissionManager.requestMessagesPermissions(activity)) {
                                messageBytes += amount;
                            }
                        }
                    }
                    int callCount = 0;
                    if (messagesCounts != null) {
                        callCount = messagesCounts.getCall();
                    }
                    actionView.setSixthDetail(resources.getQuantityString(R.plurals.n, callCount, Integer.valueOf(callCount)));
                    // Estimated as a fixed size per call-log entry times the count, 0 when there
                    // are no counts.
                    long callBytes = mApiConfigManager.getCallLogSize() * callCount;
                    if (0 == callBytes) {
                        actionView.setSixthCheckBoxChecked(false);
                        actionView.setSixthCheckBoxEnabled(false);
                    }
                    actionView.setSixthSubDetail(formatBytes(callBytes));
                    if (actionView.isSixthChecked()) {
                        messageBytes += callBytes;
                    }
                }

                long totalTotalBytes = totalBytes + messageBytes;
                actionView.setTitle(Converter.toByteUnitValue(
                        Math.round((double) totalTotalBytes)).toString());
                
                CharSequence timeString = "";
				// Media bytes are divided by the media rate and message bytes by the message rate,
				// each floored, then summed. For example, 3000 bytes at 1000 plus 500 bytes at 100
				// gives 3 + 5 = 8 passed to formatTimeLeft.
				String minTimeString = mDownloadStatusActivityUtils
						.formatTimeLeft((long) (totalBytes / (double) mApiConfigManager
								.getMediaRestoreRate())
								+ (long) (messageBytes / (double) mApiConfigManager
										.getMessageRestoreRate()));
                if (minTimeString != null) {
    				SpannableString timeSpan = new SpannableString(minTimeString);
    				// The span overrides drawing to turn the underline off, so the text shows
    				// without an underline.
    				timeSpan.setSpan(new UnderlineSpan() {
    					@Override
    					public void updateDrawState(TextPaint tp) {
    						super.updateDrawState(tp);
    						tp.setUnderlineText(false);
    					}
    				}, 0, minTimeString.length(), 0);
    				timeString = timeSpan;
                }
                actionView.setSubtitle(timeString);

                long availableBytes = 0;
                // Remaining space is free storage at the data root minus everything selected; it
                // can go negative.
                availableBytes = availableBytes(fileFactory.createFile(dataStorage.getRootPath())) - totalTotalBytes;
                // A negative remainder is shown as 0; for example 5 GB free and 6 GB selected
                // shows 0.
                actionView.setSeventhDetail(Converter.toByteUnitValue(Math.round((double) (0 < availableBytes ? availableBytes
                        : 0))).toString());

                // Restore is allowed only when at least one row is checked, at least one is
                // enabled, and the selection leaves positive free space.
                if (0 < actionView.getCheckedCount() && 0 < actionView.getEnabledCount() && 0 < availableBytes) {
                    setRestoreEnabled(true);
                } else {
                    setRestoreEnabled(false);
                }

                actionView.setSeventhStatus(0 < availableBytes);
            }
        }
    }

    private RestoreTimeRange getSelectedTimeRange() {
        // Gives null for -1 or for any index past the last entry, for example after the list was
        // rebuilt shorter.
        return selectedTimeRange >= 0 && timeRanges != null && selectedTimeRange <= timeRanges.size() - 1 ?
                timeRanges.get(selectedTimeRange) : null;
    }
    
    /**
     * A host activity that implements this is called once the checks for running downloads have
     * passed, before the network checks.
     */
    public interface RestoreActionListener {
        void onRestoreRequested();
    }
    
}
