/*
 * Confirmation dialog for cancelling a purchase through VerizonPartnerBilling. The unsubscribe
 * button shows a veil and progress bar and starts cancelPurchase. Its callback hides them, then
 * either dismisses the dialog with a success alert or keeps it open with a failure alert. The
 * cancel button just dismisses the dialog.
 */
package com.altarel.IMP.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.view.BulletsView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

public class UnsubscribeDialog extends ViewController implements View.OnClickListener {
	/**
	 * Both are looked up in onCreateContentView, so showLoading and hideLoading work only after
	 * the content view has been created.
	 */
	private FadingViel veil;
	private FadingProgressBar progressBar;
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.unsubscribe_dialog, null);
		
		view.findViewById(R.id.unsubscribe_button).setOnClickListener(this);
		view.findViewById(R.id.cancel_button).setOnClickListener(this);
		
		BulletsView bullets = (BulletsView) view.findViewById(R.id.bullets);
		// Three checkmark bullets; the first is formatted with
		// Theme.formatConfiguredDurationSeconds().
		bullets.setBullets(R.drawable.icn_checkmark_bullets, 
				new String[] {
					getResources().getString(R.string.unsubscribe_dialog_stories_will_be_limited_2, Theme.formatConfiguredDurationSeconds()),
					getResources().getString(R.string.unsubscribe_dialog_available_music_is_limited),					getResources().getString(R.string.unsubscribe_dialog_no_longer_access_to_premium)
				}, R.dimen.Spec15pt, -1, R.dimen.purchase_flows_bullets_spacing);
		
	    this.veil = (FadingViel) view.findViewById(R.id.veil);
	    this.progressBar = (FadingProgressBar) view.findViewById(R.id.progress_bar);
	    // Slow fade in (1000 ms) and quick fade out (200 ms).
	    if (this.progressBar != null) {
	        this.progressBar.setShowAnimationDuration(1000L);
	        this.progressBar.setHideAnimationDuration(200L);
	    }

	    return view;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.unsubscribe_button) {
			this.showLoading();
			VerizonPartnerBilling vpb = new VerizonPartnerBilling();
			vpb.cancelPurchase(new VerizonPartnerBilling.CancelCallback() {				
				@Override
				public void onCancelResult(int result) {
					// Result 0 takes the success path and 1 the failure path. Any other result
					// leaves the veil and progress bar showing and the dialog open.
					switch(result) {
					case 0:
						hideLoading();
						// The dialog is dismissed before the success alert is shown. On failure it
						// stays open, so the user can press unsubscribe again or cancel.
						UnsubscribeDialog.this.dismiss();
						UnsubscribeDialog.this.showUnsubscribeSuccess();
						break;
					case 1:
						hideLoading();
						showUnsubscribeFailure();
						break;
					default:
					}
				}
			});
		}
		else if(id == R.id.cancel_button) {
			this.dismiss();
		}
	}
	
	private void showLoading() {
		this.veil.show();
		this.progressBar.show();
	}
	
	private void hideLoading() {
		this.veil.hide();
		this.progressBar.hide();
	}
	
	private void showUnsubscribeSuccess() {
		AlertDialogController.showConfirmAlertRes(R.string.unsubscribe_successful_title, 
				R.string.unsubscribe_successful_message, R.string.ok, null);
	}
	
	private void showUnsubscribeFailure() {
		AlertDialogController.showSingleButtonAlertRes(R.string.unsubscribe_unsuccessful_title, 
				R.string.unsubscribe_unsuccessful_message, R.string.ok, null);
	}
}
