/*
 * Singleton holding activity-level helpers: terms text with a clickable link, an
 * account-properties service call, a first-run flag in preferences, cloud-account removal and a
 * full-screen toggle. It also starts a config download task whose callback either registers the
 * activity for config changes and starts auth, or shows an error dialog. All collaborators are
 * injected into fields after construction.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.EmptyNabResultHandler;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NabHelper {

    @Inject
    protected Log log;

    @Inject
    protected ApiConfigManager apiConfigManager;

    @Inject
    SpanTokensHelper spanTokensHelper;

    @Inject
    ActivityLauncher activityLauncher;

    @Inject
    NabUtil nabUtil;

    @Inject
    NabUiUtils nabUiUtils;

    @Inject
    AtpHelper atpHelper;

    @Inject
    LooperUtils looperUtils;

    @Inject
    IntentActivityManager injectIntentActivityManager;

    @Inject
    ErrorDisplayerFactory errorDisplayerFactory;

    /**
     * The body is empty because the fields are filled only after construction, so the constructor
     * must not use them.
     */
    @Inject
    NabHelper() {
    }

    /**
     * Used to set the text link
     */
    public void setupTermsAndConditions(int textIdRes, final Activity activity){
        // The id must name a TextView in the activity's current layout.
        TextView termsAndConsditionsLink = (TextView) activity.findViewById(textIdRes);
        termsAndConsditionsLink.setText(getTextWithLink(activity));
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        termsAndConsditionsLink.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndConsditionsLink.setVisibility(View.VISIBLE);
    }


    /**
     * Used to create the text link for terms&conditions
     */
    protected CharSequence getTextWithLink(final Activity activity) {
        String string = activity.getString(R.string.pj);
        // Calls the static applySpans with the R.string.pj text, the "##" token and a single
        // clickable style.
        return SpanTokensHelper.applySpans(string, "##",
                new CharacterStyle[]{
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Uses the application context so the launch does not depend on
                                // this activity staying alive.
                                activityLauncher.launchTermsOfService(activity.getApplicationContext());
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // The underline is turned off after the superclass draw-state
                                // setup, and the link colour comes from R.color.ab.
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(activity.getResources().getColor(R.color.ab));
                            }
                        }
                });
    }

    /**
     * Used to get account's properties
     */
    public void getAccountProperties(NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory) {
        Map<String, Object> args = new HashMap<>();
        args.put("appInForeground", true);
        args.put("type", "config");
        // Makes service call 26 with a config-type request and discards the result through
        // EmptyNabResultHandler.
        nabSyncServiceHandlerFactory.create(new EmptyNabResultHandler()).makeServiceCall(26, args);
    }

    /**
     *
     * @return true if hybrid and the provision_from_hybrid_hux flag is set in the shared Preferences
     */
    public boolean isAlreadyProvisionedByHH(boolean isHybrid) {
        SharedPreferences sharedPreferences = nabUtil.getNabPreferences();
        // isHybrid is checked first, so the preference is read only for hybrid callers; a missing
        // flag counts as false.
        return isHybrid && sharedPreferences.getBoolean("provision_from_hybrid_hux", false);
    }

    public void savePreferencesNotFirstRun(Activity activity){
        // The store name is the Application's class name from ApplicationInfo.name; the getter
        // below derives it the same way, so both read one store.
        PreferencesEndPointImpl pref = getPreferenceEndPoint(activity.getApplicationContext(), activity.getApplication().getApplicationInfo().name);
        pref.setBoolean("not_first_run", true);
    }

    public boolean getPreferenceNotFirstRun(Activity activity) {
        PreferencesEndPointImpl pref = getPreferenceEndPoint(activity.getApplicationContext(), activity.getApplication().getApplicationInfo().name);
        return pref.getBoolean("not_first_run");
    }

    /**
     * Builds a new endpoint on every call.
     */
    public PreferencesEndPointImpl getPreferenceEndPoint(Context context, String package_name){
        return new PreferencesEndPointImpl(context, package_name);
    }

    public void showNonOwnerMessage(Activity activity){
        activityLauncher.launchShowWarningMessage(activity);
        // The activity is finished right after the launch call, so the caller should not touch it
        // afterwards.
        activity.finish();
    }

    public void displayErrorForNABDeactivate(Activity activity) {
        activityLauncher.launchErrorForNABDeactivate(activity);
        activity.finish();
    }

    public void removeCloudAccount() {
        // Removal is skipped when no cloud account exists.
        if (nabUiUtils.cloudAccountExists()) {
            nabUiUtils.removeCloudAccount();
        }
    }

    public void removeAccountIfItsAndroidN(){
        // SDK_INT above M means API 24 and later; unlike removeCloudAccount, no existence check is
        // made first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
	    nabUiUtils.removeCloudAccount();
        }
    }

    /**
     * Show/Hide the status bar
     */
    public void toggleFullScreenVisibility(boolean flag, Activity activity){
        // true clears FLAG_FULLSCREEN so the status bar shows; false sets it and hides the bar.
        if(flag){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else{
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void executeSyncConfigTask(final NabSplashLogoActivity activity) {
        // The task runs asynchronously; the callback, despite being named for success, receives an
        // Exception that is null on success.
        new SncConfigTask(log, looperUtils, atpHelper, activity.getApplicationContext(), new SncConfigDownloadCallBack() {

                @Override
                public void sncConfigDownloadSuccess(Exception e) {
                    handleSplashPostExectueForSncDownload(e, activity);
                }
            }, nabUtil).execute();
    }

    void handleSplashPostExectueForSncDownload(Exception e, NabSplashLogoActivity activity) {

        // The cast needs the splash activity to implement
        // ApiConfigManager.ApiConfigManagerChangeListener, or it throws ClassCastException.
        if (e == null) {
            apiConfigManager.addChangeListener((ApiConfigManager.ApiConfigManagerChangeListener) activity);
            injectIntentActivityManager.doAuthIfNeeded();
        } else {
            // On download failure only the error dialog is shown; no listener is registered and
            // auth is not started.
            errorDisplayerFactory.create(activity).showSncConfigDownloadFailureDialog(null);
        }
    }
}
