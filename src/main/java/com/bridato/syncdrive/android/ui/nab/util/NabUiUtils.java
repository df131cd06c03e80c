/*
 * Provides the contacts-screen helpers shared by the UI as one injected instance. They collect
 * candidate email addresses from the device accounts and a stored setting, and create or remove
 * the single contacts-sync account of the app's own account type. They also build information
 * dialogs (first-time contacts, account-disabled notices and a Google account picker) and keep
 * flags in the "ch_prefs" preferences file. The activity-based prefs in showAlertDialog and
 * getNabPreferences name the same file, so they share their keys. retrieveTokenData copies login
 * values from that file into fields, and writeBackTokenData later writes them back to it and to a
 * session manager, so the two must run in that order.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Alert;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.UserManagerCompat;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NabUiUtils {

    /**
     * Strips whitespace, hyphens and parentheses. For example, "(555) 123-4567" becomes
     * "5551234567".
     */
    public static String removeSpecialChars(String str) {
        return str.replaceAll("[\\s\\-\\(\\)]", "");
    }

    /**
     * Parses a "dd/MM/yyyy" string and returns the localized month name from R.array.month_names
     * followed by a space and the day number. Input with month field 03 and day 05 gives
     * Calendar.MONTH 2, because the index is zero-based, so the result is array entry 2 plus " 5".
     */
    public static String getDvAccountDeletePendingMonthAndDate(final Context context, String date) {
        String monthAndDate = null;
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy");
            cal.setTime(parser.parse(date));
            int monthIndex = cal.get(Calendar.MONTH);
            // The zero-based month indexes the resource array directly. If the array is shorter
            // than the index, the exception is caught below and the method returns null.
            monthAndDate = context.getResources().getStringArray(R.array.month_names)[monthIndex];
            monthAndDate += " " + cal.get(Calendar.DAY_OF_MONTH);
        } catch (ArrayIndexOutOfBoundsException e) {
            //do nothing
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This is null when parsing fails or the month lookup is out of range. The day is appended
        // only after a month name was found.
        return monthAndDate;
    }

    /**
     * Used as the tag for the verbose log in isHomeScrFirstUse.
     */
    private static final String LOG_TAG = NabUiUtils.class.getName();

    private final Context context;

    private final DialogFactory dialogFactory;

    /**
     * Read only by isPhoneUserAllowed.
     */
    private UserManagerCompat userManager;

    /**
     * Appended to the app's internal files directory to locate the folder that
     * removeExistingPromoCards deletes.
     */
    String PROMO_FILE_PATH = "/promo_cards";
    FileFactory fileFactory;
    NabUtil mNabUtil;
    protected Log mLog;
    AccountManager mAccountManager;
    /**
     * Held only in memory, so it resets whenever a new instance is built and is not written to
     * preferences.
     */
    private boolean vztLoginFromTools;
    /**
     * This field and the three below hold values copied by retrieveTokenData until
     * writeBackTokenData writes them out and resets them to null.
     */
    private String userName;
    private String prevUserName;
    private String prevLocationUri;
    private String appId;
    /**
     * Stays null until retrieveTokenData runs, and writeBackTokenData does nothing while it is
     * null. writeBackTokenData does not clear it.
     */
    Tokens tokenObject;
    ApiConfigManager mApiConfigManager;

    /**
     * Only stores the injected collaborators and does no other work, so creating an instance has
     * no side effects.
     */
    @Inject
    public NabUiUtils(final Context context, final DialogFactory dialogFactory, FileFactory fileFactory, NabUtil nabUtil, AccountManager accountManager, ApiConfigManager apiConfigManager, Log logger, UserManagerCompat userManagerCompat) {
        this.context = context;
        this.dialogFactory = dialogFactory;
        this.userManager = userManagerCompat;
        this.fileFactory = fileFactory;
        this.mNabUtil = nabUtil;
        this.mLog = logger;
        this.mAccountManager = accountManager;
        this.mApiConfigManager = apiConfigManager;
    }

    /**
     * A candidate address together with whether it should start out pre-selected in the UI.
     */
    public static class EmailAddress {
        public String email;
        public boolean selected;
    }

    /**
     * Overrides only contains, so indexOf, remove and equality still compare case-sensitively. The
     * cast means a non-String argument throws ClassCastException and a null argument throws
     * NullPointerException.
     */
    public static class CaseInsensitiveStringArrayList extends ArrayList<String> {
        @Override
        public boolean contains(Object object) {
            String s = (String) object;
            for (String x : this) {
                if (s.equalsIgnoreCase(x)) return true;
            }
            return false;
        }
    }
    public List<EmailAddress> getEmailAddressAssociatedwithDevice() {
        List<EmailAddress> addList = new ArrayList<EmailAddress>();
        List<String> strList = new CaseInsensitiveStringArrayList();
        final Account[] accounts = mAccountManager.getAccounts();
        // Reads the "email.address" value from the sync provider's settings table. An empty or
        // missing value skips the pre-selected entry.
        String emailInSettings = Settings.SettingsTable.getStringSetting(context.getContentResolver(),
                "email.address");
        boolean emailSelected = false;
        if (!TextUtils.isEmpty(emailInSettings)) {
            final EmailAddress emailAddress = new EmailAddress();
            emailAddress.email = emailInSettings;
            emailAddress.selected = true;
            emailSelected = true;
            addList.add(emailAddress);
            strList.add(emailInSettings);
        }
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account account : accounts) {
            // strList records every address already added, so the case-insensitive contains check
            // keeps a later account from repeating one in a different case.
            if (emailPattern.matcher(account.name).matches() && !strList.contains(account.name)) {
                if (emailInSettings == null || !emailInSettings.equalsIgnoreCase(account.name)) {
                    final EmailAddress emailAddress = new EmailAddress();
                    emailAddress.email = account.name;
                    // The first entry added to the list gets selected = true. emailSelected then
                    // stays true, so every later entry is unselected.
                    emailAddress.selected = !emailSelected;
                    emailSelected = true;
                    addList.add(emailAddress);
                    strList.add(account.name);
                }
            }
        }
        return addList;
    }

    public boolean isValidEmailValid(String email) {
        boolean isValid = true;
        String pattern = "^[\\w]([\\.\\w\\+\\-]*[\\w])?@([\\w\\-]+\\.)+[a-zA-Z]{2,}$";
        Pattern validEmail = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m_validEmail = validEmail.matcher(email);
        if (!m_validEmail.matches()) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Check for existing cloud accounts
     *
     * @return - 'true' if there are any existing accounts of the cloud account type.
     */
    public boolean cloudAccountExists() {
        // Any account of the configured type counts, whatever its name.
        return (mAccountManager.getAccountsByType(context.getResources()
                .getString(R.string.account_type)).length > 0);
    }

    /**
     * Create a new cloud account.
     *
     * @return - 'true' if the account has been created successfully
     */
    public boolean addAccount() {
        // Refuses when any account of this type already exists, so this method never adds a second
        // one.
        if (cloudAccountExists()) {
            return false;
        }
        final Account account = getAccount();
        // The account is added with no password and no user data. Contact sync is switched on only
        // when the account manager reports success, and a refusal returns false with settings
        // untouched.
        if (mAccountManager.addAccountExplicitly(account, null, null)) {
            enableSyncInSettings(true);
            return true;
        }

        return false;
    }

    /**
     * Maps true to syncable 1 with auto-sync on, and false to syncable 0 with auto-sync off. Both
     * apply to the contacts authority for the account from getAccount.
     */
    public void enableSyncInSettings(final boolean enable) {
        final int enabled = enable ? 1 : 0;
        updateSyncSettings(getAccount(), enabled, enable);
    }

    private void updateSyncSettings(final Account account, final int syncable,
                                    final boolean autoSync) {
        // The syncable state and the automatic-sync flag are separate ContentResolver settings, so
        // both are written to keep them consistent.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, syncable);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, autoSync);
    }

    /**
     * Passes no callback or handler, so the asynchronous removal's outcome is never observed here.
     */
    public void removeCloudAccount() {
        mAccountManager.removeAccount(getAccount(), null, null);
    }

    /**
     * Builds a new Account from the name and type resources on each call. Account equality
     * compares name and type, so it matches the stored account.
     */
    public Account getAccount() {
        return new Account(context.getResources().getString(
                R.string.account_name), context.getResources().getString(
                R.string.account_type));
    }

    /**
     * Show the "first time Contacts" dialog for the user to decide what to do next.
     *
     * @param activity - the owner activity of the dialog.
     * @return - the dialog passed in, or the newly shown one
     */
    public CustomAlertDialog showAlertDialog(final Activity activity, CustomAlertDialog dialog) {

        // With no activity there are no preferences or window to use, so the caller's dialog is
        // returned unchanged.
        if (activity == null) {
            return dialog;
        }
        final SharedPreferences prefs = activity.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // Once the user has ticked "do not show again", the flag suppresses the popup on every
        // later call.
        if (prefs == null || prefs.getBoolean("DO_NOT_SHOW_CONTACTS_POPUP", false)) {
            return dialog;
        }
        // Writes the checkbox state on every toggle, so unticking before dismissing clears the
        // flag again.
        CompoundButton.OnCheckedChangeListener checkedListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("DO_NOT_SHOW_CONTACTS_POPUP", isChecked);
                        editor.apply();
                    }
                };

        // Returns a dialog that is still showing instead of stacking a second copy over it.
        if (dialog != null && dialog.isShowing()) {
            return dialog;
        }

        // The OK button only dismisses. The four nulls sit between its listener and the checkbox
        // label with its listener.
        DialogDetails details = new DialogDetails(activity,
                DialogDetails.MessageType.INFORMATION,
                activity.getString(R.string.contacts_popup_title),
                activity.getString(R.string.contacts_popup_message),
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                },
                null, null, null, null,
                activity.getString(R.string.do_not_show_again),
                checkedListener);

        dialog = DialogFactory.createAlertDialog(details);
        // The owner activity is set before show, so the dialog is tied to that activity.
        dialog.setOwnerActivity(activity);
        dialog.show();
        return dialog;
    }

    /**
     * Builds a dialog that the back key and outside touches cannot dismiss, so only its buttons
     * close it. It returns the DialogDetails rather than the dialog, which leaves the caller with
     * no handle to dismiss it.
     */
    public DialogDetails showAlertDialog(final Activity activity, DialogDetails.MessageType type,
                                         String title, String message,
                                         String primary, DialogInterface.OnClickListener primaryListener,
                                         String secondary, DialogInterface.OnClickListener secondaryListener) {

        DialogDetails details = new DialogDetails(activity, type, title, message,
                primary, primaryListener, secondary, secondaryListener);

        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(details);
        customAlertDialog.setCancelable(false);
        customAlertDialog.setCanceledOnTouchOutside(false);
        customAlertDialog.setOwnerActivity(activity);
        if (!customAlertDialog.isShowing()) {
            customAlertDialog.show();
        }
        return details;
    }

    /**
     * Activity- and Context-based calls with the same name open the same app-wide file. Every
     * "ch_prefs" key in this class therefore lives in one store.
     */
    public SharedPreferences getNabPreferences() {
        return context
                .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    public boolean hasTheUserBeenLoggedOut() {
        final SharedPreferences prefs = getNabPreferences();
        final boolean hasUserLoggedOut = prefs.getBoolean("logout", false);
        return hasUserLoggedOut;
    }

    public int getDvAccountStatusCode(Activity activity) {
        final SharedPreferences prefs = getNabPreferences();
        // Returns 0 when no status code has been stored.
        return prefs.getInt("dvAccountStatusCode", 0);
    }

    /**
     * Marks the dialog as shown before choosing a branch, so the flag is set even when no dialog
     * appears. Status code 4548 shows the removal-pending text. Otherwise, an inactive non-prepaid
     * account gets the government-account text. Failing that, a non-prepaid account that is not
     * logged out gets the disabled notice. Prepaid accounts without code 4548 see nothing. Each
     * branch with a tablet variant picks its text by showTabletUI.
     */
    public void showDvAccountDisableDialog(final Activity activity) {
        int dvAccountStatusCode = getDvAccountStatusCode(activity);
        setDvDisableDiaglogShown(activity, true);
        if (4548 == dvAccountStatusCode) {
            if (mNabUtil.showTabletUI()) {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_title),
                        activity.getString(R.string.dv_account_removal_pending_message_tablet),
                        activity.getString(R.string.ok), null, null, null);
            } else {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_title),
                        activity.getString(R.string.dv_account_removal_pending_message),
                        activity.getString(R.string.ok), null, null, null);
            }
        } else if (mApiConfigManager.isDvAccountInactive() && !mNabUtil.isPrepaidAccount()){

            // Clears govtAccountHuxStatus before the dialog is shown, in the same file that
            // getNabPreferences uses.
            context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putBoolean("govtAccountHuxStatus", false).apply();

            showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                    activity.getString(R.string.govt_account_title),
                    activity.getString(R.string.govt_account_message),
                    activity.getString(R.string.ok), null, null, null);
        } else if (!(mNabUtil.isPrepaidAccount()) && !mApiConfigManager.isDvAccountLoggedOut()) {
            if (mNabUtil.showTabletUI()) {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_notice_title),
                        activity.getString(R.string.dv_account_disabled_notice_message_tablet),
                        activity.getString(R.string.ok), null, null, null);
            } else {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_notice_title),
                        activity.getString(R.string.dv_account_disabled_notice_message),
                        activity.getString(R.string.ok), null, null, null);
            }
        }
    }

    /**
     * Follows the last two branches of showDvAccountDisableDialog, but with no 4548 check and no
     * logged-out check, and it never sets the shown flag. The caller's listener runs when OK is
     * pressed.
     */
    public void showNewDvAccountDisableDialog(final Activity activity, DialogInterface.OnClickListener
            dvAccountDisableListener) {

        if (mApiConfigManager.isDvAccountInactive() && !mNabUtil.isPrepaidAccount()){

            showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                    activity.getString(R.string.govt_account_title),
                    activity.getString(R.string.govt_account_message),
                    activity.getString(R.string.ok),
                    dvAccountDisableListener, null, null);

            // Here the govtAccountHuxStatus flag is cleared after the dialog is shown, not before.
            context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putBoolean("govtAccountHuxStatus", false).apply();
        } else if (!(mNabUtil.isPrepaidAccount())) {
            if (mNabUtil.showTabletUI()) {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_title),
                        activity.getString(R.string.new_dv_account_disabled_message_tablet),
                        activity.getString(R.string.ok), dvAccountDisableListener, null, null);
            } else {
                showAlertDialog(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.dv_account_disabled_title),
                        activity.getString(R.string.new_dv_account_disabled_message),
                        activity.getString(R.string.ok), dvAccountDisableListener, null, null);
            }
        }
    }

    public void setDvDisableDiaglogShown(final Activity activity, boolean allow) {
        final SharedPreferences prefs = getNabPreferences();
        // apply writes to disk in the background. The in-memory value, which
        // getDvDisableDiaglogShown reads, changes at once.
        prefs.edit().putBoolean("isDvDisableDiaglogShown", allow).apply();
    }

    public boolean getDvDisableDiaglogShown(final Activity activity) {
        final SharedPreferences prefs = getNabPreferences();
        // Returns false until setDvDisableDiaglogShown has stored a value.
        return prefs.getBoolean("isDvDisableDiaglogShown", false);
    }

    /**
     * Returns true only when the FLAG_SYSTEM bit is set for this app's own package, which includes
     * updated system apps. A null context, a missing package manager or a failed lookup all give
     * false. The parameter shadows the injected context field.
     */
    public boolean isAppInSystemSpace(Context context) {
        try {
            if (context != null && context.getPackageManager() != null) {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                        != 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void setMergeAccountMessageInfo(Activity activity, int clientStatusCode, int mergeStatuCode){
        final SharedPreferences prefs = getNabPreferences();
        // The client status code is saved even when no account properties are available.
        prefs.edit().putInt("client_status_code", clientStatusCode).apply();
        AccountProperties accountProperties = mNabUtil.getAccountProperties();
        // Only existing cached properties are changed. The merge code is wrapped in a new Alert
        // that replaces any earlier alert, and the object is saved again under
        // "account_properties" in the "Account_props" store.
        if (accountProperties != null) {
            Alert alert = new Alert();
            alert.setCode(mergeStatuCode);
            accountProperties.setAlert(alert);
            Treasure.open(activity.getApplicationContext(), "Account_props").putObject("account_properties", accountProperties);
        }

    }

    public boolean isVztLoginFromTools() {
        return vztLoginFromTools;
    }

    public void setVztLoginFromTools(boolean vztLoginFromTools) {
        this.vztLoginFromTools = vztLoginFromTools;
    }

    /**
     * Returns null when absent. This is the same key that retrieveTokenData loads into the user
     * token.
     */
    public String getLobIndicator(){
        SharedPreferences prefs = getNabPreferences();
        String lobIndicatorString = prefs.getString("lobIndicator", null);
        return lobIndicatorString;
    }

    /**
     * Removes only the from-tools flag in this file. The copy written to the session manager and
     * the token keys are left in place.
     */
    public void removeVZTCredentialsFromPrefs() {
        final SharedPreferences.Editor editor = getNabPreferences().edit();
        editor.remove("vzt_sign_in_from_tools");
        editor.apply();
    }

    /**
     * Builder creation goes through this package-private method, so a subclass can return a
     * different builder.
     */
    NabCustomAlertDialogBuilder getNabCustomAlertDialogBuilder(Activity activity) {
        return new NabCustomAlertDialogBuilder(activity);
    }

    /**
     * The layout is inflated without a parent, and only the message text, view and title are set.
     * The caller adds the radio buttons and the dialog buttons, then shows it.
     */
    public NabCustomAlertDialogBuilder createGoogleAccountListDialog(Activity activity, String title, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.google_account_list_dialog, null, false);
        TextView messageText = (TextView) dialogView.findViewById(R.id.google_account_message_text);
        messageText.setText(message);
        NabCustomAlertDialogBuilder dialogBuilder = getNabCustomAlertDialogBuilder(activity);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(title);
        return dialogBuilder;
    }

    /**
     * The builder is passed as a Dialog here. Each button's id is its index in accounts, so
     * getCheckedRadioButtonId maps straight back to a list position. For ["p", "q"], the ids are 0
     * and 1, and check(0) leaves "p" selected.
     */
    RadioGroup setGoogleAccountRadioButton(Activity activity, Dialog dialog,
                                           List<String> accounts) {
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.google_account_radio_group);
        for (int i = 0; i < accounts.size(); i++) {
            RadioButton radioButton = (RadioButton) activity.getLayoutInflater()
                    .inflate(R.layout.google_account_radio_button, radioGroup, false);
            radioButton.setId(i);
            radioButton.setText(accounts.get(i));
            radioButton.setTextSize(14.0F);
            radioButton.setChecked(true);
            radioGroup.addView(radioButton);
        }
        radioGroup.check(0);
        return radioGroup;
    }

    public interface GoogleTwoButtonDialogListener {
        public void onClickPositive(String accountName);

        public void onClickNegative();
    }

    /**
     * getGoogleAccount must not return null, because isEmpty is called on it. With no accounts,
     * the dialog shows the no-account message and only an OK button, and OK reports null. With
     * accounts, OK reports the checked name and Cancel calls onClickNegative.
     */
    public void showGoogleAccountDialog(final Activity activity, final GoogleTwoButtonDialogListener
            listener) {

        final List<String> accounts = mNabUtil.getGoogleAccount();
        final Resources resources = activity.getResources();
        NabCustomAlertDialogBuilder dialogBuilder = createGoogleAccountListDialog(activity,
                resources.getString(R.string.google_account_dialog_title), !accounts.isEmpty() ?
                        resources.getString(R.string.select_google_account_message) : resources.getString(R.string.no_google_account_message));
        final RadioGroup radioGroup = !accounts.isEmpty() ?
                setGoogleAccountRadioButton(activity, dialogBuilder, accounts) : null;

        dialogBuilder.setPositiveButton(resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // This relies on the ids given in setGoogleAccountRadioButton being list
                        // positions, and radioGroup is only read when the list is non-empty.
                        String accountName = accounts.isEmpty() ? null : accounts.get(radioGroup
                                .getCheckedRadioButtonId());
                        listener.onClickPositive(accountName);
                    }
                });

        if (!accounts.isEmpty()) {
            dialogBuilder.setNegativeButton(resources.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            listener.onClickNegative();
                        }
                    });
        }

        dialogBuilder.show();
    }


    public boolean isDeviceGED(Activity activity) {
        return mNabUtil.getSessionManagerInstance(activity).getBoolean("is_Device_GED", false);
    }

    public String getGEDGoogleAccount(Activity activity) {
        return mNabUtil.getSessionManagerInstance(activity).getString("ged_Account_Name", null);
    }

    /**
     * True only when the session marks the device as GED and no account name has been stored for
     * it yet.
     */
    public boolean checkGoogleDialogNeedToShow(Activity activity) {
        if (isDeviceGED(activity) && (getGEDGoogleAccount(activity) == null)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHomeScrFirstUse() {
        SharedPreferences prefs = getNabPreferences();
        // Stays true until "home_screen_ever_shown" has been stored as true.
        boolean isFirstUse = !prefs.getBoolean("home_screen_ever_shown", false);
        mLog.verboseFormat(LOG_TAG, "isFirstUse:%b", isFirstUse);
        return isFirstUse;
    }

    public String getVztUserName() {
        return userName;
    }
    /**
     * The setters do not match the keys by name: "refresh_token" goes to the nab token,
     * "location.uri" to the refresh token and "lobIndicator" to the user token. writeBackTokenData
     * reverses this exact mapping, so both methods must change together for each key to survive
     * the round trip.
     */
    public void retrieveTokenData(SessionManager nabSessionManager) {
        tokenObject = new Tokens();
        SharedPreferences prefs = getNabPreferences();
        appId = nabSessionManager.getString("X-SNCR-APP-ID", null);
        userName = prefs.getString("user_name", null);
        prevUserName = prefs.getString("previous_login_name", null);
        prevLocationUri = prefs.getString("prev_location.uri", null);
        tokenObject.setSessionToken(prefs.getString("nab_token", null));
        tokenObject.setSamlToken(prefs.getString("sl_token", null));
        tokenObject.setNabToken(prefs.getString("refresh_token", null));
        tokenObject.setIdToken(prefs.getString("authtype", null));
        tokenObject.setDeviceToken(prefs.getString("lcid", null));
        tokenObject.setRefreshToken(prefs.getString("location.uri", null));
        tokenObject.setUserToken(prefs.getString("lobIndicator", null));

    }

    /**
     * Does nothing unless retrieveTokenData has run. It sets the from-tools flag in both stores,
     * and copies the user name, the session, refresh and SAML tokens and the app id into the
     * session manager under that store's own key names. It then restores every captured value to
     * the preferences file. A null value passed to putString removes the key, so keys that were
     * absent when retrieved end up absent again.
     */
    public void writeBackTokenData(SessionManager nabSessionManager) {

        if (tokenObject != null) {
            final SharedPreferences.Editor editor = getNabPreferences().edit();

            nabSessionManager.putBoolean("vzt_sign_in_from_tools", true);
            nabSessionManager.putString("phoneNumber", userName);
            nabSessionManager.putString("nabToken", tokenObject.getSessionToken());
            nabSessionManager.putString("refreshToken", tokenObject.getNabToken());
            nabSessionManager.putString("dvToken", tokenObject.getSamlToken());
            nabSessionManager.putString("X-SNCR-APP-ID", appId);

            editor.putBoolean("vzt_sign_in_from_tools", true);
            editor.putString("user_name", userName);
            editor.putString("previous_login_name", prevUserName);
            editor.putString("nab_token", tokenObject.getSessionToken());
            editor.putString("sl_token", tokenObject.getSamlToken());
            editor.putString("refresh_token", tokenObject.getNabToken());
            editor.putString("authtype", tokenObject.getIdToken());
            editor.putString("lcid", tokenObject.getDeviceToken());
            editor.putString("prev_location.uri", prevLocationUri);
            editor.putString("location.uri",tokenObject.getRefreshToken());
            editor.putString("lobIndicator", tokenObject.getUserToken());
            editor.putBoolean("vzt_sign_in_from_tools", true);
            editor.apply();
            // Only the string fields are reset, and tokenObject keeps its values.
            userName = null;
            prevUserName = null;
            prevLocationUri = null;
            appId = null;
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    public boolean isPhoneUserAllowed() {
        // Delegates to UserManagerCompat to check whether this is the device's primary user.
        return userManager.isPrimaryUser();
    }

    /**
     * Deletes each direct child and then the folder itself, ignoring every delete result. A child
     * subdirectory that still has contents is not removed, so the final delete of the folder also
     * fails quietly.
     */
    public void removeExistingPromoCards() {
        File parent_dir = FileFactory.createFile(context.getFilesDir().getPath()+PROMO_FILE_PATH);
        if(parent_dir.exists()) {
            if(parent_dir.isDirectory()) {
                File[] children = parent_dir.listFiles();
                for(File child : children){
                    child.delete();
                }
            }
            // This also removes the path when it is a plain file rather than a directory.
            parent_dir.delete();
        }
    }
}
