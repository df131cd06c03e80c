/*
 * Premium upsell screen: it uses the shared Google Play purchase flow as its channel and fills two
 * plan sections, premium and unlimited, each with a monthly and an annual subscription offer and
 * bullets about streaming and cloud storage. The other overrides give the base controller a
 * background drawable and two ARGB color constants.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.RealTimesSDK.R;

public class PremiumPurchaseFlow extends PurchaseViewController {
    @Override
    protected PurchaseFlow createChannel() {
        // populateTabs casts the channel to GooglePlayPurchaseFlow, so this must keep returning
        // that type; the getter below is the hook for swapping the instance.
        return getGooglePlayPurchaseFlow();
    }

    protected GooglePlayPurchaseFlow getGooglePlayPurchaseFlow() {
        return GooglePlayPurchaseFlow.getInstance();
    }

    @Override
    protected void populateTabs() {
        int[] order = new int[]{2, 3};

        // Both sections list the monthly offer before the annual one and share one order array;
        // they differ in title, subtitle and the second bullet.
        addPlanSection(R.string.purchase_flow_premium,
                R.string.purchase_flow_chromecast,
                new int[]{R.string.purchase_flow_stream_your_memories, R.string.purchase_flow_25GB_of_cloud_storage, R.string.purchase_flow_plus_get_more_premium_features},
                new Offer[]{((GooglePlayPurchaseFlow) this.channel).getPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow) this.channel).getPremiumAnnualOffer()},
                order);

        addPlanSection(R.string.purchase_flow_unlimited,
                R.string.purchase_flow_stream_all_your_hd_videos,
                new int[]{R.string.purchase_flow_stream_your_memories, R.string.purchase_flow_unlimited_cloud_for_hd, R.string.purchase_flow_plus_get_more_premium_features},
                new Offer[]{((GooglePlayPurchaseFlow) this.channel).getUnlimitedMonthlyOffer(), ((GooglePlayPurchaseFlow) this.channel).getUnlimitedAnnualOffer()},
                order);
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
