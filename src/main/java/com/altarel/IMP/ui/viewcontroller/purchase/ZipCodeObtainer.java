/*
 * Asks the user for a US-style zip code during a purchase, checks its format and the
 * READ_PHONE_STATE permission, and hands the code to a ZipCodeListener. The OK button drives the
 * flow: first the format check, then one of three paths: direct submission, an explaining alert
 * followed by a permission request, or a pointer to settings. The listener must be set beforehand
 * and receives onZipCodeSubmitted or, when the permission is refused, onCancel. lockInput lets the
 * caller freeze the form while it works.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

public class ZipCodeObtainer extends ViewController implements View.OnClickListener {
	private EditText zipField;
	private FadingViel veil;
    private FadingProgressBar progressBar;
	private Button okButton;
	
	
	private ZipCodeListener listener;
	/**
	 * Read only when the content view is created, so setPurchaseInfo must be called before then
	 * for the text to appear.
	 */
	private String purchaseInfo;
	
	private class ZipCodeTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit clears the invalid-code error that onClick sets.
			zipField.setError(null);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.zip_code_obtainer, null);
		zipField = (EditText)contentView.findViewById(R.id.enter_zip_code);
		zipField.addTextChangedListener(new ZipCodeTextWatcher());
		okButton = (Button)contentView.findViewById(R.id.zip_button_ok);

		okButton.setOnClickListener(this);
		contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
		veil = (FadingViel)contentView.findViewById(R.id.veil);
        progressBar = (FadingProgressBar)contentView.findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setShowAnimationDuration(1000L);
            progressBar.setHideAnimationDuration(200L);
        }
		if (purchaseInfo != null) {
			((TextView)contentView.findViewById(R.id.purchase_info_text)).setText(purchaseInfo);
		}
		return contentView;
	}
	
	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.zip_button_ok) {
			
			String input = zipField.getText().toString().trim();
			if (isValidZipCode(input)) {

				// There are three cases. If the permission is already granted, the code is
				// submitted at once. If it was never asked for, or the system says a rationale
				// should be shown, the alert explains and then asks. Otherwise the go-to-settings
				// alert is shown instead of asking again.
				if (!AppContext.getInstance().isPermissionMissing(Manifest.permission.READ_PHONE_STATE)) {

					// permission already granted
					submitZipCode();
				} else if (!AppContext.getInstance().isPermissionRequested(Manifest.permission.READ_PHONE_STATE) ||
					AppContext.getInstance().shouldShowRationale(Manifest.permission.READ_PHONE_STATE)) {

					requestPhonePermission();
				} else {

					showSettingsMessage();
				}
			} else {
				zipField.setError(getResources().getString(R.string.zip_obtainer_invalid_zip_code));
			}
		} else if (id == R.id.cancel_button) {
			// The cancel button dismisses with flag 0 and does not call the listener's onCancel.
			// That callback comes only from a refused permission.
			dismiss(0);
		}
	}

	private void submitZipCode() {

		if (listener != null) {
			// Sends the field's current text, not the trimmed copy that was validated, so
			// surrounding spaces reach the listener.
			listener.onZipCodeSubmitted(zipField.getText().toString());
		}
	}

	private void cancel() {

		if (listener != null) {
			listener.onCancel();
		}
	}

	private void showSettingsMessage() {

		AccountManager2.showPermissionDeniedAlert(R.string.verizon_billing_realtimes_go_to_settings);
	}

	private void requestPhonePermission() {

		AlertDialogController.showListAlertRes(
				R.string.verizon_billing_permission_for_realtimes, // title
				R.string.verizon_billing_realtimes_story_player_needs_access, // message
				R.string.ok, // OK button label
				R.string.cancel, // Cancel button label
				null,
				new ViewController.PresentationCompletionHandler() { // PresentationCompletionHandler

					@Override
					public void viewControllerDidFinishPresentation(ViewController presentedViewController, int flags) {

						// Only flag 1 goes on to the system permission request. Any other result
						// ends here, leaving the form open without notifying the listener.
						if (flags == 1) {

							AppContext.getInstance().requestPermission(
									Manifest.permission.READ_PHONE_STATE,
									new PermissionRequestManager.PermissionCallback() {

								@Override
								public void onRequestCompleted(String[] strings, boolean[] grantResults) {

									// Success needs exactly one result, for READ_PHONE_STATE, and
									// it must be granted. Anything else, including empty arrays,
									// cancels through the listener.
									if (strings.length == 1 && grantResults.length == 1
										&& strings[0].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[0]) {

										// got the permission
										ZipCodeObtainer.this.submitZipCode();
									} else {

										ZipCodeObtainer.this.cancel();
									}
								}
							});
						}
					}
				});
	}

	public interface ZipCodeListener {
		
		void onCancel();
		void onZipCodeSubmitted(String zipCode);
	}
	
	public void setListener(ZipCodeListener listener) {
		this.listener = listener;
	}
	
	public void lockInput() {
		 zipField.setEnabled(false);
	     okButton.setEnabled(false);
		 veil.show();
	     progressBar.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The text is read before the views are replaced, then copied into zipField after the
		// rebuilt content is added, so typed input survives the configuration change.
		Editable text = zipField.getText();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup vg = (ViewGroup)getView();
		vg.removeAllViewsInLayout();
		vg.addView(initUI(inflater, vg, null));
		zipField.setText(text);
	}

	public void setPurchaseInfo(String info) {
		this.purchaseInfo = info;
	}
	
	private boolean isValidZipCode(String zip) {
		
		if (zip != null) {

			// Accepts five digits, optionally followed by a hyphen or whitespace and four more
			// digits. For example, "12345" and "12345-6789" pass, while "1234" and "123456" fail.
			// matches requires the whole string to fit the pattern, and null fails before reaching
			// it.
			if (zip.matches("\\d{5}(?:[-\\s]\\d{4})?")) {

				return true;
			}
		}

		return false;
	}
}
