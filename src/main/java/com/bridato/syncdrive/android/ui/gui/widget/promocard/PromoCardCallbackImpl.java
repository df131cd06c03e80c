/*
 * Turns promo card ad outcomes into UI changes: it dismisses the dialog, informs a
 * SignUpFlowPromotionActivity host and shows or hides the container. Each of the three
 * collaborators may be null and is then skipped.
 */
package com.bridato.syncdrive.android.ui.gui.widget.promocard;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bridato.syncdrive.android.ui.nab.SignUpFlowPromotionActivity;

public class PromoCardCallbackImpl implements PromoCardCallback {

	PromoCardContainer container;
	
	Dialog dialog;
	
	protected Activity activity = null;
	
	public PromoCardCallbackImpl(PromoCardContainer container, Dialog dialog) {
		// Without an activity, the host-update steps are skipped.
		this(container, dialog, null);
	}
	
	public PromoCardCallbackImpl(PromoCardContainer container, Dialog dialog, Activity activity){
		
		this.container = container;
		
		this.dialog = dialog;
		
		this.activity = activity;
		
	}
	
	@Override
	public final void onAdLoaded() {
		
		dismissDialog();
		updateActivity();
		setContainerVisibility(View.VISIBLE);
		
	}
	
	private void updateActivity(){
		
		if (null !=activity && activity instanceof SignUpFlowPromotionActivity){
			((SignUpFlowPromotionActivity)activity).setAdLoaded(true);
			// Rebuilds the options menu so it can reflect the new loaded state.
			activity.invalidateOptionsMenu();
		}
		
	}
	
	@Override
	public final void onAdFailed() {
		dismissDialog();
		updateActivity();
		if (null!=activity && activity instanceof SignUpFlowPromotionActivity){
			((SignUpFlowPromotionActivity)activity).setErrorOnFailure();
		}
		setContainerVisibility(View.GONE);
	}

	@Override
	public final void onHide() {
		// Only hides the container; the dialog and activity are left as they are.
		setContainerVisibility(View.GONE);
	}
	
	private void dismissDialog(){
		if (null != dialog){
			dialog.dismiss();
		}
		
	}
	
	private void setContainerVisibility(int visibility){
		if (null != container){
			container.setVisibility(visibility);
		}
	}

}
