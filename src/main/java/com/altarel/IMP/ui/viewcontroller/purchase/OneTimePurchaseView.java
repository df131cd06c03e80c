/*
 * Base for plan views sold through the Google Play channel, where the tab selected on open depends
 * on a stored flag: 0 after a one-time purchase, 1 before.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.PurchaseFlow;

public abstract class OneTimePurchaseView extends PurchaseViewController {
    
    @Override
    protected PurchaseFlow createChannel() {
        return getChannel();
    }

    protected GooglePlayPurchaseFlow getChannel() {
        return GooglePlayPurchaseFlow.getInstance();
    }
    
    @Override
    protected int getDefaultTabIndex() {
        return isOneTimePurchaseExecuted() ? 0 : 1;
    }
    
    protected final boolean isOneTimePurchaseExecuted() {
        // False when the flag was never stored.
        return AppConfig.getBoolean("one_time_purchase_executed", false);
    }
}
