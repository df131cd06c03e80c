/*
 * Sign-up screen that lists the data classes a user can choose to sync, keeps a running total of
 * the selected size, and on Continue creates the account. The dataClasses array and
 * mTotalSizeSelected are the shared state: checkbox callbacks change them, they survive recreation
 * through the saved-instance Bundle, and the Continue handler writes them to the settings table
 * before calling service API 3. A successful call enables the Print Shop icon, stores a tablet
 * number, adds the account, and either downloads configuration first (when not logged in) or goes
 * straight to saving the email and finishing with RESULT_OK. Failures dismiss the progress dialog
 * and show an error dialog.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.printshop.PrintShopIconUtils;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class TabletSignUpFlowDataClasses extends BaseProvisioningActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, NabResultHandler {

    /**
     * This is the position in dataClasses that onRequestPermissionsResult updates from the
     * contacts permission result.
     */
    private static final int CONTACT_IDX = 0;

    /**
     * This key and SIZE_PARCEL_KEY are written in onSaveInstanceState and read back in onCreate.
     */
    private static final String DATA_PARCEL_KEY = "data";

    private static final String SIZE_PARCEL_KEY = "size";

    private SelectDataClassesAdapter adapter;

    private DataClass[] dataClasses;

    /**
     * The sum of the sizes of the checked classes. Checking a class adds its maxSize and
     * unchecking it subtracts it. The total is copied into signUpObject.sizeSelected when Continue
     * is pressed.
     */
    private int mTotalSizeSelected;

    /**
     * The dialog is kept so the next showAlertDialog call receives the previous dialog instead of
     * starting from nothing.
     */
    private CustomAlertDialog alertDialog;

    private ErrorDisplayer errorDisplayer;

    /**
     * This and the other injected fields are set by the generated inject adapter. onCreate already
     * reads mDataClassUtils and mAuthenticationStorage, so injection must have happened by then.
     */
    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    CustomTypefaceSpan mCustomTypefaceSpan;

    @Inject
    FontUtil mFontUtil;

    @Inject
    DataClassUtils mDataClassUtils;

    @Inject
    PermissionManager mPermissionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getParcelableArray returns a Parcelable[] that cannot be cast to DataClass[], so the
        // elements are copied into a new typed array. Restoring this way keeps the user's checks
        // and total across recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(DATA_PARCEL_KEY)) {
            Parcelable[] parcelableArray = savedInstanceState.getParcelableArray(DATA_PARCEL_KEY);
            dataClasses = new DataClass[parcelableArray.length];
            System.arraycopy(parcelableArray, 0, dataClasses, 0, parcelableArray.length);
            mTotalSizeSelected = savedInstanceState.getInt(SIZE_PARCEL_KEY);
        } else {
            dataClasses = mDataClassUtils.getDataClasses(true);
        }
        // Selection state lives in dataClasses and not in the views, so the layout can be inflated
        // again without losing choices.
        setContentView(R.layout.by);

        // Verify if device already have accounts added
        if (mAuthenticationStorage.isLoggedIn()) {
            // The dialog is only shown; it does not stop the screen from continuing to load.
            mNabUiUtils.showDvAccountDisableDialog(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen("Select Data Classes");
        // The session started here is stopped again in onPause.
        analyticsSessionStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again after a configuration change. The adapter rebuilds the rows
        // from the same dataClasses array.
        setContentView(R.layout.by);
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public void initView() {
        ListView dataClassesList = (ListView) findViewById(android.R.id.list);
        final Button btnContinue = (Button) findViewById(R.id.Z);
        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every class's selection is written to the settings table before the account call
                // starts, so the stored settings already match the screen when the service
                // responds.
                signUpObject.sizeSelected = mTotalSizeSelected;
                final ContentResolver contentResolver = getContentResolver();
                for (DataClass dc : dataClasses) {
                    updateSettingsTableWIthValues(contentResolver, dc);
                    updateInstantPhotoUpload(contentResolver, dc);
                }

                // Proceed with account creation
                createAccount();
            }
        });
        // The activity is passed in as the checkbox listener, so row toggles reach
        // onCheckedChanged.
        adapter = new SelectDataClassesAdapter(this, mBaseActivityUtils, mNabUtil,
                R.layout.U, dataClasses, this, false, false, true);
        dataClassesList.setOnItemClickListener(this);
        dataClassesList.setAdapter(adapter);
        // The current signUpObject is saved to jsonStore under the same key used for the intent
        // extra.
        if (signUpObject != null) {
            jsonStore.putObject("sign_up_object_13_5", signUpObject);
        }
    }

    protected void createAccount() {
        // Log NAB provisioning step - Account Dialog
        analytics.trackScreen("Provisioning Account Dialog");

        // The progress text depends on whether the account still needs provisioning. The dialog
        // stays up until a success or failure path dismisses it.
        if (signUpObject.needProvision) {
            showProgressDialog(getString(R.string.ji));
        } else {
            showProgressDialog(getString(R.string.jg));
        }

        /** Call the webservice **/
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("featureCode", signUpObject.featureCode);
        // A null MDN is sent as an empty string. getDeviceMdn is called again for the value
        // itself.
        params.put("tabletDeviceMdn", mNabUtil.getDeviceMdn() == null ? "" : mNabUtil.getDeviceMdn());

        syncServiceHandler = mNabSyncServiceHandlerFactory.create(this);
        // API number 3 is the call that onNabCallSuccess checks for. The result comes back through
        // the NabResultHandler callbacks.
        syncServiceHandler.makeServiceCall(3, params);
    }

    @Override
    public void onNabCallSuccess(int apiNumber, Map<String, Object> result) {
        // Only API 3 is handled here; any other API number is ignored.
        if (3 == apiNumber) {
            // Enable the Print Shop icon
            PrintShopIconUtils.enableIcon(getPackageManager(), getPackageName());
            if (mBaseActivityUtils.isTablet()) {
                String number = mNabUtil.getDeviceMdn();
                // If the device MDN is null or blank, the provisioned MDN with "1" appended is
                // used instead, so a stored "12345" becomes "123451".
                if (number == null || number.trim().isEmpty()) {
                    number = mNabUtil.getProvisionedMdnFromPreferences() + "1";
                }
                // apply() writes the preference asynchronously and does not wait for the commit.
                getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit()
                        .putString("tabletNumber", number).apply();
            }

            mNabUiUtils.addAccount();

            continueProvisioning();
        }
    }

    @Override
    public void onNabCallFail(final NabException nabException) {
        dismissProgressDialog();
        // For error 4602, quota is treated as megabytes and turned into bytes for the dialog text.
        // For example, a quota of 2.5 gives round(2.5 × 1048576) = 2621440 bytes, which is then
        // formatted rounded.
        if (4602 == nabException.getErrorCode()) {
            UnitValuePair value = UnitValuePair.fromBytes(Math.round(
                    signUpObject.getExistingFeature().quota * 1024.0 * 1024.0));
            value.setRounded(true);
            errorDisplayer = mErrorDisplayerFactory.create(this, value.toString());
            // The dialog is posted with runOnUiThread because this callback may run off the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    errorDisplayer.showErrorDialog(nabException);
                }
            });
        } else {
            errorDisplayer = mErrorDisplayerFactory.create(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    errorDisplayer.showErrorDialog(nabException);
                }
            });
        }
    }

    private void updateInstantPhotoUpload(ContentResolver contentResolve, DataClass dataClass) {

        // Only the photos.sync class carries an instant-upload value. A negative value is stored
        // as 0, so -1 becomes 0.
        if ("photos.sync".equals(dataClass.type)) {
            final ContentValues instantPhotoUpload = new ContentValues();
            instantPhotoUpload.put("name",
                    "instant.photo.upload");
            instantPhotoUpload.put("value", dataClass.instantUpload >= 0 ? dataClass.instantUpload : 0);
            Settings.SettingsTable.updateSettingByName(
                    contentResolve,
                    "instant.photo.upload",
                    instantPhotoUpload);
        }
    }

    /**
     * The class's type string is the setting name, and its value is 1 when selected and 0
     * otherwise.
     */
    private void updateSettingsTableWIthValues(ContentResolver contentResolve, DataClass dataClass) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("name", dataClass.type);
        contentValues.put("value", dataClass.selected ? 1 : 0);
        Settings.SettingsTable.updateSettingByName(contentResolve, dataClass.type, contentValues);
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        arg0.putParcelableArray(DATA_PARCEL_KEY, dataClasses);
        arg0.putInt(SIZE_PARCEL_KEY, mTotalSizeSelected);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag holds the holder with its checkbox. Toggling the checkbox fires
        // onCheckedChanged, which updates the model and the total.
        SelectDataClassesAdapter.DataClasseHolder holder = (SelectDataClassesAdapter.DataClasseHolder) view.getTag();
        holder.cbxSelected.toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The DataClass is stored in the checkbox tag. For example, checking a class with maxSize
        // 100 sets its size to 100 and raises the total by 100. Unchecking it lowers the total by
        // 100 and resets its size to 0.
        DataClass dc = (DataClass) buttonView.getTag();
        dc.selected = isChecked;
        if (dc.selected) {
            dc.size = dc.maxSize;
            mTotalSizeSelected += dc.size;
            // Any type containing "contacts.sync" triggers a contacts permission request. The
            // reply arrives in onRequestPermissionsResult.
            if (dc.type.contains("contacts.sync")) {
                mPermissionManager.requestContactsPermissions(this);
            }

        } else {
            mTotalSizeSelected -= dc.size;
            dc.size = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CheckBox) {
            CheckBox chkBox = (CheckBox) v;
            DataClass dc = (DataClass) chkBox.getTag();
            // The alert shows only when the contacts class is being checked, not when it is
            // unchecked. The previous dialog is passed in so the helper can reuse it.
            if (chkBox.isChecked() && dc.title == R.string.dataclass_contacts_title) {
                // The alert also needs the config flag to be enabled and the boolean resource to
                // be false.
                if (mApiConfigManager.isDataClassAlertEnabled() && !getResources().getBoolean(R.bool.a)) {
                    alertDialog = mNabUiUtils.showAlertDialog(this, alertDialog);
                }
            }
        }
    }

    @Override
    public void getActivityExtras() {
        // The object is read from the extras under the same key that initView and
        // updateSettingsTableAndFinish use for jsonStore.
        signUpObject = getIntent().getExtras().getParcelable(
                "sign_up_object_13_5");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        handlePrevBackKeyAction(intent, resultCode);
    }

    protected void continueProvisioning() {
        // A logged-out user first downloads configuration asynchronously, and the callback
        // continues the flow. A logged-in user finishes right away.
        if (!mAuthenticationStorage.isLoggedIn()) {
            final SncConfigTask downloadSharedSettings = new SncConfigTask(
                    mLog,
                    mLooperUtils,
                    mAtpHelper,
                    getApplicationContext(),
                    new SncConfigDownloadCallBack() {

                        @Override
                        public void sncConfigDownloadSuccess(Exception exception) {
                            handleSncDownloadResult(exception);
                        }

                    },
                    mNabUtil);
            downloadSharedSettings.execute();
        } else {
            updateSettingsTableAndFinish();
        }
    }

    private void handleSncDownloadResult(Exception exception) {
        // If the download succeeds the flow finishes normally. If it fails, the progress dialog is
        // closed and the failure dialog is shown, and the activity stays open.
        if (exception == null) {
            updateSettingsTableAndFinish();
        } else {
            dismissProgressDialog();
            mErrorDisplayerFactory.create(this).showSncConfigDownloadFailureDialog(null);
        }
    }

    private void updateSettingsTableAndFinish() {
        final ContentValues email = new ContentValues();
        email.put("name", "email.address");
        email.put("value", signUpObject.email);
        // The email setting is written only when the object has an email.
        if (signUpObject.email != null) {
            Settings.SettingsTable.updateSettingByName(getContentResolver(), "email.address", email);
        }

        // The sign-up object is saved again so the stored copy matches the final state.
        jsonStore.putObject("sign_up_object_13_5", signUpObject);

        dismissProgressDialog();
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected void handlePrevBackKeyAction(Intent intent, int resultCode) {
        // back_key_action defaults to 0, so a missing extra also counts as "not pressed" and
        // passes the child's resultCode on.
        if (intent == null
                || 1 != intent
                        .getIntExtra("back_key_action", 0)) {
            // back key is not pressed either in next activity or deeper
            // level so finish this activity
            setResult(resultCode);
            finish();
        }
        // if the intent passed back exists and the back key action is there
        // then don't finish() this activity as the user pressed back in next
        // activity and we need to stay here in this activity
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The cancel result is set before default key handling runs.
            setResultData(Activity.RESULT_CANCELED,
                    1);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request code 2 is the only code handled. The contacts entry's checked state is set from
        // whether the permissions are now held.
        if (2 == requestCode) {
            dataClasses[CONTACT_IDX].selected = mPermissionManager.hasPermissions(this,
                    PermissionConstant.contactsAccountPermissionsCopy);
        }
        // The list is refreshed for every request code, so the checkboxes match dataClasses.
        adapter.notifyDataSetChanged();
    }

}
