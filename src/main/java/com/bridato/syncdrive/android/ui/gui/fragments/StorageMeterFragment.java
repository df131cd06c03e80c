/*
 * Shows an online storage meter: a progress bar, a used-of-total text and an upgrade link, in
 * either a dismissable alert layout or a permanent one. refreshStorageMeter reads used and total
 * bytes from preferences and derives a percentage. It decides visibility from thresholds at 80, 90
 * and 95 percent, together with a stored "storage_meter_status" that remembers whether the user
 * hid the meter at a lower level. Refreshes run on start, when those preferences change, and once
 * when client config first loads. Clicks open quota management or an info dialog, or hide the
 * meter and record that choice.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import javax.inject.Inject;

public class StorageMeterFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, Constants, OnAppModeChangedListener {

    private final String TAG = "StorageMeterFragment";

    public enum ViewStyle {
        ALERT, PERMANENT
    }

    private TextView statusText;
    private TextView detailText;
    private TextView upgradeLink;
    private ProgressBar progressBar;
    /**
     * Defaults to ALERT; onCreate switches to PERMANENT unless the "dismissable" argument is true.
     */
    private ViewStyle viewStyle = ViewStyle.ALERT;
    /**
     * Holds the total quota read by the last completed refresh, or -1 when it was unset. The
     * preference listener uses it to skip refreshes when the total is rewritten with the same
     * value.
     */
    private long lastOnlineStorageAll;

    @Inject
    protected DialogFactory dialogFactory;
    @Inject
    OfflineModeManager offlineModeManager;
    @Inject
    SpanTokensHelper spanTokensHelper;
    @Inject
    PreferencesEndPoint preferencesEndPoint;
    @Inject
    NabUiUtils nabUiUtils;
    @Inject
    ActivityLauncher activityLauncher;
    @Inject
    JsonStore jsonStore;

    /**
     * Set once by onAppModeChanged and never cleared; together with waitForConfig it decides
     * whether a refresh may show anything.
     */
    private boolean configLoaded;
    private View meterContainer;
    private boolean waitForConfig;

    /**
     * Shared by every refresh trigger, so each one runs the same work on the UI thread.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshStorageMeter();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean dismissable = false;
        if (getArguments() != null) {
            dismissable = getArguments().getBoolean("dismissable", false);
            waitForConfig = getArguments().getBoolean("wait_for_config", false);
            // Waiting is kept only when the offline mode manager also reports that it must wait
            // for auth. Without arguments, both flags stay false.
            waitForConfig &= offlineModeManager.needsToWaitForAuth();
        }
        if (!dismissable) {
            viewStyle = ViewStyle.PERMANENT;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        View view = inflater.inflate(R.layout.cp, null);
        meterContainer = view.findViewById(R.id.fL);
        meterContainer.setOnClickListener(this);
        View layoutPerm = view.findViewById(R.id.dY);
        statusText = (TextView) view.findViewById(R.id.iR);
        View layoutAlert = view.findViewById(R.id.az);
        progressBar = (ProgressBar) meterContainer.findViewById(R.id.iQ);
        View textLayout;
        // Alert style shows the status text, the alert layout and one text block. Permanent style
        // shows its own layout and a different text block. Either way, the detail text and upgrade
        // link are then found inside the chosen block.
        if (ViewStyle.ALERT == viewStyle) {
            statusText.setVisibility(View.VISIBLE);
            layoutAlert.setVisibility(View.VISIBLE);
            textLayout = view.findViewById(R.id.iU);
        } else {
            layoutPerm.setVisibility(View.VISIBLE);
            textLayout = view.findViewById(R.id.iV);
        }
        textLayout.setVisibility(View.VISIBLE);
        detailText = (TextView) textLayout.findViewById(R.id.iT);
        upgradeLink = (TextView) textLayout.findViewById(R.id.iS);
        SpanTokensHelper.enableLinkMovement(upgradeLink);
        // The text between the "##" markers gets both spans. The clickable span calls this
        // fragment's onClick with the link view, whose id routes it to the quota branch, and it
        // paints the link in its own color.
        CharSequence cs = SpanTokensHelper.applySpans(getString(R.string.pq), "##",
                new CharacterStyle[]{new UnderlineSpan(), new ClickableSpan() {

                    @Override
                    public void onClick(View v) {
                        StorageMeterFragment.this.onClick(v);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(getResources().getColor(R.color.ab));
                    }
                }});
        upgradeLink.setText(cs);
        upgradeLink.setVisibility(View.VISIBLE);
        View hideMe = view.findViewById(R.id.ay);
        hideMe.setOnClickListener(this);
        // Paired with the unregister in onDestroy, so the listener stays attached from the first
        // view creation until the fragment is destroyed.
        preferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before injection set the preferences
        // endpoint.
        if (preferencesEndPoint != null) {
            preferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshStorageMeter();
    }

    private void refreshStorageMeter() {
        mLog.d(TAG, "fillInOnlineStorageMeterBar, needsWaitConfig: %b, "
                        + "configLoadedAlreadyCalled: %b", waitForConfig, configLoaded
        );
        Activity activity = getActivity();
        if (activity != null) {
            // While waiting for config, the whole fragment view is hidden and nothing else
            // changes, including lastOnlineStorageAll.
            if (waitForConfig && !configLoaded) {
                mLog.d(TAG, "fillInOnlineStorageMeterBar, wait for config loading, all gone");
                setMeterVisibility(View.GONE);
            } else {

                SignUpObject signUpObj =
                        jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);

                // When the stored sign-up object says the account already has the highest quota,
                // the upgrade link is hidden and the container click is removed. If no object is
                // stored, the link stays available.
                if (signUpObj != null && signUpObj.doWeHaveTheHighestAvailableQuota()) {
                    upgradeLink.setVisibility(View.GONE);
                    upgradeLink.setClickable(false);
                    meterContainer.setOnClickListener(null);
                }
                else {
                    upgradeLink.setVisibility(View.VISIBLE);
                    upgradeLink.setClickable(true);
                    meterContainer.setOnClickListener(this);
                }
                long used = preferencesEndPoint.getLong("onlineStorageUsed",
                                                        -1L);
                long all = preferencesEndPoint.getLong("onlineStorageAll",
                                                       -1L);
                // -1 is the default for an unset key, so if either count is missing the meter is
                // hidden.
                if (-1L != used && -1L != all) {
                    // Capping used at the total keeps the percentage at 100 or below; for example,
                    // 12 GB used of 10 GB shows as 10 of 10 and 100 percent.
                    if (used > all) {
                        used = all;
                    }
                    UnitValuePair usedQuota = UnitValuePair.fromBytes(Math.round((double) used));
                    UnitValuePair allQuota = UnitValuePair.fromBytes(Math.round((double) all));
                    allQuota.setRounded(true);
                    // The total is always rounded for display, while the used amount keeps its
                    // precision only when it is in gigabytes.
                    if (ByteUnit.GIGA_BYTES != usedQuota.getUnit()) {
                        usedQuota.setRounded(true);
                    }
                    usedQuota.setPromoted(true);
                    allQuota.setPromoted(true);
                    double allValue = allQuota.getValue();
                    long percentage;
                    // The percentage comes from raw bytes rounded to a whole number; for example,
                    // 8,600,000,000 of 10,000,000,000 bytes gives 86. A zero displayed value on
                    // either side forces 0.
                    if (0.00 < usedQuota.getValue() && 0.00 < allValue) {
                        percentage = Math.round((used * 100.0) / all);
                    } else {
                        percentage = 0;
                    }
                    View alertLayout = null;
                    if (getView() != null) {
                        alertLayout = getView().findViewById(R.id.az);
                    }
                    // 0: below 80%, 1/2: over 80% shown/hidden, 3/4: over 90% shown/hidden, 5: over 95%
                    int oldStatus = preferencesEndPoint.getInt(
                            "storage_meter_status", 0);
                    // Compares the formatted texts, so when used and total display the same, such
                    // as when both round to the same value, the first status string is chosen.
                    if (usedQuota.toString().equals(allQuota.toString())) {
                        statusText.setText(R.string.pp);
                    } else {
                        statusText.setText(R.string.po);
                    }

                    // At 95 and above the meter always shows with status 5, so hiding it does not
                    // last. From 90 to 94 it shows with status 3 unless it was hidden at that
                    // level (4), and 80 to 89 works the same way with 1 and 2. Below 80 it hides
                    // and resets the status to 0, so a later rise shows it again.
                    if (80 <= percentage) {
                        if (95 <= percentage) {
                            setMeterVisibility(View.VISIBLE);
                            preferencesEndPoint.setInt("storage_meter_status",
                                    5);
                        } else if (90 <= percentage) {
                            // For example, with status 2 (hidden at the 80 level) and usage now at
                            // 92, oldStatus is not 4, so the meter shows again and status becomes
                            // 3.
                            if (4 != oldStatus) {
                                setMeterVisibility(View.VISIBLE);
                                preferencesEndPoint.setInt("storage_meter_status",
                                        3);
                                if (null != alertLayout && ViewStyle.ALERT == viewStyle) {
                                    alertLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                setMeterVisibility(View.GONE);
                            }
                        } else {
                            if (2 != oldStatus) {
                                setMeterVisibility(View.VISIBLE);
                                preferencesEndPoint.setInt("storage_meter_status",
                                        1);
                                if (null != alertLayout && ViewStyle.ALERT == viewStyle) {
                                    alertLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                setMeterVisibility(View.GONE);
                            }
                        }
                    } else {
                        setMeterVisibility(View.GONE);
                        preferencesEndPoint.setInt("storage_meter_status", 0);
                    }

                    int messageId;
                    // A total of zero selects a message with no format arguments; otherwise, the
                    // used amount, total and percentage fill the message.
                    if (0 == all) {
                        messageId = R.string.lv;
                    } else {
                        messageId = R.string.pr;
                    }

                    if (-1 != messageId) {
                        if (0 != all) {
                            detailText.setText(activity.getString(messageId, usedQuota.toString(),
                                    allQuota.toString(), String.valueOf((int) percentage)));
                        } else {
                            detailText.setText(messageId);
                        }
                    }

                    int barPercentage = (int) percentage;
                    mLog.d(TAG, "setBarPercentage(%d)", barPercentage);
                    progressBar.setProgress(barPercentage);
                    // Below 95, the alert layout is shown in alert style and one drawable is used.
                    // At 95 or more, the alert layout is hidden in either style and the other
                    // drawable is used.
                    if (barPercentage < 95) {
                        if (null != alertLayout && ViewStyle.ALERT == viewStyle) {
                            alertLayout.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgressDrawable(getResources().getDrawable(
                                R.drawable.dG));
                    } else {
                        if (null != alertLayout) {
                            alertLayout.setVisibility(View.GONE);
                        }
                        progressBar.setProgressDrawable(getResources().getDrawable(
                                R.drawable.dH));
                    }
                } else {
                    setMeterVisibility(View.GONE);
                }

                // Stored whether or not both counts were present, so it can hold -1.
                lastOnlineStorageAll = all;
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Only the upgrade link id and the hide control id are acted on; any other view passed
        // here, such as the meter container, results in no action.
        if (id == R.id.iS) {

            SignUpObject signUpObj =
                    jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
            // If feature change is allowed, as it is by default when no sign-up object is stored
            // (the upgrade link is then offered too), quota management opens. Otherwise an info
            // dialog is shown, with a separate message when deactivateCloudType equals "VZT" in
            // any letter case.
            if (signUpObj == null || signUpObj.allowFeatureChange) {
                activityLauncher.launchQuotaManagementActivity(getActivity(), true);
            } else if (signUpObj.deactivateCloudType != null
                    && signUpObj.deactivateCloudType.equalsIgnoreCase("VZT")) {
                showInfoDialog(getString(R.string.rf));
            } else {
                showInfoDialog(getString(R.string.re));
            }
        } else if (id == R.id.ay) {
            // Hiding moves a shown status to its hidden counterpart, 1 to 2 and 3 to 4, so later
            // refreshes at the same level keep the meter hidden. Statuses 0 and 5 stay unchanged,
            // so at 95 percent the next refresh shows the meter again.
            setMeterVisibility(View.GONE);
            int status = preferencesEndPoint.getInt("storage_meter_status",
                    0);
            switch (status) {
                case 1:
                    preferencesEndPoint.setInt("storage_meter_status", 2);
                    break;
                case 3:
                    preferencesEndPoint.setInt("storage_meter_status",
                            4);
                    break;
                default:
                    break;
            }
        }
    }

    private void showInfoDialog(final String msgText) {
        // The button listener is empty, so pressing it triggers no further action from this
        // fragment.
        nabUiUtils.showAlertDialog(getActivity(), DialogDetails.MessageType.INFORMATION,
                getString(R.string.af), msgText, null, null, getString(R.string.jY),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Changes the whole fragment root, not only the meter container; when no view exists, the call
     * does nothing.
     */
    private void setMeterVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity parent = getActivity();
        if (parent != null) {
            // A change to used bytes always refreshes. A change to the total refreshes only when
            // it differs from the total last drawn, with a removed key read as -1.
            if ("onlineStorageUsed".equals(key)) {
                // runOnUiThread runs the refresh at once if already on the UI thread and posts it
                // otherwise.
                parent.runOnUiThread(updateRunnable);
            } else if ("onlineStorageAll".equals(key)) {
                if (lastOnlineStorageAll != sharedPreferences.getLong("onlineStorageAll",
                        -1L)) {
                    parent.runOnUiThread(updateRunnable);
                }
            }
        }
    }

    @Override
    public final void onAppModeChanged(AuthResponseStage authReponseStage,
            boolean clientConfigLoaded) {
        if (mLog != null) {
            mLog.d(TAG,
                    "onAppModeChanged, authReponseStage: %s, clientConfigLoaded: %b",
                    authReponseStage, clientConfigLoaded);
        }
        // Only the first report of a loaded config triggers a refresh; later calls just log.
        if (!configLoaded && clientConfigLoaded) {
            configLoaded = true;
            Activity parent = getActivity();
            if (parent != null) {
                parent.runOnUiThread(updateRunnable);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 17 are handled here and never reach the base class; all other
        // codes are passed up.
        if (17 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mLog.d(TAG, "Handle UPDATE_STORAGE here");
                // Expects a non-null intent whenever the result is OK.
                Bundle bundle = data.getExtras();
                if (null != bundle) {
                    /* So far can be either UPGRADE or DOWNGRADE, use that info to
                     * retrieve strings
                     */
                    String message = bundle.getString("storageUpgradeMsgKey");
                    String title = getString(R.string.lu);
                    // An upgrade message gets a fixed title. Otherwise, the downgrade message and
                    // its title are read, with a fixed fallback title if none was sent. If neither
                    // message key is present, message stays null.
                    if (null == message) {
                        message = bundle.getString("storageDowngradeMsgKey");
                        title = bundle.getString("storageDowngradeMessageTitle");
                        if (null == title) {
                            title = getString(R.string.lm);
                        }
                    }
                    DialogFactory.createSimpleAlertDialog(getActivity(), title, message,
                            getString(R.string.jY), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
