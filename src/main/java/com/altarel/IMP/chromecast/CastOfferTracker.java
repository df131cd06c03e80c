/*
 * Decides when a free-account user who casts is offered an upgrade, and presents the offer.
 * Counts, times and two randomly chosen thresholds persist through AppConfig, so they survive
 * restarts; only the running playback start time is in memory. Callers bracket each playback with
 * startPlaybackTimer and stopPlaybackTimer, ask shouldShowOffer, and call showOffer when it
 * returns true.
 */
package com.altarel.IMP.chromecast;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.User;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.util.TagLogger;

import java.util.Random;

public class CastOfferTracker {

    private final static String TAG = "RP-ChromeCast";

    private static CastOfferTracker instance = new CastOfferTracker();

    /**
     * Start of the playback being timed, or 0 when no timer runs; kept only in memory.
     */
    private long playbackStartTime = 0;

    public static CastOfferTracker getInstance() {
        return instance;
    }

    /**
     * Also repairs stored times that lie in the future and restarts a month-old counting window
     * that produced no offer.
     */
    public boolean shouldShowOffer() {

        // A stored time after now means the clock moved back; re-recording keeps elapsed times
        // from going negative.
        if (System.currentTimeMillis() < getInstallTime()) {
            recordInstallTime();
        }

        // An unset count start reads as 0, which is never in the future and makes the one-month
        // check below true.
        if (System.currentTimeMillis() < getCountStartTime()) {
            recordCountStartTime();
        }

        // Example: threshold 6, six counted plays, free account, installed 20 days ago: true; with
        // five plays it is false whatever the dates.
        boolean showOffer =
            getPlayCount() >= getPlayCountThreshold() &&
                AccountManager2.getAccountType() == User.AccountType.FREE &&
                    (System.currentTimeMillis() - getInstallTime() > 14L * 24 * 60 * 60 * 1000 /* 2 weeks */||
                        System.currentTimeMillis() - getCountStartTime() > 30L * 24 * 60 * 60 * 1000 /* 1 month */);

        if (!showOffer) {
            if (System.currentTimeMillis() - getCountStartTime() > 30L * 24 * 60 * 60 * 1000 /* 1 month */) {
                resetPlayCount();
            }
        }

        showOffer = AccountManager2.getAccountType() == User.AccountType.FREE && showOffer;

        return showOffer;
    }

    private int getPlayCount() {
        return (int)AppConfig.getLong("prefs_key_num_of_chromecast_playbacks", 0);
    }

    private void incrementPlayCount() {
        TagLogger.debug(TAG, "Increasing number of playbacks");
        AppConfig.putLong("prefs_key_num_of_chromecast_playbacks", getPlayCount() + 1);
    }

    private int getOffersShown() {
        return (int)AppConfig.getLong("prefs_key_num_of_offers_shown", 0);
    }

    private void incrementOffersShown() {
        TagLogger.debug(TAG, "Increasing number of offers shown");
        AppConfig.putLong("prefs_key_num_of_offers_shown", getOffersShown() + 1);
    }

    public interface CompletionListener {
        void onFinished();
    }

    public void showOffer(final CompletionListener listener) {

        // The listener fires when the purchase view finishes, whatever its result code.
        PurchaseFlow2 flow = new PurchaseFlow2(7, new PurchaseViewController.PurchaseViewListener() {
            @Override
            public void purchaseViewDidFinish(int resultCode) {
                listener.onFinished();
            }
        });

        addOfferParams(flow.getPresenter());
        flow.present();

        incrementOffersShown();

        resetPlayCount();
    }

    private void resetPlayCount() {
        recordCountStartTime();
        AppConfig.putLong("prefs_key_num_of_chromecast_playbacks", 0);
    }

    private void addOfferParams(PurchaseViewController presentingVC) {
        presentingVC.putTrackingParam("Origination", "Chromecast_Play");
        // Reported in seconds: a 300000 ms threshold becomes "300".
        presentingVC.putTrackingParam("Play_Duration", (int) (getPlayDurationThreshold() / 1000) + "");
        presentingVC.putTrackingParam("Play_Count", getPlayCountThreshold() + "");
        // Read before showOffer increments it, so the first offer reports 0.
        presentingVC.putTrackingParam("Offer_Count", getOffersShown() + "");
    }

    private long getInstallTime() {
        long ts = AppConfig.getLong("prefs_key_install_time", 0);
        // 0 means never stored; the first read records the current time as install time.
        return ts == 0 ? recordInstallTime() : ts;
    }

    private long getCountStartTime() {
        return AppConfig.getLong("prefs_key_count_start_time", 0);
    }

    private long recordInstallTime() {
        long ts = System.currentTimeMillis();
        AppConfig.putLong("prefs_key_install_time", ts);
        return ts;
    }

    private long recordCountStartTime() {
        long ts = System.currentTimeMillis();
        AppConfig.putLong("prefs_key_count_start_time", ts);
        return ts;
    }

    private long getPlayDurationThreshold() {
        // -1 means no threshold chosen yet; a chosen one is reused for as long as the stored
        // preferences last.
        long val = (int)AppConfig.getLong("prefs_key_offer_play_duration_treshold", -1);
        return val == -1 ? pickPlayDurationThreshold() : val;
    }

    /**
     * Picks one of 1, 5 or 15 minutes with equal chance and persists it, so a user keeps the same
     * threshold.
     */
    private long pickPlayDurationThreshold() {
        long interval = -1;

        Random random = new Random();
        int i = random.nextInt(3);
        switch (i) {
            case 0:
                interval = 60 * 1000;
                break;
            case 1:
                interval = 5 * 60 * 1000;
                break;
            case 2:
                interval = 15 * 60 * 1000;
                break;
        }

        TagLogger.debug(TAG, "Offer play duration treshold (ms): " + interval);
        AppConfig.putLong("prefs_key_offer_play_duration_treshold", interval);

        return interval;
    }

    private int getPlayCountThreshold() {
        int val = (int)AppConfig.getLong("prefs_key_offer_play_count_treshold", -1);
        return val == -1 ? pickPlayCountThreshold() : val;
    }

    /**
     * Same scheme as the duration: 3, 6 or 9 plays, chosen once and stored.
     */
    private int pickPlayCountThreshold() {
        int count = -1;

        Random random = new Random();
        int i = random.nextInt(3);
        switch (i) {
            case 0:
                count = 3;
                break;
            case 1:
                count = 6;
                break;
            case 2:
                count = 9;
                break;
        }

        TagLogger.debug(TAG, "Offer play count treshold: " + count);
        AppConfig.putLong("prefs_key_offer_play_count_treshold", count);

        return count;
    }


    public void startPlaybackTimer() {
        playbackStartTime = System.currentTimeMillis();
    }

    public void stopPlaybackTimer() {
        // A stop without a start does nothing; clearing the start makes a repeated stop count
        // nothing.
        if (playbackStartTime != 0) {
            // Only plays longer than the threshold count: with 5 minutes, a 6-minute play
            // increments the count, a 4-minute one does not.
            if (System.currentTimeMillis() - playbackStartTime > getPlayDurationThreshold()) {
                incrementPlayCount();
            }
            playbackStartTime = 0;
        }
    }
}
