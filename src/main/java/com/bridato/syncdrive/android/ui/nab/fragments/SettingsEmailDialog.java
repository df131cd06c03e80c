/*
 * Shows a settings dialog, or an embedded panel, for editing the stored email address.
 * onCreateView() inflates the layout and pre-fills the text field from the "email.address"
 * setting. When the device has associated addresses, it also offers them in a spinner whose
 * position 0 is a placeholder. Picking an address copies it into the field and puts the spinner
 * back to the placeholder. A text watcher does the same reset when the typed text no longer starts
 * any address. onOk() compares the field with the stored value, hands it to the activity's
 * settings fragment, tags an analytics event and dismisses. The emailAddress field is shared by
 * all these steps and is set only in onCreateView(), so that method must run first.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.NothingSelectedSpinnerAdapter;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SettingsEmailDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {

    /**
     * Set in onCreateView() and read later by the text watcher, the spinner listener and onOk().
     */
    private EditText emailAddress;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    FontUtil mFontUtil;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    /**
     * The three typeface fields are set in onCreateView(). faceRobota is also read later by the
     * spinner adapter's getView() each time it builds a row.
     */
    Typeface faceRobota;
    Typeface faceApexBook;
    Typeface faceApexMedium;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.settings_email_dialog, container, false);
        Typeface faceLight;
        faceRobota = mFontUtil.loadTypeface("RobotoRegular.ttf");
        faceApexMedium = mFontUtil.loadTypeface("ApexNewMedium.otf");
        faceLight = mFontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf");
        final Spinner emails = (Spinner) dialogView.findViewById(R.id.email_spinner);
        emailAddress = (EditText) dialogView.findViewById(R.id.email_address);
        Button okButton = (Button)dialogView.findViewById(android.R.id.button1);
        okButton.setTypeface(faceLight);

        // geteEmailId() goes through mActivity, so the base class must have set mActivity before
        // the view is created.
        emailAddress.setText(geteEmailId());
        emailAddress.setTypeface(faceRobota);
        // headerEmail stays null when the title is hidden, which is why both branches below check
        // it before setting text.
        TextView headerEmail = null;
        if (mBaseActivityUtils.shouldShowDialogTitle()) {
            headerEmail = (TextView) dialogView.findViewById(R.id.email_header);
            headerEmail.setTypeface(faceApexMedium);
            headerEmail.setVisibility(View.VISIBLE);
        }

        List<NabUiUtils.EmailAddress> list = mNabUiUtils.getEmailAddressAssociatedwithDevice();

        // With no device addresses the spinner is hidden and no text watcher is added. The field
        // is then a plain text box.
        if (list.isEmpty()) {
            emails.setVisibility(View.GONE);
            if (headerEmail != null) {
                headerEmail.setText(mActivity.getString(R.string.settings_email_header, ""));
            }
        } else {
            addTextListenerToEmail(emails, list);
            final List<String> emailStrings = populateEmail(list);
            // The anonymous adapter overrides getView() only to apply the Roboto typeface to each
            // row. It reads its text from emailStrings by position.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.email_spinner_item, emailStrings) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    ViewHolder holder;
                    // A recycled row already has its ViewHolder in its tag. Only a new row is
                    // inflated and gets the typeface set.
                    if (view == null) {
                        view = inflater.inflate(R.layout.email_spinner_item, parent, false);
                        holder = new ViewHolder();
                        holder.text = (TextView) view.findViewById(android.R.id.text1);
                        holder.text.setTypeface(faceRobota);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    holder.text.setText(emailStrings.get(position));
                    return view;
                }
            };
            // NothingSelectedSpinnerAdapter wraps the list with a placeholder row. The listener
            // below treats position 0 as that placeholder, so real addresses start at position 1.
            emails.setAdapter(new NothingSelectedSpinnerAdapter(arrayAdapter, R.layout.email_spinner_nothing_selected, mActivity, mFontUtil));
            emails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Position 0 is the "nothing selected" placeholder
                    if (position != 0) {
                        emailAddress.setText(arg0.getItemAtPosition(position).toString());
                        emailAddress.setSelection(emailAddress.getText().length());
                        // Going back to the placeholder lets the same address be picked again. It
                        // fires onItemSelected with position 0, which the check above ignores.
                        emails.setSelection(0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    return;
                }
            });
            if (headerEmail != null) {
                headerEmail.setText(mActivity.getString(R.string.settings_email_header, ""));
            }
        }

        // When the fragment is embedded rather than shown as a dialog, its own OK button is
        // revealed. The fragment itself is registered as that button's click handler.
        if (!getShowsDialog()) {
            dialogView.findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
            View.OnClickListener clickListener = this;
            dialogView.findViewById(android.R.id.button1).setOnClickListener(clickListener);
        }

        return dialogView;
    }

    static class ViewHolder {
        TextView text;
    }

    /**
     * Keeps the order and any duplicates of the address list, one string per entry.
     */
    private List<String> populateEmail(List<NabUiUtils.EmailAddress> emailAddresses) {
        List<String> emailStringList = new ArrayList<String>(emailAddresses.size());
        for (NabUiUtils.EmailAddress emailAddress : emailAddresses) {
            emailStringList.add(emailAddress.email);
        }
        return emailStringList;
    }

    private void addTextListenerToEmail(final Spinner emails, final List<NabUiUtils.EmailAddress> emailAddresses) {
        emailAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean spinnerItemSelected = false;
                for (NabUiUtils.EmailAddress emailAddress : emailAddresses) {
                    if (emailAddress.email.startsWith(s.toString())) {
                        spinnerItemSelected = true;
                        break;
                    }
                }
                if (!spinnerItemSelected) {
                    emails.setSelection(0);
                }
            }
        });
    }

    @Override
    public void onOk() {
        // Stays false if there is no activity or settings fragment, in which case nothing is
        // saved, tagged or dismissed.
        boolean isDismiss = false;
        String filledEmailAddress = emailAddress.getText().toString();

        if (mActivity != null) {
            SettingsFragment settingsFragment = mActivity.getSettingsFragment();
            if (settingsFragment != null) {
                String emailModifyStatus;
                // A changed address is passed with false and an unchanged one with true. If the
                // stored setting reads back as null, equals() returns false and the text counts as
                // changed.
                if (!filledEmailAddress.equals(geteEmailId())) {
                    isDismiss = settingsFragment.onEmailAdressUpdated(filledEmailAddress, false);
                    emailModifyStatus = "Updated";
                } else {
                    isDismiss = settingsFragment.onEmailAdressUpdated(filledEmailAddress, true);
                    emailModifyStatus = "No Change";
                    // An unchanged address closes the dialog whatever onEmailAdressUpdated()
                    // returns.
                    if (getShowsDialog()) {
                        dismiss();
                    }
                }
                // "Updated" is tagged only when the settings fragment returns true, while "No
                // Change" is always tagged.
                if (isDismiss || emailModifyStatus.equals("No Change")) {
                    tagSettingModificationEvent("Email Address", emailModifyStatus);
                }
            }
        }

        // A changed address closes the dialog only if the settings fragment returned true.
        // Otherwise the dialog stays open.
        if (isDismiss && getShowsDialog()) {
            dismiss();
        }
    }

    /**
     * The title goes into the arguments bundle under "title", which Android keeps when it
     * recreates the fragment.
     */
    public static SettingsEmailDialog newSettingsEmailDialog(String title) {
        SettingsEmailDialog dialog = new SettingsEmailDialog();
        Bundle settingsBundle = new Bundle(1);
        settingsBundle.putString("title", title);
        dialog.setArguments(settingsBundle);
        return dialog;
    }

    private String geteEmailId() {
        // Reads the "email.address" row through mActivity's content resolver, so it needs an
        // attached activity.
        String emailId = Settings.SettingsTable.getStringSetting(mActivity.getContentResolver(), "email.address");
        return emailId;
    }

}
