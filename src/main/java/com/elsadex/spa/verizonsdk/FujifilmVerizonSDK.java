/*
 * Connects a cloud media service to the print-service activity. launchSdk binds a
 * CloudCommunicationService, registers a local broadcast receiver for the activity's requests, and
 * waits for onConnected. When provider information arrives, onMediaProviderInformation starts the
 * print service; pre-selected content tokens have their thumbnails loaded and then pushed into the
 * running activity. Requests for more photos, preserved-cart UIDs, upload data or closing arrive
 * as local broadcasts. Each is answered by restarting FujifilmSPASDKActivity with
 * SINGLE_TOP|CLEAR_TOP and result extras. The shared lock guards sdkActive so that asynchronous
 * loader and share callbacks drop their results once the service has closed; launchSdk must run
 * before the other methods because it sets activity and cloudService.
 */
package com.elsadex.spa.verizonsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.FujifilmSPA;
import com.elsadex.libs.spa.FujifilmSPASDKActivity;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.elsadex.spa.verizonsdk.imagepicker.ImagePicker;
import com.elsadex.spa.verizonsdk.imagepicker.PickerOptions;
import com.elsadex.spa.verizonsdk.listeners.ImageThumbnailsListener;
import com.elsadex.spa.verizonsdk.listeners.ShareCreationListener;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.elsadex.spa.verizonsdk.util.ShareCreator;
import com.elsadex.spa.verizonsdk.util.ThumbnailLoader;
import com.minonia.cloud.sdk.CloudCommunicationService;
import com.minonia.cloud.sdk.CloudInterfaceCallbackv2;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FujifilmVerizonSDK is a wrapper around the Fuji photo service SDK that dependencies on types specific to the Verizon Cloud Service.
 * The purpose of the class is the handle communication with the Verizon Cloud Service and transform models to those used by the
 * Fuji photo service SDK.
 */
public class FujifilmVerizonSDK implements CloudInterfaceCallbackv2 {

    /**
     * Points at the object whose launchSdk ran last. The close broadcast clears it only while it
     * still points at the closing object, so a newer launch keeps its reference.
     */
    protected static FujifilmVerizonSDK instance = null;
    /**
     * Assigned in launchSdk. Every intent and receiver registration below uses it, so methods that
     * build intents need launchSdk to have run first.
     */
    Activity activity;
    private static final String TAG = "fuji.photoservice";
    private String launchLink;
    /**
     * Set by getCartDetails and read by cartItemListener, so quantities always go to the most
     * recently supplied callback.
     */
    private PrintServiceCartCallback printCartCallback;
    private CloudCommunicationService cloudService;
    private String lcid;
    private String baseUrl;
    /**
     * Chosen in the constructor from the host prefix of the lowercased baseUrl.
     */
    private FujifilmSPA.SdkEnvironment environment;
    /**
     * Null until the cloud service reports provider information; onConnected checks it to avoid
     * asking again on a reconnect.
     */
    private MediaProviderInformation providerInfo;
    /**
     * The part of the lowercased baseUrl between the first '?' and any second one; it is passed to
     * startSpa and registerCartItemListener.
     */
    private String query;
    private FujifilmSPA.LaunchPage launchPage;
    private String promoCode;

    /**
     * Besides being passed to the print service, this flag makes launchSdk create the cloud
     * service with the application context.
     */
    private boolean dontProvideStatus;
    private String entryPoint = "";
    /**
     * Only assigned in the constructor, where it is set true, so launchPhotoService always adds
     * EXTRA_URLS_ROTATED.
     */
    private boolean urlsRotated;
    /**
     * Content tokens of the current selection. Seeded from the builder and replaced in place by
     * updateSelection when the picker returns a different ordered list.
     */
    private ArrayList<String> selectedTokens = new ArrayList<>();

    /**
     * Picker check state shared by ThumbnailLoader, the picker builder and updateSelection;
     * launchSdk resets it to empty on each launch.
     */
    SparseBooleanArray checkedItems;

    /**
     * Forwards only the quantity from the library's cart item. printCartCallback is set by
     * getCartDetails before this listener is registered, so it is non-null when the listener
     * fires.
     */
    private CartItemListener cartItemListener = new CartItemListener() {
        @Override
        public void onCartItemClicked(CartItemDetails cart) {
            CartDetails details = new CartDetails();
            details.setQuantity(cart.getQuantity());
            printCartCallback.onCartDetails(details);
        }
    };
    /**
     * Guards sdkActive, which the main-thread receiver and the share and thumbnail callbacks both
     * read or write.
     */
    final Object lock = new Object();
    boolean sdkActive;

    private boolean ready = false;
    /**
     * Tokens that markReady hands to createShares after copying and clearing the list.
     */
    private ArrayList<String> pendingTokens = new ArrayList<>();

    /**
     * Derives environment, query and launch page from the builder. baseUrl must contain a '?':
     * otherwise split returns a single element and indexing [1] throws
     * ArrayIndexOutOfBoundsException. The query is taken after lowercasing, so it is lowercase as
     * well.
     */
    private FujifilmVerizonSDK(Builder builder) {
        lcid = builder.lcid;
        baseUrl = builder.baseUrl.toLowerCase();
        query = baseUrl.split("\\?")[1];

        if (baseUrl.contains("://stage.webservices")) {
            environment = FujifilmSPA.SdkEnvironment.Stage;
        } else if (baseUrl.contains("://webservices")) {
            environment = FujifilmSPA.SdkEnvironment.Production;
        } else {
            environment = FujifilmSPA.SdkEnvironment.Preview;
        }

        // Null or empty promo code and launch link both become "", so later isEmpty checks never
        // see null.
        promoCode = TextUtils.isEmpty(builder.promoCode) ? "" : builder.promoCode;
        launchLink = TextUtils.isEmpty(builder.launchLink) ? "" : builder.launchLink;
        // Copies the builder's list, so later clears in updateSelection leave the caller's list
        // untouched. A null list passed to setSelectedImages throws here.
        selectedTokens = new ArrayList<>(builder.selectedImages);
        // Pre-selected images always force the Home page and override setLaunchPage.
        if (selectedTokens.isEmpty()) {
            launchPage = builder.launchPage;
        } else {
            launchPage = FujifilmSPA.LaunchPage.Home;
        }
        dontProvideStatus = builder.dontProvideStatus;
        entryPoint = builder.entryPoint;
        urlsRotated = true; // by default

        Log.i(TAG, String.format("Fujifilm photo service version:  %s", "1.5.1"));
    }

    /**
     * Called by the cloud service after getMediaProviderInformation, and directly by onConnected
     * once the information is cached. With pre-selected tokens, the print service starts with an
     * empty list and waitForImages true, and the thumbnails are sent later. Without them it starts
     * without waiting. markReady runs in both cases and detaches this object from the cloud
     * callbacks.
     */
    @Override
    public void onMediaProviderInformation(MediaProviderInformation providerInformation) {
        providerInfo = providerInformation;
        if (selectedTokens.size() > 0) {
            // Launch the SDK a little early so that the screen loads and then update with the selected images
            launchPhotoService(new ArrayList<FFImage>(), true);
            // The same list object as selectedTokens, not a copy.
            ArrayList<String> tokens = selectedTokens;
            final ThumbnailLoader thumbnailLoader = new ThumbnailLoader(activity, cloudService, providerInfo, checkedItems);
            thumbnailLoader.addListener(new ImageThumbnailsListener() {
                @Override
                public void onThumbnailsLoaded(ArrayList<ThumbnailContent> thumbnails, SparseBooleanArray checkedItems) {
                    // The loader's check state replaces the shared one, so the picker opened later
                    // by the add-more-photos action starts with these items checked.
                    FujifilmVerizonSDK.this.checkedItems = checkedItems;
                    final ArrayList<FFImage> thumbnailUrls = toFFImages(thumbnails);
                    // The lock stops the close action from clearing sdkActive between the check
                    // and startActivity. If the service has already closed, the thumbnails are
                    // dropped.
                    synchronized (lock) {
                        if (sdkActive) {
                            Intent intent = new Intent(activity, FujifilmSPASDKActivity.class);
                            intent.putExtra("INITIAL_IMAGE_THUMBNAILS", thumbnailUrls);
                            // Together these flags deliver the extras to the existing activity
                            // instance when it is in the task, instead of stacking a new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                }
            });
            thumbnailLoader.loadThumbnails(tokens, false);
        } else {
            launchPhotoService(new ArrayList<FFImage>(), false);
        }
        markReady();
    }

    /**
     * Handles the print service's requests. It is registered in launchSdk for the four actions
     * below and unregistered when the close action arrives.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS":
                    // Tokens the print service already uses; they become the picker's initial
                    // selection.
                    ArrayList<String> tokens = intent.getStringArrayListExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES");

                    ImagePicker.Builder builder = new ImagePicker.Builder(cloudService, providerInfo);
                    PickerOptions options = new PickerOptions.Builder()
                            .useThreeSpans(3)
                            .setImageLoadingPlaceHolderResId(R.drawable.drawableResB)
                            .setImageOnFailResId(R.drawable.drawableResA)
                            .limitSelectionTo100(100)
                            .build();
                    options.shouldShowImageSelectionCount();

                    // The picker builder receives the options, the shared check state and the used
                    // tokens before the picker activity starts.
                    builder.setOptions(options);
                    builder.setCheckedItems(checkedItems);
                    builder.setSelectedTokens(tokens);
                    builder.build();

                    final Intent imagePickerIntent = new Intent(activity, VerizonCloudImagePickerActivity.class);
                    activity.startActivity(imagePickerIntent);
                    break;
                // Tear-down order matters. sdkActive goes false under the lock first, so pending
                // share and thumbnail callbacks drop their results; then the cloud callback, the
                // service and this receiver are released.
                case "FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE":
                    synchronized (lock) {
                        sdkActive = false;
                    }
                    cloudService.removeCallback(FujifilmVerizonSDK.this);
                    cloudService.destroy();
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(actionReceiver);
                    if (FujifilmVerizonSDK.instance == FujifilmVerizonSDK.this) {
                        FujifilmVerizonSDK.instance = null;
                    }
                    break;
                // Preserved cart: the received UIDs are content tokens that createShares sorts by
                // whether a share exists.
                case "FUJIFILM_ACTION_GET_IMAGES_BY_UIDS":
                    ArrayList<String> imageUids = (ArrayList<String>) intent.getSerializableExtra("EXTRA_UIDS");
                    createShares(imageUids);
                    break;
                case "ACTION_REQUEST_DATA_FOR_UPLOAD":
                    // Kept final so the background task and the share callback update the very
                    // FFImage objects that are sent back.
                    final List<FFImage> images = (List<FFImage>) intent.getSerializableExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES");
                    // Share creation starts on a background thread, leaving the receiver's
                    // main-thread call free.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ShareCreator shareCreator = new ShareCreator(cloudService);
                            shareCreator.addListener(new ShareCreationListener() {
                                @Override
                                public void onShareCreated(Map<String, com.minonia.cloud.sdk.ShareInfo> shareMap) {
                                    // markReady runs before the sdkActive check, so it happens
                                    // even when the service has already closed.
                                    FujifilmVerizonSDK.this.markReady();
                                    synchronized (lock) {
                                        if (!sdkActive) {
                                            return;
                                        }
                                        Intent resultIntent = new Intent(activity, FujifilmSPASDKActivity.class);
                                        // Each image gets its share URL and authorization token.
                                        // An identifier missing from shareMap gives a null
                                        // shareInfo; the NullPointerException is caught and
                                        // logged, and that image is still sent, without a URL.
                                        if (shareMap != null) {
                                            for (FFImage image : images) {
                                                try {
                                                    ShareInfo shareInfo = shareMap.get(image.getUniqueIdentifier());
                                                    image.url = new URL(shareInfo.getUrl());
                                                    image.setAuthorizationHeader(shareInfo.getToken());
                                                } catch (MalformedURLException e) {
                                                    e.printStackTrace();
                                                    Log.e(TAG, "Received malformed URL from Verizon Cloud");
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    Log.e(TAG, String.format("Found no share URL in share map for contentToken: %s in Verizon Cloud",
                                                            image.getUniqueIdentifier()));
                                                }
                                            }
                                            // The request's own extras are echoed back to the
                                            // activity, minus the request image list, which
                                            // COMPLETED_IMAGES replaces.
                                            if (intent != null) {
                                                resultIntent.putExtras(intent);
                                                resultIntent.removeExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES");
                                            }
                                            resultIntent.putExtra("COMPLETED_IMAGES", (Serializable) images);
                                        } else {
                                            // A null shareMap is reported to the activity as a
                                            // null COMPLETED_IMAGES extra.
                                            resultIntent.putExtra("COMPLETED_IMAGES", (Serializable) null);
                                            Log.e(TAG, "Adding to cart: failed");
                                        }
                                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(resultIntent);
                                    }
                                }
                            });
                            // Identifiers are collected in image order; share creation starts only
                            // after the listener above is attached.
                            ArrayList<String> identifiers = new ArrayList<>(images.size());
                            for(FFImage image : images) {
                                identifiers.add(image.getUniqueIdentifier());
                            }
                            shareCreator.createShare(identifiers);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Notified once, after the print service broadcasts that it stopped, when the callback was
     * supplied through closeSdkWithCallback.
     */
    public interface CloseSDKCallback {
        public void onClosed();
    }

    /**
     * Holds at most one pending callback. A second closeSdkWithCallback before the stop broadcast
     * replaces the first.
     */
    private CloseSDKCallback closeCallback;

    /**
     * Registered by closeSdk and unregistered on the first broadcast it gets, so each closeSdk
     * call yields one stop notification.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeReceiver);
            // A callback fires once and is then cleared. Without a pending callback, a stop
            // broadcast only logs that the service has closed.
            if (closeCallback != null) {
                Log.d(TAG, "Calling CloseSDK callback");
                closeCallback.onClosed();
                closeCallback = null;
            } else {
                Log.d(TAG, "SDK closed");
            }
        }
    };

    /**
     * Left empty; this class reacts only to connection and provider-information callbacks.
     */
    @Override
    public final void onShare(Share share) {
    }

    @Override
    public final void onThumbnailReceived(String share, String thumbnailUrl) {
    }

    /**
     * On the first connection this requests provider information. If the information was already
     * received, it is reused directly, which launches the print service again through
     * onMediaProviderInformation.
     */
    @Override
    public final void onConnected() {
        Log.d(TAG, "bind to cloud is done: connected");
        if (providerInfo == null) {
            cloudService.getMediaProviderInformation();
        } else {
            onMediaProviderInformation(providerInfo);
        }
    }

    @Override
    public final void onDisconnected() {
        Log.d(TAG, "disconnected from cloud now");
    }

    /**
     * Splits tokens into those with a share and those without. Example: for tokens [a,b,c] with
     * shares for a and c, a and c go to showPreservedCart with shareMap, and [b] is sent back as
     * IMAGE_UID. The activity is started here only when some tokens lack a share, because
     * showPreservedCart starts it itself once thumbnails load.
     */
    private void createShares(final ArrayList<String> tokens) {
        ShareCreator shareCreator = new ShareCreator(cloudService);
        shareCreator.addListener(new ShareCreationListener() {
            @Override
            public void onShareCreated(Map<String, ShareInfo> shareMap) {
                Intent intent = new Intent(activity, FujifilmSPASDKActivity.class);
                if (shareMap != null) {
                    ArrayList<String> missingTokens = new ArrayList<>();
                    ArrayList<String> existingTokens = new ArrayList<>();
                    for (String contentToken : tokens) {
                        if (shareMap.containsKey(contentToken)) {
                            existingTokens.add(contentToken);
                        } else {
                            Log.e(TAG, String.format("Preserved Cart: Found no share URL in ShareInfo for contentToken: %s in Verizon Cloud",
                                    contentToken));
                            missingTokens.add(contentToken);
                        }
                    }
                    // preserved cart for existingTokens
                    if (existingTokens.size() > 0) {
                        showPreservedCart(existingTokens, shareMap);
                    }
                    // tokens without a share are passed back as image uids
                    if (missingTokens.size() > 0) {
                        intent.putExtra("IMAGE_UID", missingTokens);
                    }
                } else {
                    // no shares at all: all tokens are passed back as image uids
                    intent.putExtra("IMAGE_UID", tokens);
                }
                if (intent.hasExtra("IMAGE_UID")) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        });
        shareCreator.createShare(tokens);
    }

    /**
     * Builds the extras map and starts the print service. sdkActive is set under the lock before
     * startSpa, so callbacks that finish after the start treat the service as active.
     */
    private void launchPhotoService(ArrayList<FFImage> thumbnailUrls, boolean waitForImages) {
        final String launchString = this.lcid;
        final FujifilmSPA spa = FujifilmSPA.getInstance();
        Map<String, Serializable> additionalData = new HashMap<>();
        additionalData.put("EXTRA_WAIT_FOR_IMAGES", waitForImages);
        additionalData.put("EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS", true);
        // The builder's base URL is the end point the print service connects to.
        additionalData.put("SPA_BASE_URL", baseUrl.split("\\?")[0]);
        // The optional flags and strings are added only when set, so an absent key means false or
        // empty.
        if (dontProvideStatus) {
            additionalData.put("DONT_PROVIDE_STATUS", dontProvideStatus);
        }
        if (!entryPoint.isEmpty()) {
            additionalData.put("ENTRY_POINT", entryPoint);
        }
        if (urlsRotated) {
            additionalData.put("EXTRA_URLS_ROTATED", urlsRotated);
        }
        if (launchLink != null && !launchLink.isEmpty()) {
            additionalData.put("EXTRA_LAUNCH_LINK", launchLink);
        }
        // Always enabled; the resulting broadcast is handled by the add-more-photos case of
        // actionReceiver.
        additionalData.put("ADD_MORE_PHOTOS_ENABLED", true);
        synchronized(lock) {
            sdkActive = true;
        }
        spa.startSpa(
                this.activity,
                221,
                query,
                environment,
                launchString,
                false,
                thumbnailUrls,
                promoCode,
                launchPage,
                additionalData);
    }

    /**
     * Maps each thumbnail to an FFImage with no full-size URL; the share paths fill in the URL and
     * authorization header later. A null thumbnail is logged but still added, so the output keeps
     * the input's size and order.
     */
    static ArrayList<FFImage> toFFImages(ArrayList<ThumbnailContent> tc) {
        ArrayList<FFImage> ffImages = new ArrayList<>();
        for (ThumbnailContent obj : tc) {
            String thumbnailUrl = obj.getThumbnail();
            if (thumbnailUrl == null) {
                Log.e(TAG, String.format("Null thumbnail for Verizon Cloud image with contentToken: %s", obj.getContentToken()));
            }
            FFImage image = new FFImage((URL) null);
            image.setThumbnailUrl(thumbnailUrl);
            image.setImageHeight(obj.imageHeight);
            image.setImageWidth(obj.imageWidth);
            image.setOrientation(obj.orientation);
            image.setUniqueIdentifier(obj.getContentToken());
            ffImages.add(image);
        }
        return ffImages;
    }

    /**
     * Takes the picker's result. A null or empty list clears the selection and sends an empty
     * image list. Otherwise images are sent only when the ordered token list differs: with
     * selectedTokens [a,b], the new list [b,a] is unequal under List.equals and is stored and
     * sent, while [a,b] again sends nothing.
     */
    public final void updateSelection(ArrayList<ThumbnailContent> tc, SparseBooleanArray checkedItems) {
        List<String> selectedIds = new ArrayList<>();
        this.checkedItems = checkedItems;
        if (tc == null || tc.size() <= 0) {
            selectedTokens.clear();
            returnImages(new ArrayList<FFImage>());
            return;
        }
        for (ThumbnailContent thumbnailContent : tc) {
            selectedIds.add(thumbnailContent.getContentToken());
        }
        if (!selectedIds.equals(this.selectedTokens)) {
            this.selectedTokens.clear();
            this.selectedTokens.addAll(selectedIds);
            returnImages(toFFImages(tc));
        }
    }

    /**
     * Delivers the selection to the running print service activity under IMAGES_FROM_PICKER.
     */
    private void returnImages(ArrayList<FFImage> images) {
        Intent intent = new Intent(this.activity, FujifilmSPASDKActivity.class);
        intent.putExtra("IMAGES_FROM_PICKER", images);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
    }

    /**
     * Collects launch parameters. Only lcid and baseUrl go to the constructor; the defaults are an
     * empty selection, dontProvideStatus false and an empty entry point.
     */
    public static class Builder {
        private String lcid;
        private String baseUrl;

        private String promoCode;
        private String launchLink;
        private FujifilmSPA.LaunchPage launchPage;
        private List<String> selectedImages;
        /**
         * Boxed but always non-null, since it is initialised to false and only ever set to true;
         * the SDK constructor unboxes it.
         */
        private Boolean dontProvideStatus;
        private String entryPoint;

        /**
         * Gets a new builder for FujifilmVerizonSDK.
         * @param baseUrl The End point to connect to
         * @param lcid The lcid passed to the photo service
         */
        public Builder(String lcid, String baseUrl) {
            selectedImages = new ArrayList<>();
            dontProvideStatus = false;
            entryPoint = "";
            Log.d(TAG, String.format("New Builder with lcid: %s baseURL: %s", lcid, baseUrl));
            this.lcid = lcid;
            this.baseUrl = baseUrl;
        }

        /**
         * Sets the promo code passed to the photo service.
         * @param promoCode
         * @return this Builder object.
         */
        public Builder setPromoCode(String promoCode) {
            Log.d(TAG, String.format("Builder promoCode: %s", promoCode));
            this.promoCode = promoCode;
            return this;
        }

        /**
         * Sets the launch link passed to the photo service.
         * @param launchLink
         * @return this Builder object.
         */
        public Builder setLaunchLink(String launchLink) {
            Log.d(TAG, String.format("Builder launchLink: %s", launchLink));
            this.launchLink = launchLink;
            return this;
        }

        /**
         * Sets the content tokens of images which have already been pre-selected
         * @param selectedImages
         * @return this Builder object.
         */
        public Builder setSelectedImages(List<String> selectedImages) {
            // Stored by reference. build copies it, so changes to the list after build do not
            // reach the built object; it must not be null at build time.
            this.selectedImages = selectedImages;
            return this;
        }

        /**
         * Sets the launch page where you would like to land the user.
         * It is ignored when images are pre-selected.
         * @param launchPage
         * @return this Builder object.
         */
        public Builder setLaunchPage(FujifilmSPA.LaunchPage launchPage) {
            Log.d(TAG, String.format("Builder launchPage: %s", launchPage));
            this.launchPage = launchPage;
            return this;
        }

        /**
         * Asks the photo service not to provide status updates.
         * @return this Builder object.
         */
        public Builder setDontProvideStatus() {
            this.dontProvideStatus = true;
            return this;
        }

        /**
         * Sets the entry point passed to the photo service.
         * @param entryPoint
         * @return this Builder object.
         */
        public Builder setEntryPoint(String entryPoint) {
            // Must not be null: launchPhotoService calls isEmpty on it.
            Log.d(TAG, String.format("Builder setEntryPoint: %s", entryPoint));
            this.entryPoint = entryPoint;
            return this;
        }

        /**
         * Creates a new FujifilmVerizonSDK object from the parameters passed to the Builder.
         * @return A new FujifilmVerizonSDK object.
         */
        public FujifilmVerizonSDK build() {
            return new FujifilmVerizonSDK(this);
        }
    }

    /**
     * Launches the photo service. If it is already active, it is closed first and launched again afterwards.
     */
    public final void launchSdk(Activity activity) {
        Log.d(TAG, "launchSDK called");
        FujifilmVerizonSDK.instance = this;
        this.activity = activity;
        // If a print service activity is running, it is closed with USER_CANCELED, and this method
        // runs again from the close callback, which repeats the isActive check before continuing.
        if (FujifilmSPASDKActivity.isActive()) {
            Log.d(TAG, "launchSDK SDK is active, closing and opening SDK");
            closeSdkWithCallback(activity, FujifilmSDKErrorCode.USER_CANCELED, new CloseSDKCallback() {
                @Override
                public void onClosed() {
                    launchSdk(FujifilmVerizonSDK.this.activity);
                }
            });
            return;
        }
        // With dontProvideStatus the service gets the application context instead of the activity.
        if(dontProvideStatus) {
            cloudService = new CloudCommunicationService(activity.getApplicationContext());
        } else {
            cloudService = new CloudCommunicationService(activity);
        }
        cloudService.addCallback(this);
        // Fresh check state for each launch, so an earlier session's selection does not carry
        // over.
        checkedItems = new SparseBooleanArray();

        IntentFilter filter = new IntentFilter();
        filter.addAction("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
        filter.addAction("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
        filter.addAction("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE");
        filter.addAction("ACTION_REQUEST_DATA_FOR_UPLOAD");
        // The receiver is registered before bindToCloud starts the connection that leads to
        // onConnected and the print service launch.
        LocalBroadcastManager.getInstance(activity).registerReceiver(actionReceiver, filter);
        cloudService.bindToCloud();
    }

    /**
     * Closes the SPA.
     * @param activity The current Android activity.
     * @param statusCode The code to be sent to the calling party.
     */
    public final void closeSdk(Activity activity, FujifilmSDKErrorCode statusCode) {
        // closeReceiver is registered before the close intent starts the activity, so it is
        // listening for ACTION_SDK_STOPPED when the intent goes out.
        Log.d(TAG, "closeSdk called");
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SDK_STOPPED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(closeReceiver, filter);
        Intent intent = new Intent(activity, FujifilmSPASDKActivity.class);
        intent.putExtra("STATUS_CODE", statusCode.getValue());
        intent.putExtra("CLOSE_SDK", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Closes the SPA.
     * @param activity The current Android activity.
     * @param statusCode The code to be sent to the calling party.
     * @param callback Callback to be called upon closing
     */
    public final void closeSdkWithCallback(Activity activity, FujifilmSDKErrorCode statusCode, CloseSDKCallback callback) {
        Log.d(TAG, "closeSdk called with callback");
        // Stored before closeSdk, so closeReceiver finds it when the stop broadcast arrives.
        this.closeCallback = callback;
        closeSdk(activity, statusCode);
    }

    /**
     * An interface that allows the caller to get the number of items in the Fuji print service cart.
     */
    public interface PrintServiceCartCallback {

        public void onCartDetails(CartDetails details);
    }

    /**
     * Class representing the cart details.  Currently only holds the quantity.
     */
    public class CartDetails {
        private int quantity;

        /**
         * Gets the quantity of items in the cart.
         * @return The number of items.
         */
        public final int getQuantity() {
            return quantity;
        }

        /**
         * Sets the quantity of items in the cart.
         * @param quantity The number of items.
         */
        public final void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }

    /**
     * Gets the details of the current print service cart.
     * @param activity The current Android activity.
     * @param callback The callback receiving the cart details.
     */
    public final void getCartDetails(Activity activity, PrintServiceCartCallback callback) {
        // With lcid and query both non-empty, the quantity arrives later through cartItemListener.
        // Otherwise the callback gets quantity 0 at once. lcid must not be null, as isEmpty is
        // called on it.
        printCartCallback = callback;

        if ((lcid.isEmpty() == false) && (query.isEmpty() == false)) {
            FujifilmSPA spa = FujifilmSPA.getInstance();
            spa.registerCartItemListener(activity, query, lcid, cartItemListener);
        } else {
            CartDetails cart = new CartDetails();
            cart.setQuantity(0);
            callback.onCartDetails(cart);
        }
    }

    /**
     * Sets ready, detaches this object from cloud service callbacks, then drains pendingTokens.
     * The list is copied and cleared before createShares, so that call works on a stable list.
     */
    final void markReady() {
        ready = true;
        if (cloudService != null) {
            cloudService.removeCallback(this);
        }
        if (pendingTokens.size() > 0) {
            ArrayList<String> tokenCopy = new ArrayList<>(pendingTokens);
            pendingTokens.clear();
            createShares(tokenCopy);
        }
    }

    /**
     * Loads thumbnails for tokens that have shares, attaches each share's URL and token, and sends
     * the images to the activity as PRESERVED_CART_IMAGES.
     */
    public final void showPreservedCart(final ArrayList<String> existingTokens, final Map<String, ShareInfo> shareMap) {
        final ThumbnailLoader thumbnailLoader = new ThumbnailLoader(activity, cloudService, providerInfo, checkedItems);
        thumbnailLoader.addListener(new ImageThumbnailsListener() {
            @Override
            public void onThumbnailsLoaded(ArrayList<ThumbnailContent> thumbnails, SparseBooleanArray checkedItems) {
                final ArrayList<FFImage> ffImages = toFFImages(thumbnails);
                for (FFImage image : ffImages) {
                    try {
                        // A token missing from shareMap gives a null shareInfo. The caught
                        // NullPointerException is logged, and the image is still sent, without a
                        // URL.
                        ShareInfo shareInfo = shareMap.get(image.getUniqueIdentifier());
                        image.url = new URL(shareInfo.getUrl());
                        image.setAuthorizationHeader(shareInfo.getToken());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Received malformed URL from Verizon Cloud");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.e(TAG, String.format("Found no share URL in share map for contentToken: %s in Verizon Cloud",
                                image.getUniqueIdentifier()));
                    }
                }
                Intent intent = new Intent(activity, FujifilmSPASDKActivity.class);
                intent.putExtra("PRESERVED_CART_IMAGES", ffImages);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });
        thumbnailLoader.loadThumbnails(existingTokens, false);
    }
}
