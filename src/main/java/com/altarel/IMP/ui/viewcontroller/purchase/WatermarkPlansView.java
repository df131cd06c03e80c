/*
 * Presents a Basic tab with the stories-premium monthly and annual Google Play offers and a
 * Premium tab with the premium monthly and annual offers, under watermark-themed titles. The
 * stored one-time-purchase flag selects the paid or free title of each section. Through
 * OneTimePurchaseView, it also selects the tab that opens first.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.RealTimesSDK.R;

/**
 * Shows Watermark purchase plans.
 * 
 */
public class WatermarkPlansView extends OneTimePurchaseView {

    @Override
    protected void populateTabs() {
        
        boolean paid = isOneTimePurchaseExecuted();
        
        int[] planTextIds = {R.string.purchase_flow_ulimited_length_stories, R.string.purchase_flow_all_filters_transitions_music_tracks, R.string.purchase_flow_full_hd};
        Offer[] offers = {((GooglePlayPurchaseFlow) channel).getStoriesPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getStoriesPremiumAnnualOffer()};
        // The free Basic title uses a string outside the frame_title naming that the other three
        // titles follow.
        int section = paid ? R.string.purchase_flow_watermark_frame_title_paid_one_time : R.string.purchase_flow_get_rid_of_the_watermark_and_make_the_story;
        int[] tabBulletIds = {0, 1};
        addPlanSection(R.string.purchase_flow_basic_plan_label, section, planTextIds, offers, tabBulletIds);
        
        planTextIds = new int[] {
            R.string.purchase_flow_remove_watermarks_and_add_new_filters,
            R.string.purchase_flow_25GB_of_storage,
            R.string.purchase_flow_unlimited_length_realtimes,
            R.string.purchase_flow_use_more_premium_tracks
        };
        offers = new Offer[] {((GooglePlayPurchaseFlow) channel).getPremiumMonthlyOffer(), ((GooglePlayPurchaseFlow) channel).getPremiumAnnualOffer()};
        section = paid ? R.string.purchase_flow_watermark_frame_title_paid_prem : R.string.purchase_flow_watermark_frame_title_free_prem;
        // Plan ids 1 and 2 go to PlansDialog when this tab is selected and the plans button is
        // pressed.
        tabBulletIds = new int[] {1, 2};
        // Skipped if the config disallows these offers, leaving Basic as the only tab.
        addPlanSection(R.string.purchase_flow_premium_plan_label, section, planTextIds, offers, tabBulletIds);
        
    }

    @Override
    protected int getBackgroundImage() {
       return R.drawable.img_bkg_offer_blue;
    }

    @Override
    protected int getAccentColor() {
        return 0xff41880b;
    }

    @Override
    protected int getOfferColor() {
        return 0xff63a56e;
    }

}
