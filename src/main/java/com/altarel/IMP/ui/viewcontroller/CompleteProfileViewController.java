/*
 * Shows a modal form that asks for a first name, a last name and optionally an email, pre-filled
 * from values set before the view is created. The setters must run before onCreateContentView,
 * which reads them once to pick texts, fill fields and hide the cancel button or the email field.
 * Every edit re-runs afterTextChanged, which enables the positive button only when the required
 * fields are non-empty. Pressing that button checks the email format and dismisses with 1, while
 * cancel dismisses with 0. The getters read the live fields, so they return empty strings until
 * the view exists.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

public class CompleteProfileViewController extends ViewController
                                           implements TextWatcher,
                                                      View.OnClickListener,
                                                      View.OnFocusChangeListener {
    private boolean mCancellable = true;
    private boolean emailRequired = true;
    private String firstName;
    private String lastName;
    private String email;
    private String countryCode;
    private boolean optInVisible = true;
    private boolean embargoedOptInVisible;
    /**
     * For messageId, positiveButtonId and titleId, -1 means unset. The layout's own text is then
     * kept, and an unset message is hidden.
     */
    private int messageId = -1;
    private int positiveButtonId = -1;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    private int titleId = -1;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;

    public CompleteProfileViewController() {
    }
    
    public void setMessageId(int id) {
        this.messageId = id;
    }

    public void setPositiveButtonId(int id) {
        this.positiveButtonId = id;
    }

    public void setTitleId(int id) {
        this.titleId = id;
    }

    public void setCancellable(boolean cancellable) {
        this.mCancellable = cancellable;
    }

    public void setEmailRequired(boolean emailRequired) {
        this.emailRequired = emailRequired;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The dialog asks for no country: the code set here (the account's) is handed back unchanged.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The name the account shows: the first and last name entered, joined by a space.
     */
    public String getDisplayName() {
        // Example: a first name of "Ann" with an empty last name gives "Ann ", which is trimmed to
        // "Ann". Both names empty give an empty string.
        return (getFirstName() + " " + getLastName()).trim();
    }

    /**
     * The layout has no opt-in boxes, so these only record whether the caller wants them shown.
     */
    public void setOptInVisible(boolean visible) {
        this.optInVisible = visible;
    }

    public void setEmbargoedOptInVisible(boolean visible) {
        this.embargoedOptInVisible = visible;
    }

    public String getEmail() {
        return readText(emailField);
    }

    public String getFirstName() {
        return readText(firstNameField);
    }

    public String getLastName() {
        return readText(lastNameField);
    }

    private String readText(EditText editField) {
        // A null field reads as empty, which happens before the view is created or while the name
        // fields are still unassigned.
        String value = (editField != null) ? editField.getText().toString() : "";
        // Trimming comes before newline removal, so only outer whitespace is cut and an inner line
        // break is dropped without a space, joining "Ann" and "Lee" into "AnnLee".
        return value.trim().replace("\n", "");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.complete_your_profile_dialog, viewGroup, false);

        negativeButton = (TextView) v.findViewById(R.id.negative);
        positiveButton = (TextView) v.findViewById(R.id.positive);
        titleView = (TextView) v.findViewById(R.id.title);
        if (this.titleId != -1) {
            titleView.setText(this.titleId);
        }

        TextView msgText = (TextView) v.findViewById(R.id.message);
        if (messageId != -1) {
            msgText.setText(messageId);
        } else {
            msgText.setVisibility(View.GONE);
        }

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // Starts disabled; afterTextChanged is the only place that enables it.
        positiveButton.setEnabled(false);
        if (positiveButtonId != -1) {
            positiveButton.setText(positiveButtonId);
        }
        
        emailField = (EditText) v.findViewById(R.id.email_textfield);
        emailField.addTextChangedListener(this);
        emailField.setOnFocusChangeListener(this);
        emailField.addTextChangedListener(this);
        // Each field accepts at most 40 characters.
        emailField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        // The listener is already attached, so this prefill runs afterTextChanged at once. The
        // name fields are still null at that point, and readText treats them as empty.
        if (IMPUtil.isNonEmpty(email)) {
            emailField.setText(email);
        }

        // reversed name order: the first name goes into the second field
        if (DeviceHelper.isCjkLocale()) {
            firstNameField = (EditText) v.findViewById(R.id.last_name_textfield);
            firstNameField.setHint(R.string.firstname_hint);
            lastNameField = (EditText) v.findViewById(R.id.first_name_textfield);
            lastNameField.setHint(R.string.lastname_hint);
        } else {
            firstNameField = (EditText) v.findViewById(R.id.first_name_textfield);
            lastNameField = (EditText) v.findViewById(R.id.last_name_textfield);
        }
        
        firstNameField.addTextChangedListener(this);
        firstNameField.setOnFocusChangeListener(this);
        firstNameField.addTextChangedListener(this);
        firstNameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        if (IMPUtil.isNonEmpty(firstName)) {
            firstNameField.setText(firstName);
        }
        
        lastNameField.addTextChangedListener(this);
        lastNameField.setOnFocusChangeListener(this);
        lastNameField.addTextChangedListener(this);
        lastNameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        if (IMPUtil.isNonEmpty(lastName)) {
            lastNameField.setText(lastName);
        }
        
        // A non-cancellable dialog loses its cancel button here and also ignores the back key in
        // onBackKeyPressed.
        if (!mCancellable) {
            negativeButton.setVisibility(View.GONE);
        }
        // When email is not required, the field is only hidden, and both submit and
        // afterTextChanged skip it.
        if (!emailRequired) {
            emailField.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public boolean onBackKeyPressed() {
        if (mCancellable) {
            return super.onBackKeyPressed();
        } else {
            // Returning true consumes the back key, so the dialog stays open.
            return true;
        }
    }
    
    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void onClick(View v) {
        if (negativeButton == v) {
            dismiss(0);
        } else if (positiveButton == v) {
            submit();        
        }
    }
    
    private void submit() {        
        // Only the email format is checked here, because an empty required email already keeps the
        // button disabled. An invalid email shows an alert and leaves the dialog open.
        if (emailRequired && !IMPUtil.isEmail(getEmail())) {
            AlertDialogController.showSingleButtonAlertRes(R.string.invalid_email_title,
                                                           R.string.invalid_email_message,
                                                           R.string.ok, null);
        } else {
            dismiss(1);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Whichever of the three fields gains focus brings up the on-screen keyboard.
        if(hasFocus && v == emailField) {
            showVirtualKeyboard(emailField, 0);
        }
        if(hasFocus && v == firstNameField) {
            showVirtualKeyboard(firstNameField, 0);
        }
        if(hasFocus && v == lastNameField) {
            showVirtualKeyboard(lastNameField, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean nameValid = false;
        // The config decides whether both names or either name is needed. A first name of "Ann"
        // with an empty last name passes only when both are not required.
        if (ConfigManager2.getConfig().isFirstAndLastNameRequired()) {
            if (getFirstName().length() > 0 && getLastName().length() > 0) {
                nameValid = true;
            }
        } else {
            if (getFirstName().length() > 0 || getLastName().length() > 0) {
                nameValid = true;
            }
        }
        // Here the email only needs to be non-empty; its format is not checked until submit.
        if (emailRequired) {
            positiveButton.setEnabled(getEmail().length() > 0 && nameValid);
        } else {
            positiveButton.setEnabled(nameValid);
        }

    }
}
