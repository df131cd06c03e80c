package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;

/**
 * Presents the upgrade offer for a purchase trigger (the codes of PurchaseFlow2) and tells the
 * handler the purchase view's result once the flow has finished.
 */
public class UpsellLauncher {

    public void presentUpgrade(int purchaseTrigger, final ViewController.PresentationCompletionHandler handler) {
        new PurchaseFlow2(purchaseTrigger, new PurchaseViewController.PurchaseViewListener() {
            @Override
            public void purchaseViewDidFinish(int purchaseResult) {
                if (handler != null) {
                    handler.viewControllerDidFinishPresentation(null, purchaseResult);
                }
            }
        }).present();
    }
}
