/*
 * Purchase screen for running out of storage: it uses the shared Google Play purchase flow as its
 * channel and fills two plan sections, premium and unlimited, each with a monthly and an annual
 * subscription offer and its own bullets. The other overrides give the base controller a
 * background drawable and two ARGB color constants.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

public class OutOfSpacePurchaseFlow extends PurchaseViewController {

    @Override
    protected PurchaseFlow createChannel() {
        // populateTabs casts the channel to GooglePlayPurchaseFlow, so this must keep returning
        // that type; a subclass can override the getter below to supply another instance.
        return getGooglePlayPurchaseFlow();
    }

    protected GooglePlayPurchaseFlow getGooglePlayPurchaseFlow() {
        return GooglePlayPurchaseFlow.getInstance();
    }

    @Override
    protected void populateTabs() {
        int[] order = new int[] { 2, 3 };
        
        // Premium bullets come from the configuration's storage feature ids, while the unlimited
        // section below uses three fixed strings; both sections list the monthly offer before the
        // annual one and share one order array.
        addPlanSection(R.string.purchase_flow_premium,
                R.string.purchase_flow_out_of_space_premium, ConfigManager2.getConfig().getStorageFeatureIds(),
                new Offer[] { ((GooglePlayPurchaseFlow)this.channel).getPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow)this.channel).getPremiumAnnualOffer() },
                order);
        
        
        addPlanSection(R.string.purchase_flow_unlimited,
                R.string.purchase_flow_out_of_space_unlimited,
                new int[] { R.string.purchase_flow_storage_unlimited_photo_and_video_storage, R.string.purchase_flow_make_unlimited_length_stories, R.string.purchase_flow_plus_more_premium_features },
                new Offer[] { ((GooglePlayPurchaseFlow)this.channel).getUnlimitedMonthlyOffer(), ((GooglePlayPurchaseFlow)this.channel).getUnlimitedAnnualOffer() },
                order);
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
