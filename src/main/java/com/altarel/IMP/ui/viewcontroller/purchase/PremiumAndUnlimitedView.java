/*
 * Shows a Premium tab and an Unlimited tab, each with monthly and annual offers from the Google
 * Play channel and bullets from the config's story feature ids. It keeps the base default of tab
 * 0, and both tabs hand the same plan ids, 2 and 3, to the plans dialog.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

/**
 * Purchase view displaying Premium and Unlimited in-app offers.
 * 
 */
public class PremiumAndUnlimitedView extends PurchaseViewController {
    
    @Override
    protected PurchaseFlow createChannel() {
        return getChannel();
    }

    /**
     * Called from the base constructor through createChannel, before this class's constructor body
     * runs.
     */
    protected GooglePlayPurchaseFlow getChannel() {
        return GooglePlayPurchaseFlow.getInstance();
    }

    @Override
    protected void populateTabs() {
        // show only Premium and Unlimited plans
        int[] tabBulletIds = {2, 3};
        
        // Monthly first, then annual; each becomes an OfferButton drawn in getOfferColor.
        Offer[] premiumOffers = {((GooglePlayPurchaseFlow) channel).getPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getPremiumAnnualOffer()};
        int[] userFeatures = ConfigManager2.getConfig().getStoryFeatureIds();
        addPlanSection(R.string.purchase_flow_premium, 
                R.string.purchase_flow_premium_title, 
                userFeatures, 
                premiumOffers,
                tabBulletIds
            );
        
        Offer[] unlimitedOffers = {((GooglePlayPurchaseFlow) channel).getUnlimitedMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getUnlimitedAnnualOffer()};
        int[] unlimitedFeatures = ConfigManager2.getConfig().getStoryFeatureIds();
        // If the config disallows the Premium offers, this is the only tab added and the tab bar
        // is hidden.
        addPlanSection(R.string.purchase_flow_unlimited, 
                R.string.purchase_flow_unlimited_title, 
                unlimitedFeatures, 
                unlimitedOffers,
                tabBulletIds
            );

    }

    @Override
    protected int getBackgroundImage() {
       return R.drawable.img_bkg_offer_blue;
    }

    @Override
    protected int getAccentColor() {
        return 0xff7f4987;
    }

    @Override
    protected int getOfferColor() {
        return 0xffff4d74;
    }

}
