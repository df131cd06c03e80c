package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.utils.SPAHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Holds one shared instance created by getInstance; startSpa launches the SPA activity from it.
 */
public class FujifilmSPA {

    /**
     * Created on the first getInstance call and reused for every call after that.
     */
    private static FujifilmSPA instance = null;
    private String devId;

    public static FujifilmSPA getInstance() {
        if (instance == null) {
            instance = new FujifilmSPA();
        }

        return instance;
    }


    /**
     * Hands the listener straight to FujifilmSPASDKActivity.sendEmptyCartItem to report an empty
     * cart.
     */
    public static void registerCartItemListener(Activity activity
            , String apikey
            , String userId
            , CartItemListener cartItemListener) {
        activity.getApplicationContext();
        FujifilmSPASDKActivity.sendEmptyCartItem(cartItemListener);
    }

    /**
     * Starts the SPA activity with the selected images. Nothing is started when no images are selected
     * and adding more photos is not enabled through the extras; an error dialog is shown when the
     * network check fails. At most 100 images are passed on.
     *
     * @param activity          The Activity that starts the SPA activity
     * @param apiKey            The SPA API key for your partner implementation
     * @param environment       The environment to submit the order to
     * @param userId            An optional partner user ID
     * @param selectedImages    The images to pass on
     * @param promoCode         An optional promo code
     * @param defaultLaunchPage For opening a specific page when the app loads, Home when null
     * @param extras            A map containing optional parameters, all of which are also added to the intent
     */
    public final void startSpa(Activity activity,
                               int partnerId,
                               String apiKey,
                               SdkEnvironment environment,
                               String userId,
                               boolean addMorePhotosEnabled,
                               ArrayList<FFImage> selectedImages,
                               String promoCode,
                               LaunchPage defaultLaunchPage,
                               Map<String, Serializable> extras) {
        Intent intent = new Intent(activity, FujifilmSPASDKActivity.class);
        // Works on a copy, so trimming to 100 below never changes the caller's list. A null
        // selection counts as empty.
        ArrayList<FFImage> uris = selectedImages == null ? new ArrayList<>() : new ArrayList<>(selectedImages);
        boolean addMorePhotos = false;
        // Only this extras entry allows starting with no images. A value that is not a Boolean
        // throws ClassCastException, and a null value fails when unboxed.
        if (extras.containsKey("ADD_MORE_PHOTOS_ENABLED")) {
            addMorePhotos = (Boolean) extras.get("ADD_MORE_PHOTOS_ENABLED");
            Log.d("fujifilm.spa.sdk", String.format("Add More photos: %s", addMorePhotos ? "True" : "False"));
        }

        String launchLink = null;
        // If present, this value must be a String or the cast throws.
        if (extras.containsKey("EXTRA_LAUNCH_LINK")) {
            launchLink = (String) extras.get("EXTRA_LAUNCH_LINK");
            Log.d("fujifilm.spa.sdk", String.format("Launch Link: %s ", launchLink));
        }

        // With no images and add-more-photos off, nothing starts and only an error is logged. The
        // caller gets no result.
        if (uris.size() <= 0 && !addMorePhotos) {
            Log.e("fujifilm.spa.sdk", "Cannot start SPA: no images were selected");
        } else if (!SPAHelper.isNetworkConnected(activity)) {
            // No network is present, show an error and return
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.positiveText(android.R.string.ok);
            builder.positiveColor(ContextCompat.getColor(activity, R.color.dialog_color));
            builder.content(R.string.no_network_message);
            MaterialDialog dialog = builder.build();
            dialog.show();
        } else {
            // Limit the size of the image URIs sent to the SPA SDK to 100 images.
            if (uris.size() > 100) {
                Log.w("fujifilm.spa.sdk", String.format("More than %d images were sent to SPA, only the first %d will be uploaded", 100, 100));
                // Removes from the end, so the first 100 keep the caller's order. For example, 130
                // images leave indices 0 to 99.
                while (uris.size() > 100) {
                    uris.remove(uris.size() - 1);
                }
            }
            intent.putExtra("URIS", uris);
            intent.putExtra("APIKEY", apiKey.trim());
            intent.putExtra("ENVIRONMENT", environment);
            intent.putExtra("SHOULD_RETAIN_USER_INFO", false);
            // Add optional extras
            intent.putExtra("USER_ID", userId != null ? userId.trim() : null);
            // A missing promo code is sent as an empty string, but a missing user id stays null.
            intent.putExtra("PROMO_CODE", promoCode != null ? promoCode.trim() : "");
            // An absent launch link is sent as an empty string, never null.
            intent.putExtra("EXTRA_LAUNCH_LINK", launchLink == null ? "" : launchLink);

            // Specify launch page
            intent.putExtra("EXTRA_INITIAL_PAGE", defaultLaunchPage != null ? defaultLaunchPage.toString() : LaunchPage.Home.toString());

            // These are copied after the fixed extras, so a key with the same name, such as URIS
            // or EXTRA_LAUNCH_LINK, replaces the value set above.
            for (Map.Entry<String, Serializable> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            // DEV_ID is left out when devId is null or empty.
            if (!TextUtils.isEmpty(this.devId))
                intent.putExtra("DEV_ID", this.devId.trim());

            // If we don't get back the status code, just start the activity and return
            if (intent.hasExtra("DONT_PROVIDE_STATUS")) {
                // No result is delivered on this path. The activity starts in a new task with
                // startActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }

            // Callers match request code 221 in onActivityResult to read the SPA status.
            activity.startActivityForResult(intent, 221);
        }
    }

    /**
     * toString gives the lowercase value, for example Production becomes "production".
     */
    public enum SdkEnvironment {
        Stage("stage"),
        Preview("preview"),
        Production("production");

        private String stringValue;

        SdkEnvironment(String toString) {
            stringValue = toString;
        }

        @Override
        public final String toString() {
            return stringValue;
        }
    }

    /**
     * toString gives the value sent as EXTRA_INITIAL_PAGE. A null launch page is sent as "home".
     */
    public enum LaunchPage {
        Home("home"),
        Cart("cart");

        private String stringValue;

        LaunchPage(String toString) {
            stringValue = toString;
        }

        @Override
        public final String toString() {
            return stringValue;
        }
    }

    public class Analytics {

    }
}
