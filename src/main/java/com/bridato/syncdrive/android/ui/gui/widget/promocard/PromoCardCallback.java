/*
 * Receives an ad's loaded, failed and hidden outcomes from the promo card.
 */
package com.bridato.syncdrive.android.ui.gui.widget.promocard;

public interface PromoCardCallback {
	
	void onAdLoaded();
	
	void onAdFailed();
	
	void onHide();

}
