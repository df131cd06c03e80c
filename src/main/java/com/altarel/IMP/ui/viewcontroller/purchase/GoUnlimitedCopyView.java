package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

/**
 * Purchase view displaying the Go Unlimited partner offer.
 * 
 */
public class GoUnlimitedCopyView extends PurchaseViewController {
    
    
    @Override
    protected PurchaseFlow createChannel() {
        return getChannel();
    }

    /**
     * Returns a new VerizonPartnerBilling on each call. completePurchase compares the bought offer by
     * reference with the offer from another new instance.
     */
    protected VerizonPartnerBilling getChannel() {
        return new VerizonPartnerBilling();
    }

    @Override
    protected void populateTabs() {
        int[] planTextIds = {R.string.purchase_flow_unlimited_length_realtimes, R.string.purchase_flow_get_all_filters, R.string.purchase_flow_full_hd_on_any_device};
        // One offer in one section, so the tab bar is hidden and this tab is shown.
        Offer[] offers = {((VerizonPartnerBilling) channel).getSubscriptionOffer()};
        int section = R.string.purchase_flow_go_unlimited_and_never_tell_short;
        int[] tabBulletIds = {0, 3};
        addPlanSection(R.string.purchase_flow_unlimited, section, planTextIds, offers, tabBulletIds);
    }

    @Override
    protected int getBackgroundImage() {
       return R.drawable.img_bkg_offer_blue;
    }

    @Override
    protected int getAccentColor() {
        return 0xff6142a3;
    }

    @Override
    protected int getOfferColor() {
        return 0xff4776e6;
    }


}
