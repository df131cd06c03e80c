/*
 * Shows a Premium tab and an Unlimited tab, each with monthly and annual offers from the Google
 * Play channel. The config's limited and unlimited feature id lists supply the bullets. It extends
 * OneTimePurchaseView, yet it overrides the default tab to 0 and never reads the one-time-purchase
 * flag. The class and all its overrides are final.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

/**
 * Purchase view displaying Premium and Unlimited in-app offers.
 */
public final class FinalPremiumAndUnlimitedView extends OneTimePurchaseView {
    
    @Override
    protected final PurchaseFlow createChannel() {
        return getChannel();
    }

    @Override
    protected final GooglePlayPurchaseFlow getChannel() {
        return GooglePlayPurchaseFlow.getInstance();
    }

    @Override
    protected final void populateTabs() {
        // show only Premium and Unlimited plans
        int[] tabBulletIds = {2, 3};
        
        Offer[] premiumOffers = {((GooglePlayPurchaseFlow) channel).getPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getPremiumAnnualOffer()};
        // Feature ids from the config become this tab's bullets.
        int[] userFeatures = ConfigManager2.getConfig().getLimitedFeatureIds();
        addPlanSection(R.string.purchase_flow_premium, 
                R.string.purchase_flow_premium_title, 
                userFeatures, 
                premiumOffers,
                tabBulletIds
            );
        
        Offer[] unlimitedOffers = {((GooglePlayPurchaseFlow) channel).getUnlimitedMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getUnlimitedAnnualOffer()};
        int[] unlimitedFeatures = ConfigManager2.getConfig().getUnlimitedFeatureIds();
        // Reuses the bullet array passed for Premium, so the plans dialog shows ids 2 and 3 on
        // either tab.
        addPlanSection(R.string.purchase_flow_unlimited, 
                R.string.purchase_flow_unlimited_title, 
                unlimitedFeatures, 
                unlimitedOffers,
                tabBulletIds
            );
    }

    @Override
    protected final int getBackgroundImage() {
       return R.drawable.img_bkg_offer_blue;
    }

    @Override
    protected final int getAccentColor() {
        return 0xff7f4987;
    }

    @Override
    protected final int getOfferColor() {
        return 0xffff4d74;
    }

    /**
     * Replaces OneTimePurchaseView's flag-based choice. Premium, added first, opens on start; if
     * the config dropped it, Unlimited is tab 0.
     */
    @Override
    protected final int getDefaultTabIndex() {
        return 0;
    }
}
