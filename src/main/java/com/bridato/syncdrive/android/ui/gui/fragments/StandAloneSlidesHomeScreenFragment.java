/*
 * Drives a contacts-only backup home screen: one contacts card, a last-sync line, an alert card, a
 * status line and optional promo cards. onCreate may start a backup and registers a counting
 * observer. onCreateView builds the card, the NAB service handler and its callback, and starts the
 * one-time config download. onStart and onResume refresh the ads, card, alert and account summary.
 * lastSyncDate is shared by updateContactStats and updateLastSyncText and only moves forward.
 * onPause and onDestroy undo the registrations made earlier.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardCallbackImpl;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.ContactStats;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

public class StandAloneSlidesHomeScreenFragment extends AbstractBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Constants,
        SnapshotView.OnSnapshotViewClickListener, SnapshotView.OnSnapshotViewTypeIconClickListener {

    private static final String TAG = StandAloneSlidesHomeScreenFragment.class.getName();

    /**
     * Sentinel meaning no known sync: lastSyncDate starts here, and updateLastSyncText shows the
     * never-synced text while it still equals this value.
     */
    private static final Date EPOCH_DATE = new Date(0);
    /**
     * Single icon set handed to every snapshot by addSnapshot.
     */
    private static final int[] defaultIconIds = {R.drawable.ic_contacts_default};

    private TextView lastSyncText;
    LinearLayout syncedContainer;
    LinearLayout unsyncedContainer;
    /**
     * pendingCount and totalCount are fields rather than locals, so loadContactStats keeps the
     * previous values when the statistics cursor is null or has no rows.
     */
    private int pendingCount;
    private LinearLayout dvStatusContainer;
    private TextView dvStatusText;
    /**
     * Set in onCreate and cleared when the user closes the alert card; once false, onResume no
     * longer shows the merge alert for this fragment instance.
     */
    boolean isMergeAlertContext;
    CardView mergeAlertCard;
    private TextView mergeAlertText;
    private ImageView mergeAlertIcon;
    /**
     * Copy of last_account_summary_time, read in onResume to decide whether to request a new
     * account summary.
     */
    private long lastAccountSummaryTime;
    /**
     * NAB preference store taken in onCreateView; onResume and handleAccountSummary read and write
     * it, so they rely on onCreateView having run.
     */
    SharedPreferences nabPreferences;
    /**
     * Read from govtAccountHuxStatus with a default of true, so a missing key counts as a
     * government account.
     */
    boolean isGovtAccount;
    /**
     * Both arrays have one slot, allocated in onCreate; slot 0 of snapshotViews is the contacts
     * card built in onCreateView.
     */
    SnapshotView[] snapshotViews;
    SlidesViewAdapter[] slidesAdapters;
    /**
     * Only records that raw contacts changed; onResume consumes that flag to rebuild
     * contactsObserver.
     */
    ContactCountContentObserver contactCountObserver;
    /**
     * Replaced on every registerContactsObserver call and set to null on unregister, so this
     * fragment registers at most one at a time.
     */
    ContactsContentObserver contactsObserver;
    /**
     * Cached once initial_sync_key yields a non-zero time; until then updateLastSyncText re-reads
     * the preference on each call.
     */
    private Date initialSyncDate;

    private int totalCount;
    private Date lastSyncDate = EPOCH_DATE;
    NabCallback nabCallback;
    NabSyncServiceHandler serviceHandler;
    /**
     * Flag key for the one-time config download: onCreateView reads it from nabPreferences and
     * sets it in the ch_prefs store before starting the task.
     */
    protected String syncConfigFlagKey = "download_snc_config";

    /**
     * Looked up only when promo cards are enabled and cleared in onDestroy; every use is
     * null-checked.
     */
    PromoCardContainer upperPromoCard;
    PromoCardContainer lowerPromoCard;

    @Inject
    protected NabUiUtils mNabUiUtils;
    @Inject
    NabUtil mNabUtil;
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    Converter mConverter;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    AtpHelper mAtpHelper;
    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    BundleFactory mBundleFactory;
    @Inject
    IntentFactory mIntentFactory;
    @Inject
    PermissionManager mPermissionManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    EligibilityUtils mEligibilityUtils;
    @Inject
    WifiStatusProvider wifiStatusProvider;
    @Inject
    PackageNameHelper mPackageNameHelper;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    /**
     * A Provider, so handleAccountSummary obtains a PackageSignatureHelper only when it sends a
     * logout broadcast.
     */
    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d("StandAloneSlidesHomeScreenFragment", "creating SlidesHomeScreenFragment");

        SortInfoDto sort = new SortInfoDto();
        sort.setField("versionCreated");
        sort.setSortType("desc");

        ListQueryDto criteria = new ListQueryDto();
        criteria.setSorting(sort);
        criteria.setTypeOfItem("CONTACTS");

        // Allocated here because onCreateView, which Android calls after onCreate, writes slot 0
        // through addSnapshot.
        snapshotViews = new SnapshotView[1];
        slidesAdapters = new SlidesViewAdapter[1];

        // Registered only when the contacts permissions are granted and contacts sync is
        // on. It is removed only in onDestroy, so it keeps recording changes across pause and
        // resume.
        if ((mPermissionManager.hasPermissions(getActivity(),
                PermissionConstant.contactsAccountPermissionsCopy)) && (mSyncConfigurationPrefHelper
                .isSettingEnabled("contacts.sync"))) {
            contactCountObserver = new ContactCountContentObserver();
            getActivity().getContentResolver().registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI, false, contactCountObserver);
        }
        isMergeAlertContext = true;

        // The launch backup is skipped whenever isSyncTriggerAfterUpgrade reports true; otherwise
        // the in-progress marker is cleared first and a backup is then requested with flag value
        // 1.
        if (mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync") &&
                !mNabUtil.isSyncTriggerAfterUpgrade()) {
            // trigger a contacts sync on launch when contacts sync is enabled
            mLog.d("StandAloneSlidesHomeScreenFragment", "onCreate, trigger contact sync on launch");
            mSyncUtils.clearBackupInProgress();
            mSyncUtils.requestBackupWithFlags(getActivity(), 1);
        }

        // When the activity was opened with the NAB settings action, this screen forwards to
        // NabSettingsActivity with the stand-alone flag and finishes its own activity.
        if ((getActivity().getString(R.string.intent_action_nab_settings)).equals(getActivity().getIntent().getAction())) {
            Intent settingsIntent = IntentFactory.createIntentForClass(getActivity(), NabSettingsActivity.class);
            Bundle homeIntentBundle = BundleFactory.createBundle();
            homeIntentBundle.putBoolean("is_stand_alone_version", true);
            settingsIntent.putExtras(homeIntentBundle);
            startActivity(settingsIntent);
            getActivity().finish();
        }
    }

    /**
     * Ads are configured on every start because onStop hides them; both cards get their setup and
     * callback before either loads, with the upper card passing true and the lower false as the
     * first setupAd argument.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (upperPromoCard != null) {
            upperPromoCard.setupAd(true, "ContactsHomeUpper", false);
            upperPromoCard.setCallback(new PromoCardCallbackImpl(upperPromoCard, null));
        }

        if (lowerPromoCard != null) {
            lowerPromoCard.setupAd(false, "ContactsHomeLower", false);
            lowerPromoCard.setCallback(new PromoCardCallbackImpl(lowerPromoCard, null));
        }

        if (upperPromoCard != null)
            upperPromoCard.loadAdIfDue();
        if (lowerPromoCard != null)
            lowerPromoCard.loadAdIfDue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so preference changes update the screen
        // only while it is resumed.
        mPreferenceManager
                .getChPreferences().registerOnSharedPreferenceChangeListener(
                this);
        updateContactStats();
        updateLastSyncText();
        // The flag is cleared before re-registering, so only changes made after this resume
        // trigger the next rebuild; on resume, the contactsObserver dropped in onPause is
        // recreated only on this path.
        if (contactCountObserver != null && contactCountObserver.changed) {
            contactCountObserver.changed = false;
            registerContactsObserver();
        }

        if (mApiConfigManager.isFeatureFlagOn("vobs") || isGovtAccount) {
            AccountProperties accountPropertiesModel = mNabUtil.getAccountProperties();
            // -1 stands for no alert in the account properties; the close handler below then
            // stores nothing.
            int serverStatusCode = -1;
            if (accountPropertiesModel != null && accountPropertiesModel.getAlert() != null) {
                serverStatusCode = accountPropertiesModel.getAlert().getStatus();
            }
            final int clientStatusCode = nabPreferences.getInt("client_status_code", 0);
            mLog.d("StandAloneSlidesHomeScreenFragment", " showMergeAlertNotification clientStatusCode..." + clientStatusCode
                    + "  isMergeAlertContext " + isMergeAlertContext + "  serverStatusCode " + serverStatusCode);

            // Example: a stored client code of 0 with server code 102 shows the warning text, and
            // server 103 shows the chosen text. Any other server code leaves the card as it was,
            // and a stored client code of 103 suppresses both.
            if (103 != clientStatusCode && isMergeAlertContext) {
                if (102 == serverStatusCode) {
                    mergeAlertCard.setVisibility(View.VISIBLE);
                    mergeAlertText.setText(getResources().getString(R.string.merge_alert_warning));
                } else if (103 == serverStatusCode) {
                    mergeAlertCard.setVisibility(View.VISIBLE);
                    mergeAlertText.setText(getResources().getString(R.string.merge_alert_chosen));
                }
            }
            // Final copy for the click listener; a new listener replaces the old one on each
            // resume, so it always stores the latest server code.
            final int finalServerStatusCode = serverStatusCode;
            mergeAlertIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mergeAlertCard.setVisibility(View.GONE);
                    isMergeAlertContext = false;
                    // remember the server status the user has dismissed
                    if (-1 != finalServerStatusCode) {
                        nabPreferences.edit()
                                .putInt("client_status_code", finalServerStatusCode).apply();
                    }
                    // For government accounts with the alert feature on, closing also writes false
                    // to govtAccountHuxStatus, so the next onCreateView reads false and skips
                    // showGovtAccountAlert.
                    if (isGovtAccount && mApiConfigManager.isGovtAccountAlertEnabled()) {
                        nabPreferences.edit().putBoolean("govtAccountHuxStatus", false)
                                .apply();
                    }
                }
            });
        }
        // Placed again on resume so the card moves between the synced and unsynced containers if
        // contacts.sync changed while paused.
        placeSnapshotView();
        // Example: with no stored time the default 0 makes the difference huge, so a request is
        // always sent; handleAccountSummary stores the time only after a successful non-empty
        // reply.
        long currentTime = System.currentTimeMillis();
        lastAccountSummaryTime = mNabUtil.getNabPreferences().getLong(
                "last_account_summary_time", 0);
        // request the account summary again once 30 minutes have passed
        if (1800000L <= currentTime - lastAccountSummaryTime) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("dvDeactivated", true);
            // Operation 2 is the case handleAccountSummary handles when nabCallback reports
            // success; serviceHandler is the one built in onCreateView.
            serviceHandler.makeServiceCall(2, data);
        }
    }

    @Override
    public void onStop() {
        // Ads are hidden before super.onStop, and onStart sets them up again.
        if(upperPromoCard != null) {
            upperPromoCard.hideAd();
        }
        if(lowerPromoCard != null) {
            lowerPromoCard.hideAd();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPreferenceManager != null) {
            mPreferenceManager
                    .getChPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        unregisterContactsObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container nothing is built and null is returned; the later lifecycle methods
        // use the views and preferences set below.
        if (container == null) {
            return null;
        }

        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_stand_alone_slides_home, null);

        syncedContainer = (LinearLayout) view.findViewById(R.id.synced_container);
        unsyncedContainer = (LinearLayout) view.findViewById(R.id.unsynced_container);

        lastSyncText = (TextView) view.findViewById(R.id.last_sync_text);

        mergeAlertCard = (CardView) view.findViewById(R.id.merge_alert_card);
        mergeAlertText = (TextView) view.findViewById(R.id.merge_alert_text);
        mergeAlertIcon = (ImageView) view.findViewById(R.id.merge_alert_close);

        // Creates the contacts card in slot 0 but does not attach it; placeSnapshotView later adds
        // it to one of the containers.
        addSnapshot(0, inflater, R.id.contacts_snapshot, R.drawable.contacts_icon_color,
                R.drawable.ic_contacts_default, R.string.contacts_sync_off);

        dvStatusContainer = (LinearLayout) view.findViewById(R.id.dv_status_container);
        dvStatusText = (TextView) view.findViewById(R.id.dv_status_text);

        // Success reaches handleAccountSummary and failure reaches showNabError; serviceHandler is
        // built around this callback, so onResume's summary request reports back here.
        nabCallback = new NabCallback() {

            @Override
            public void onNabCallSuccess(int operation, Map<String, Object> responseData) {
                handleAccountSummary(operation, responseData);
            }

            @Override
            public void onNabCallFail(NabException nabException) {
                showNabError(nabException);
            }
        };
        serviceHandler = mNabSyncServiceHandlerFactory.create(nabCallback);
        nabPreferences = mNabUtil.getNabPreferences();
        String accountDeletionDate = nabPreferences.getString(
                "daystoreactivatedv", null);
        isGovtAccount = nabPreferences.getBoolean("govtAccountHuxStatus", true);
        // Government accounts with the alert feature on get the alert card, and with the feature
        // off non-prepaid accounts get the status line. A non-government account with the feature
        // on gets neither.
        if (mApiConfigManager.isGovtAccountAlertEnabled() && isGovtAccount) {
            showGovtAccountAlert();
        } else if (!mApiConfigManager.isGovtAccountAlertEnabled() && !(mNabUtil.isPrepaidAccount())) {
            int dvAccountStatusCode = mNabUiUtils.getDvAccountStatusCode(getActivity());
            updateDvStatusText(dvAccountStatusCode, accountDeletionDate);
        }
        snapshotViews[0].setContentKey("CONTACTS");

        for (SnapshotView snapshot : snapshotViews) {
            snapshot.setSnapshotClickListener(this);
        }

        // Must be visible before placeSnapshotView, which only adds visible snapshots.
        snapshotViews[0].setVisibility(View.VISIBLE);
        if (!nabPreferences.getBoolean(syncConfigFlagKey, false)) {
            SharedPreferences chPreferences = getActivity().getSharedPreferences(
                    "ch_prefs", 0);
            chPreferences.edit().putBoolean(syncConfigFlagKey, true).apply();
            SncConfigTask downloadSncConfig = new SncConfigTask
                    (mLog, mLooperUtils, mAtpHelper, getActivity(), new SncConfigDownloadCallBack() {
                        @Override
                        public void sncConfigDownloadSuccess(Exception error) {
                            // nothing to do after the download
                        }
                    }, mNabUtil);
            // Runs with no parameters, and the callback ignores its result, so the screen neither
            // waits for nor reacts to the download.
            downloadSncConfig.execute(new Void[0]);
        }
        // Places the card, fills its stats and registers contactsObserver; this covers the first
        // display, since onResume rebuilds the observer only after a contact change.
        placeSnapshotView();
        updateContactStats();
        registerContactsObserver();
        // onStart runs after onCreateView, so cards found here get their setup there.
        if (mApiConfigManager.isPromoCardEnabled()) {
            upperPromoCard = (PromoCardContainer) view.findViewById(R.id.promo_card_upper);
            lowerPromoCard = (PromoCardContainer) view.findViewById(R.id.promo_card_lower);
        }
        return view;
    }

    /**
     * Returns without a dialog when detached; otherwise the ErrorDisplayer is built now and the
     * dialog is posted to the UI thread, whichever thread delivered the failure.
     */
    protected final void showNabError(final NabException nabException) {
        if (getActivity() == null) {
            return;
        }
        final ErrorDisplayer errorDisplayer = mErrorDisplayerFactory
                .create(getActivity());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDisplayer.showErrorDialog(nabException);
            }
        });
    }

    /**
     * Only operation 2 is handled. A null or empty map changes nothing, so
     * last_account_summary_time is not updated and the next onResume sends another request.
     */
    protected final void handleAccountSummary(int operation,
                                              Map<String, Object> responseData) {
        if (getActivity() == null) {
            return;
        }
        switch (operation) {
            case 2: {
                if (responseData != null && !responseData.isEmpty()) {
                    // Stays null when the reply lacks daystoreactivatedv, so updateDvStatusText
                    // picks a text without a date.
                    String deletedDate = null;
                    if (responseData
                            .containsKey("daystoreactivatedv")) {
                        deletedDate = (String) responseData
                                .get("daystoreactivatedv");
                        nabPreferences.edit()
                                .putString("daystoreactivatedv",
                                        deletedDate).apply();
                    }
                    if (responseData.containsKey("datetoreactivatedv")) {
                        nabPreferences.edit().
                                putString("datetoreactivatedv",
                                        (String) responseData.get("datetoreactivatedv")).
                                apply();
                    }
                    // Same branch choice as onCreateView, either the alert card or the status
                    // line, but the status line uses the date from this reply.
                    int errorCode = mNabUiUtils.getDvAccountStatusCode(getActivity());
                    if (mApiConfigManager.isGovtAccountAlertEnabled() && isGovtAccount) {
                        showGovtAccountAlert();

                    } else if (!mApiConfigManager.isGovtAccountAlertEnabled() && !(mNabUtil.isPrepaidAccount())) {
                        updateDvStatusText(errorCode, deletedDate);
                    }
                    // onResume compares against this stored time, so only successful non-empty
                    // replies restart the 30-minute interval.
                    mNabUtil.getNabPreferences().edit().
                            putLong("last_account_summary_time",
                                    System.currentTimeMillis()).apply();
                    SignUpObject signUpObject = SignUpObject.parseSignUpGetAccountSummaryResponse
                            (getActivity().getApplicationContext(), responseData);
                    // The parsed feature code is passed to the config manager on every handled
                    // summary.
                    mApiConfigManager.setConfigStringD(signUpObject.featureCode);
                    if (signUpObject.needProvision) {
                        // deletion period is over: log out and log in again
                        mLog.d(TAG , "30 days over, logout is called and user has login again");
                        // The certificate bytes travel in cert_bytes, the action is the package
                        // name plus .LOGOUT, and the broadcast goes through the application
                        // context.
                        byte[] securityToken = mPackageSignatureHelperProvider.get().getCertificateBytes();
                        // broadcast the logout together with the package signature
                        Intent logoutIntent = new Intent(mPackageNameHelper.getPackageName() + ".LOGOUT");
                        logoutIntent.putExtra("cert_bytes", securityToken);
                        if ("app_logout_and_relogin" != null) {
                            logoutIntent.putExtra("app_logout_and_relogin", true);
                        }
                        getActivity().getApplicationContext().sendBroadcast(logoutIntent);
                    }
                }
            }
            break;
        }
    }

    /**
     * Fills snapshotViews[index]; a defaultIconRes of -1 keeps the view's own icon, and the title
     * stays null if the fragment is detached.
     */
    private void addSnapshot(int index, LayoutInflater inflater,
                             int id, int iconColor, int defaultIconRes,
                             int titleRes) {
        snapshotViews[index] = (SnapshotView) inflater.inflate(R.layout.snapshot_view, null);

        snapshotViews[index].setIconResIds(defaultIconIds);
        snapshotViews[index].setId(id);
        snapshotViews[index].setHeaderImageResource(iconColor);
        if (-1 != defaultIconRes)
            snapshotViews[index].setIconResource(defaultIconRes);

        CharSequence title = null;
        if (getActivity() != null)
            title = getActivity().getString(titleRes);
        snapshotViews[index].setTitle(title);
        snapshotViews[index].setHeaderClickable(true);
    }

    /**
     * Both containers are emptied first because an Android view can have only one parent; adding
     * the card again without removing it would throw IllegalStateException.
     */
    private void placeSnapshotView() {
        syncedContainer.removeAllViews();
        unsyncedContainer.removeAllViews();
        // With contacts.sync on the card goes to syncedContainer, otherwise to unsyncedContainer;
        // a card that is not visible goes to neither.
        boolean syncContacts = mSyncConfigurationPrefHelper
                .isSettingEnabled("contacts.sync");
        if (snapshotViews[0].getVisibility() == View.VISIBLE) {
            if (syncContacts) {
                syncedContainer
                        .addView(snapshotViews[0]);
            } else {
                unsyncedContainer
                        .addView(snapshotViews[0]);
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    private void updateContactStats() {

        // Without contacts permissions the card keeps its current state.
        if (mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy)) {
            ContactStats contactStats = loadContactStats();
            if (contactStats != null) {
                boolean lastSuccessTimeAvailable = true;
                String lastSuccessTimeString = contactStats.getLastSyncSuccessTime();
                // This local totalCount shadows the field of the same name.
                int totalCount = contactStats.getTotalCount();
                // The stats hold the time as text; a missing time counts as 0 and takes the
                // no-success branch.
                long lastSuccessTime = lastSuccessTimeString != null ? Long
                        .parseLong(lastSuccessTimeString) : 0;
                if (0 < lastSuccessTime) {
                    Date date = new Date(lastSuccessTime);
                    // lastSyncDate only moves forward: with lastSyncDate at 5000 ms, a success
                    // time of 3000 leaves it unchanged, while 8000 replaces it.
                    if (lastSyncDate.before(date)) {
                        lastSyncDate = date;
                    }
                } else {
                    lastSuccessTimeAvailable = false;
                    boolean syncContacts = mSyncConfigurationPrefHelper
                            .isSettingEnabled("contacts.sync");
                    if (syncContacts) {
                        int resourceId = 0;
                        // Stays -1 when contacts DV is not opted; -1 matches no case, which leaves
                        // resourceId at 0. Status 0 gives the no-backup icon, 1 the pending icon,
                        // and 2 or 3 the error icon.
                        int contactBackupStatus = -1;
                        boolean contactDvOpted =  mApiConfigManager.isContactsDvOpted();
                        if (contactDvOpted) {
                            contactBackupStatus = mPreferenceManager.getInt("contacts_backup_status", 0);
                        }
                        switch (contactBackupStatus) {
                            case 0:
                                resourceId = R.drawable.ic_status_no_backup;
                                break;
                            case 1:
                                resourceId = R.drawable.ic_status_pending;
                                break;
                            case 2:
                                resourceId = R.drawable.ic_status_error;
                                break;
                            case 3:
                                resourceId = R.drawable.ic_status_error;
                                break;
                        }
                        snapshotViews[0].updateWithStartBackup
                                (getString(R.string.contacts_title), resourceId, true);
                    } else {
                        snapshotViews[0].updateWithStartBackup
                                (getString(R.string.contacts_sync_off), R.drawable.ic_contacts_default, true);
                    }
                }
                if (lastSuccessTimeAvailable) {
                    String dataClassName = null;

                    // Parsed only when a success time exists; 0 maps to success, 1 and 2 to error,
                    // and anything else to pending.
                    int status = Integer
                            .valueOf(contactStats.getLastSyncStatus());
                    int resourceId = -1;
                    switch (status) {
                        case 0:
                            resourceId = R.drawable.ic_status_success;
                            break;
                        case 1:
                            resourceId = R.drawable.ic_status_error;
                            break;
                        case 2:
                            resourceId = R.drawable.ic_status_error;
                            break;
                        default:
                            resourceId = R.drawable.ic_status_pending;
                            break;
                    }
                    boolean syncContacts = mSyncConfigurationPrefHelper
                            .isSettingEnabled("contacts.sync");
                    if (syncContacts) {
                        // An empty account, with total and pending both 0, shows the
                        // no-backup-content card instead of the status icon.
                        if ((totalCount == 0) && (contactStats.getPendingCount() == 0)) {
                            dataClassName = getString(R.string.contacts_no_backup_content);
                            snapshotViews[0].updateWithNoBackupContent(getResources()
                                    .getString(R.string.contacts_title), dataClassName, R.drawable.ic_status_no_backup);
                        } else {
                            dataClassName = getResources()
                                    .getString(R.string.contacts_title);
                            snapshotViews[0].updateWithStartBackup(dataClassName,
                                    resourceId, true);
                        }
                    } else {
                        // contacts sync is off
                        if (totalCount > 0) {
                            // With sync off, an account that has contacts keeps the contacts
                            // title; with none, the sync-off title and default icon are passed.
                            dataClassName = getResources().getString(R.string.contacts_title);
                            resourceId = R.drawable.ic_status_sync_off;
                            snapshotViews[0].updateWithStartBackup(dataClassName, R.drawable.ic_status_sync_off,
                                    true);
                        } else {
                            // nothing has been backed up
                            dataClassName = getString(R.string.contacts_sync_off);
                            resourceId = R.drawable.ic_status_sync_off;
                            snapshotViews[0].updateWithStartBackup(dataClassName,
                                    R.drawable.ic_contacts_default, true);
                        }
                    }
                    // These calls override what the update calls set. For example, sync off with
                    // no contacts passes the default icon to updateWithStartBackup, and the
                    // sync-off icon then replaces it here.
                    snapshotViews[0].setIconResource(resourceId);
                    snapshotViews[0].setTitle(dataClassName);
                }
            }
        }
    }

    /**
     * Setting the field to null makes repeated calls no-ops.
     */
    private void unregisterContactsObserver() {
        if (contactsObserver != null) {
            contactsObserver.unregister();
            contactsObserver = null;
        }
    }

    /**
     * With provisioned MDN enabled, no observer is kept and the card and last-sync text are
     * refreshed once. Otherwise any existing observer is removed before a new one is scheduled, so
     * two are never registered together from here.
     */
    private void registerContactsObserver() {
        if (mApiConfigManager.isProvisionedMdnEnabled()) {
            updateContactStats();
            updateLastSyncText();
            refreshAllSlides();
        } else {
            unregisterContactsObserver();
            // new Handler() binds to the calling thread's Looper; this method runs from lifecycle
            // callbacks, so onChange is delivered on the UI thread.
            contactsObserver = new ContactsContentObserver(new Handler(), this);
            Dataclasses.DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(),
                    contactsObserver);
        }
    }

    /**
     * Promo mode hides the status line. Otherwise status 4548 selects the after-grace strings and
     * any other status the normal ones; a non-null date picks the formatted variant, and
     * showTabletUI the tablet one. Example: status 4548 with a date on a phone gives
     * dv_after_grace_date.
     */
    private void updateDvStatusText(int status, String accountDeletionDate) {
        if (mApiConfigManager.isPromoCardEnabled()) {
            dvStatusContainer.setVisibility(View.GONE);
        } else {
            dvStatusContainer.setVisibility(View.VISIBLE);
            if (4548 == status) {
                if (accountDeletionDate != null) {

                    if (showTabletUI()) {
                        dvStatusText.setText(getString(R.string.dv_after_grace_date_tablet, accountDeletionDate));
                    } else {
                        dvStatusText.setText(getString(R.string.dv_after_grace_date, accountDeletionDate));
                    }
                } else {
                    if (showTabletUI()) {
                        dvStatusText.setText(R.string.dv_after_grace_tablet);
                    } else {
                        dvStatusText.setText(R.string.dv_after_grace);
                    }
                }
            } else {

                if (accountDeletionDate != null) {
                    if (showTabletUI()) {
                        dvStatusText.setText(getString(R.string.dv_status_date_tablet, accountDeletionDate));
                    } else {
                        dvStatusText.setText(getString(R.string.dv_status_date, accountDeletionDate));
                    }
                } else {

                    if (showTabletUI()) {
                        dvStatusText.setText(R.string.dv_status_tablet);
                    } else {
                        dvStatusText.setText(R.string.dv_status);
                    }
                }
            }
        }
    }

    private void showGovtAccountAlert() {
        // Prepaid accounts never see the government alert.
        if (!(mNabUtil.isPrepaidAccount())) {
            mergeAlertCard.setVisibility(View.VISIBLE);
            mergeAlertText.setText(getResources().getString(R.string.govt_account_alert));
        }
    }

    /**
     * Returns null when the stats resource flag is off or permissions are missing. Otherwise it
     * returns a ContactStats; when no statistics record is found none of its fields are set, and
     * updateContactStats treats it as never synced.
     */
    private ContactStats loadContactStats() {
        ContactStats stats = null;

        if (getResources().getBoolean(R.bool.contacts_stats_enabled)) {

            boolean hasDataClassPermissions = mPermissionManager.hasPermissions(getActivity(),
                            PermissionConstant.contactsAccountPermissionsCopy);

            if (hasDataClassPermissions) {
                Cursor cursor = getActivity().getContentResolver().query(
                        Dataclasses.DataclassStatistics.CONTENT_URI, ContactsInterface.DATACLASS_PROJECTION,
                        "account_name", null, null);
                if (cursor != null) {
                    try {
                        // Only the last row's values survive: column 0 is the total count and
                        // column 1 the pending count, and the cursor is closed even if reading
                        // throws.
                        while (cursor.moveToNext()) {
                            pendingCount = cursor.getInt(1);
                            totalCount = cursor.getInt(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (getResources().getBoolean(R.bool.contacts_stats_enabled)) {
                    stats = new ContactStats();

                    Dataclasses.DataclassStatistics contactsStatistics = null;
                    if (getActivity() != null) {
                        String deviceMdn;
                        // The MDN used to look up the contacts statistics comes from preferences
                        // when provisioned MDN is enabled, otherwise from the device.
                        if (mApiConfigManager.isProvisionedMdnEnabled()) {
                            deviceMdn = mNabUtil.getProvisionedMdnFromPreferences();
                        } else {
                            deviceMdn = mNabUtil.getDeviceMdn();
                        }
                        contactsStatistics = Dataclasses.DataclassStatistics
                                .getByDataclassName(getActivity().getContentResolver(),
                                        "contacts", deviceMdn);
                    }
                    if (contactsStatistics != null) {
                        stats.setLastSyncSuccessTime(String.valueOf(contactsStatistics
                                .getLastSuccessSyncTime()));
                        stats.setLastSyncStatus(String.valueOf(contactsStatistics
                                .getLastSyncStatus()));
                        stats.setPendingCount(pendingCount);
                        stats.setTotalCount(totalCount);
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Refreshes each non-null adapter, then the card and last-sync text; nothing happens when
     * detached.
     */
    public final void refreshAllSlides() {
        if (getActivity() != null) {
            for (int i = 0; i < slidesAdapters.length; i++) {
                SlidesViewAdapter adapter = slidesAdapters[i];
                if (adapter != null) {
                    adapter.refresh();
                }
            }

            updateContactStats();

            updateLastSyncText();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (slidesAdapters != null) {
            for (SlidesViewAdapter adapter : slidesAdapters) {
                if (adapter != null) {
                    adapter.destroy();
                }
            }
        }
        if (contactCountObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactCountObserver);
        }
        unregisterContactsObserver();
        lowerPromoCard = null;
        upperPromoCard = null;
    }

    private void updateLastSyncText() {
        // Returns early when detached, or before onCreateView has set lastSyncText.
        if (getActivity() == null || lastSyncText == null) {
            return;
        }

        long lastSyncTime;
        if (initialSyncDate == null) {
            lastSyncTime = mPep.getLong("initial_sync_key", 0L);
            if (0 != lastSyncTime) {
                initialSyncDate = new Date(lastSyncTime);
            }
        }

        // The initial sync date acts as a floor: if lastSyncDate is earlier, it is raised to the
        // initial date.
        if (initialSyncDate != null) {
            if (lastSyncDate.before(initialSyncDate)) {
                lastSyncDate = initialSyncDate;
            }
        }

        if (!lastSyncDate.equals(EPOCH_DATE)) {
            String singleBackupTime = Converter
                    .formatLongDateTime(lastSyncDate);
            if (lastSyncDate != null) {
                // The stored schedule success time only increases: a stored 500 with lastSyncDate
                // at 800 stores 800, while a stored 900 is left unchanged.
                lastSyncTime = mPreferencesEndPoint.getLong("last_schedule_sync_sucess_time", 0L);
                if (lastSyncTime < lastSyncDate.getTime()) {
                    mPreferencesEndPoint.setLong("last_schedule_sync_sucess_time",
                            lastSyncDate.getTime());
                }
            }
            lastSyncText.setText(getActivity().getString(R.string.last_sync_time
                    , singleBackupTime));
        } else {
            lastSyncText.setText(R.string.last_sync_never);
        }
    }

    @Override
    public final void onSnapshotClick(SnapshotView view, String type) {
        // Clicks are ignored when detached, or on tablets with contacts stats disabled.
        if (getActivity() == null || (mBaseActivityUtils.isTablet()
                && !getResources().getBoolean(R.bool.contacts_stats_enabled))) {
            return;
        }
        mPreferencesEndPoint.setInt("ccvp_last_visited", 0);
        boolean isContactsEnabled = "CONTACTS"
                .equals(type)
                && mSyncConfigurationPrefHelper
                .isSettingEnabled("contacts.sync");
        // Contacts with sync on always open CloudContactsViewPager. Otherwise, no stats or no
        // backed-up contacts lead to BackupActionActivity, and backed-up contacts to the viewer;
        // both intents carry adapter_type.
        if (isContactsEnabled) {
            Intent intent = new Intent(getActivity(), CloudContactsViewPager.class);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("is_stand_alone_version", true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("adapter_type", type);
            bundle.putBoolean("is_stand_alone_version", true);
            ContactStats stats = loadContactStats();
            Intent intent;
            if (stats == null || stats.getTotalCount() <= 0) {
                intent = new Intent(getActivity(), BackupActionActivity.class);
            } else {
                intent = new Intent(getActivity(), CloudContactsViewPager.class);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        mLog.d("StandAloneSlidesHomeScreenFragment", "onSharedPreferenceChanged.called, key: %s", key);
        // The work is posted to the UI thread, and the activity is checked again inside because it
        // may detach before the Runnable runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only backup_status and contacts_backup_status changes refresh the card and
                    // may start the eligibility check.
                    if (getActivity() != null
                            && ("backup_status"
                            .equals(key) || "contacts_backup_status".equals(key))) {
                        updateContactStats();
                        if ("initial_sync_key".equals(key)) {
                            updateLastSyncText();
                        }
                        // first_wifi_sync is set to true before checkEligibility runs, so later
                        // changes skip this block.
                        boolean isfirstWifiSync = !mPreferencesEndPoint.getBoolean("first_wifi_sync");
                        if (isfirstWifiSync) {
                            mLog.d("StandAloneSlidesHomeScreenFragment", "CarrierPlan ->Eligibility call to be made");
                            int mediaBackupStatus = -1;
                            // Each status stays -1 unless a matching sync setting is on. For
                            // example, photos.sync on with backup_status 2 makes the check true
                            // even while the other two stay -1.
                            if (mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync") ||
                                    mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync") ||
                                    mSyncConfigurationPrefHelper.isSettingEnabled("music.sync") ||
                                    mSyncConfigurationPrefHelper.isSettingEnabled("document.sync")) {
                                mediaBackupStatus = mPreferencesEndPoint.getPreferences().getInt(
                                        "backup_status", -1);
                            }
                            int mmBackupStatus = -1;
                            if (mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync") ||
                                    mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync")) {
                                mmBackupStatus = mPreferencesEndPoint.getPreferences().getInt(
                                        "mm_backup_status", -1);
                            }
                            int contactsBackupStatus = -1;
                            boolean isContactsPrefetched = mApiConfigManager.isContactsDvOpted();
                            if (isContactsPrefetched && mSyncConfigurationPrefHelper
                                    .isSettingEnabled("contacts.sync")) {
                                contactsBackupStatus = mPreferenceManager.getInt("contacts_backup_status", -1);
                            }
                            // status 2 marks a successful backup
                            boolean checkForAtleastOneSuccessFullDataSync = 2 == mediaBackupStatus ||
                                    2 == mmBackupStatus || 2 == contactsBackupStatus;
                            mLog.d("StandAloneSlidesHomeScreenFragment", "Carrier-Plan -- >checkForAtleastOneSuccessFullDataSync mediaBackupStatus=" + mediaBackupStatus + " mmBackupStatus=" + mmBackupStatus + " contactsBackupStatus=" + contactsBackupStatus);
                            // The eligibility check runs only without provisioned MDN, when the
                            // old eligibility flow applies and Wi-Fi is connected.
                            if (checkForAtleastOneSuccessFullDataSync && !mApiConfigManager.isProvisionedMdnEnabled()) {
                                mLog.d("StandAloneSlidesHomeScreenFragment", "should check eligibility old flow ? " + mEligibilityUtils
                                        .shouldCheckEligibilityOldFlow() + " isWifiConnected--carrierplan" +  wifiStatusProvider.isWifiConnected());
                                if (mEligibilityUtils.shouldCheckEligibilityOldFlow()
                                        && wifiStatusProvider.isWifiConnected()) {
                                    mPreferencesEndPoint.setBoolean("first_wifi_sync", true);
                                    mEligibilityUtils.checkEligibility(getContext(), false, -1);
                                }
                            }


                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the fragment weakly, so the ContentResolver registration does not keep a destroyed
     * fragment reachable; onChange does nothing once the fragment is gone or detached.
     */
    static class ContactsContentObserver extends ContentObserver {
        private WeakReference<StandAloneSlidesHomeScreenFragment> fragmentRef;

        ContactsContentObserver(Handler handler,
                                StandAloneSlidesHomeScreenFragment fragment) {
            super(handler);
            this.fragmentRef = new WeakReference<StandAloneSlidesHomeScreenFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            StandAloneSlidesHomeScreenFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.updateContactStats();
                fragment.updateLastSyncText();
            }
        }

        /**
         * Needs a live, attached fragment to reach a ContentResolver; otherwise it returns without
         * unregistering.
         */
        public final void unregister() {
            if (this.fragmentRef.get() == null || this.fragmentRef.get().getActivity() == null) {
                return;
            }
            this.fragmentRef.get().getActivity().getContentResolver()
                    .unregisterContentObserver(this);
        }
    }

    /**
     * Built with a null Handler, so onChange can arrive on a binder thread; changed is volatile so
     * that onResume, on the UI thread, sees the write.
     */
    static class ContactCountContentObserver extends ContentObserver {
        volatile boolean changed;

        ContactCountContentObserver() {
            super(null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            changed = true;
        }
    }
}
