/*
 * Hosts a web-based print shop. onCreate reads the caller's extras, builds the image tray and the
 * two dialogs, and checks that the service URL answers; only onCheckResult then loads the page and
 * starts uploads. Images arrive with the launch intent and later through onNewIntent: addImages
 * numbers them into the shared images list, requestUploads holds everything back until
 * serviceReady and skips objects already requested, and startUploads counts each task in
 * pendingUploads. When that count drops to zero, uploadDone reports the whole batch to the page
 * through callPage. The page calls back through PageBridge, and the back key, the page's close and
 * a CLOSE_SDK intent all end in handleStatusCode.
 */
package com.elsadex.libs.spa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsadex.libs.spa.adapters.ImageTrayAdapter;
import com.elsadex.libs.spa.handlers.BraintreeCheckoutHandler;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.CartItemListener;
import com.elsadex.libs.spa.listeners.FujifilmHttpCheckListener;
import com.elsadex.libs.spa.listeners.NewPauseOnScrollListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.BraintreeStatus;
import com.elsadex.libs.spa.models.CartItemDetails;
import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.FujifilmHttpCheckTask;
import com.elsadex.libs.spa.utils.SPAAdressHelper;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.elsadex.libs.spa.utils.SPAThumbnailTask;
import com.elsadex.libs.spa.utils.SPAUploadTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The print shop screen that FujifilmSPA.startSpa opens (request code 221). It checks that the
 * print service answers, shows its web page and the tray of chosen images, uploads the images
 * (SPAUploadTask) and tells the page where they landed. The page talks back through the
 * "FujifilmSPA" script interface: checkout (Braintree / PayPal), add more photos, analytics
 * events, closing. Intents from FujifilmVerizonSDK (images, shares, close) arrive in
 * onNewIntent; the broadcasts it listens for go out through the LocalBroadcastManager.
 */
public class FujifilmSPASDKActivity extends AppCompatActivity implements FujifilmHttpCheckListener,
        SPAUploadTaskListener, SPAThumbnailTaskListener, BraintreeCheckoutListener, AddMorePhotosListener {

    private static final String TAG = "fujifilm.spa.sdk";
    /**
     * Set in onCreate and cleared in onDestroy; being static, it is shared by all instances and
     * read through isActive without one.
     */
    private static boolean active;

    WebView webView;
    MaterialDialog cancelDialog;
    MaterialDialog errorDialog;
    boolean canShowCancelDialog;
    boolean userCancelled;
    /**
     * Set by the page through PageBridge.setBackDisabled; while true, back skips the web history
     * and goes straight to the cancel dialog or to closing.
     */
    boolean backDisabled;
    boolean thumbnailsPaused;
    BraintreeCheckoutHandler braintreeHandler;

    private ProgressBar progressBar;
    private ImageTrayAdapter trayAdapter;
    /**
     * The tray's list and the source of each image's index; additions, replacements and removals
     * all go through it, and the adapter is handed it again after each change.
     */
    private final ArrayList<FFImage> images = new ArrayList<>();
    private String apiKey;
    private String serviceUrl;
    private boolean requestDataForUploads;
    /**
     * False until the service check succeeds; requestUploads drops every call before that, and
     * onCheckResult then requests the whole tray.
     */
    private boolean serviceReady;
    /**
     * Compares by identity, not equals: the same object is never requested twice, but a distinct
     * FFImage that is equal to it would be.
     */
    private final Set<FFImage> requested = Collections.newSetFromMap(new IdentityHashMap<FFImage, Boolean>());
    /**
     * Upload tasks started and not yet reported; each result takes one away, and the batch is
     * reported when it reaches zero.
     */
    private int pendingUploads;
    /**
     * Results gathered over one batch, then sent in a single page call and cleared.
     */
    private final ArrayList<FFImage> uploaded = new ArrayList<>();
    private final ArrayList<FFImage> failed = new ArrayList<>();

    public static boolean isActive() {
        return active;
    }

    /**
     * Reports a cart with no items to the listener.
     */
    static void sendEmptyCartItem(CartItemListener listener) {
        listener.onCartItemClicked(new CartItemDetails());
    }

    /**
     * Ends the screen with the status code: the result of request 221 carries it as STATUS_CODE,
     * and the photo service hears of the close through its broadcasts.
     */
    static void handleStatusCode(FujifilmSPASDKActivity activity, FFSDKStatusCode statusCode) {
        Log.d(TAG, "Closing SPA with status " + statusCode);
        Intent data = new Intent();
        data.putExtra("STATUS_CODE", statusCode.getValue());
        // Only NO_ERROR gives RESULT_OK; USER_CANCELED and FATAL_ERROR both give RESULT_CANCELED,
        // so a caller must read STATUS_CODE to tell them apart.
        activity.setResult(statusCode == FFSDKStatusCode.NO_ERROR ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // An exit analytics event goes out first, on the same action that PageBridge.trackEvent
        // uses, then the two close notices.
        Intent exit = new Intent("com.elsadex.libs.spa.Analytics.Event");
        exit.putExtra("FUJI_ANALYTICS_EVENT", "ACTION_EXIT");
        broadcasts.sendBroadcast(exit);
        broadcasts.sendBroadcast(new Intent("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE"));
        broadcasts.sendBroadcast(new Intent("ACTION_SDK_STOPPED"));
        // finish comes after setResult, so the caller receives the status code.
        activity.finish();
    }

    static void setThumbnailsPaused(FujifilmSPASDKActivity activity, boolean paused) {
        activity.thumbnailsPaused = paused;
        if (paused) {
            // Pauses the shared ImageLoader singleton, so every load through it waits until
            // resume, not only this tray's.
            ImageLoader.getInstance().pause();
        } else {
            ImageLoader.getInstance().resume();
        }
    }

    /**
     * Dismisses every dialog of the screen but the one given.
     */
    static void dismissOtherDialogs(FujifilmSPASDKActivity activity, Dialog keep) {
        // Only the two dialogs built in onCreate are checked; null and hidden ones are skipped,
        // and the one to keep is matched by reference.
        for (Dialog dialog : new Dialog[]{activity.cancelDialog, activity.errorDialog}) {
            if (dialog != null && dialog != keep && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.res_7f040025);
        webView = (WebView) findViewById(R.id.res_7f1100f4);
        progressBar = (ProgressBar) findViewById(R.id.res_7f11010e);
        // JavaScript is needed both for the page and for the bridge methods registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client holds the activity so it can read serviceUrl when deciding where a link opens
        // and hide progressBar when a page finishes.
        webView.setWebViewClient(new SPAWebViewClient(this));
        // Only methods marked @JavascriptInterface are callable from the page, and the web view
        // runs them off the UI thread, which is why those touching the UI post through
        // runOnUiThread.
        webView.addJavascriptInterface(new PageBridge(), "FujifilmSPA");

        int color = ContextCompat.getColor(this, R.color.dialog_color);
        // Shown only from onBackPressed, right after thumbnail loading is paused; any way of
        // closing it ends in the dismiss listener attached next.
        cancelDialog = new MaterialDialog.Builder(this)
                .content(R.string.res_7f0a0387)
                .positiveText(R.string.res_7f0a03c1)
                .negativeText(R.string.res_7f0a0423)
                .positiveColor(color)
                .negativeColor(color)
                .onPositive(new UserCanceledCallback(this))
                .onNegative(new DismissDialogCallback(this))
                .build();
        cancelDialog.setOnDismissListener(new ThumbnailsResumeListener(this));
        // Not cancelable, so only its button or its key listener can act on it; it shows when
        // there is no network or the service check fails.
        errorDialog = new MaterialDialog.Builder(this)
                .content(R.string.res_7f0a0427)
                .positiveText(android.R.string.ok)
                .positiveColor(color)
                .cancelable(false)
                .onPositive(new FatalErrorCallback(this))
                .build();
        errorDialog.setOnShowListener(new DismissOthersOnShowListener(this));
        errorDialog.setOnKeyListener(new BackKeyListener(this));

        Intent intent = getIntent();
        // Sent with every upload task; null when the caller gave no APIKEY.
        apiKey = intent.getStringExtra("APIKEY");
        FujifilmSPA.SdkEnvironment environment = (FujifilmSPA.SdkEnvironment) intent.getSerializableExtra("ENVIRONMENT");
        // An explicit SPA_BASE_URL wins; otherwise the environment's ordinal picks an entry of a
        // string array resource, a missing environment taking entry 0. Example: the constant with
        // ordinal 2 takes entry 2.
        serviceUrl = intent.hasExtra("SPA_BASE_URL") ? intent.getStringExtra("SPA_BASE_URL")
                : getResources().getStringArray(R.array.res_7f0b0001)[environment == null ? 0 : environment.ordinal()];
        requestDataForUploads = intent.getBooleanExtra("EXTRA_REQUEST_ADDITIONAL_DATA_FOR_UPLOADS", false);
        canShowCancelDialog = true;

        // Initialised only when the host app has not already done it, so an existing configuration
        // stays in place.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        RecyclerView tray = (RecyclerView) findViewById(R.id.res_7f110256);
        tray.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Each tray cell is a quarter of the screen width, e.g. 270 px on a display 1080 px wide.
        trayAdapter = new ImageTrayAdapter(images, getResources().getDisplayMetrics().widthPixels / 4,
                intent.getBooleanExtra("ADD_MORE_PHOTOS_ENABLED", false), this);
        tray.setAdapter(trayAdapter);
        tray.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // These images join the tray, but requestUploads ignores them until serviceReady, and
        // onCheckResult then sends them.
        ArrayList<FFImage> selected = (ArrayList<FFImage>) intent.getSerializableExtra("URIS");
        if (selected != null) {
            addImages(selected, true);
        }

        // Without a network the error dialog shows and no check starts, so serviceReady stays
        // false and nothing is uploaded.
        if (!SPAHelper.isNetworkConnected(this)) {
            errorDialog.show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The check runs on the thread pool and its outcome comes back in onCheckResult; the
            // progress bar stays visible until then.
            new FujifilmHttpCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceUrl);
        }
    }

    @Override
    public void onCheckResult(boolean result) {
        progressBar.setVisibility(View.GONE);
        if (!result) {
            errorDialog.show();
            return;
        }
        Intent intent = getIntent();
        String page = intent.getStringExtra("EXTRA_INITIAL_PAGE");
        String launchLink = intent.getStringExtra("EXTRA_LAUNCH_LINK");
        String promo = intent.getStringExtra("PROMO_CODE");
        // Example: with none of these extras the URL is serviceUrl + "/?page=home"; page "cart"
        // with promo "X" gives "/?page=cart&promo=X". Values are appended as they come.
        webView.loadUrl(serviceUrl + "/?page=" + (page == null ? "home" : page)
                + (launchLink == null || launchLink.isEmpty() ? "" : "&link=" + launchLink)
                + (promo == null || promo.isEmpty() ? "" : "&promo=" + promo));
        // images that came while the service was checked go now
        serviceReady = true;
        requestUploads(new ArrayList<>(images));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A close request wins over every other extra in the same intent; a missing STATUS_CODE
        // counts as USER_CANCELED, an unknown one as FATAL_ERROR through fromValue.
        if (intent.getBooleanExtra("CLOSE_SDK", false)) {
            handleStatusCode(this, FFSDKStatusCode.fromValue(intent.getIntExtra("STATUS_CODE", FFSDKStatusCode.USER_CANCELED.getValue())));
            return;
        }
        // Both keys are read, in this order; picker images first empty the tray so their list
        // replaces it, while initial thumbnails are appended. The requested set is not emptied, so
        // an object already requested is not sent again.
        for (String key : new String[]{"INITIAL_IMAGE_THUMBNAILS", "IMAGES_FROM_PICKER"}) {
            ArrayList<FFImage> list = (ArrayList<FFImage>) intent.getSerializableExtra(key);
            if (list != null) {
                if ("IMAGES_FROM_PICKER".equals(key)) {
                    images.clear();
                }
                // addImages returns only the images not already in the tray, so only those are
                // requested.
                requestUploads(addImages(list, false));
            }
        }
        // Handled like the two lists above, without emptying the tray.
        ArrayList<FFImage> preserved = (ArrayList<FFImage>) intent.getSerializableExtra("PRESERVED_CART_IMAGES");
        if (preserved != null) {
            requestUploads(addImages(preserved, false));
        }
        // hasExtra rather than a null check, so a COMPLETED_IMAGES present as null still reaches
        // the page, as a failure with an empty list.
        if (intent.hasExtra("COMPLETED_IMAGES")) {
            List<FFImage> completed = (List<FFImage>) intent.getSerializableExtra("COMPLETED_IMAGES");
            if (completed == null) {
                callPage("onImagesFailed", new JSONArray());
            } else {
                // the images come back with their share url and authorization: take them in place of ours
                for (FFImage image : completed) {
                    // indexOf uses equals, so a returned image takes the tray slot of the equal
                    // one it stands for.
                    int at = images.indexOf(image);
                    if (at >= 0) {
                        images.set(at, image);
                    }
                }
                // These go straight to startUploads, past the requested set; only an IN_PROGRESS
                // status keeps one from being uploaded again.
                startUploads(completed);
            }
        }
        ArrayList<String> missing = intent.getStringArrayListExtra("IMAGE_UID");
        if (missing != null) {
            // images of the cart the cloud no longer holds leave the tray
            for (Iterator<FFImage> it = images.iterator(); it.hasNext(); ) {
                // Matched by unique identifier; the remaining images keep their index values,
                // since nothing here renumbers them.
                if (missing.contains(it.next().getUniqueIdentifier())) {
                    it.remove();
                }
            }
            trayAdapter.setImages(images);
            // callPage unwraps the array, so UIDs a and b become spa.onImagesRemoved("a","b"), one
            // argument per UID.
            callPage("onImagesRemoved", new JSONArray(missing));
        }
    }

    /**
     * Adds images to the tray (numbering them in order) and returns those added; local images get
     * their thumbnail made for the page.
     */
    private List<FFImage> addImages(List<FFImage> list, boolean initial) {
        List<FFImage> added = new ArrayList<>();
        for (FFImage image : list) {
            // contains uses equals, so an image equal to one already in the tray is skipped and
            // the first keeps its index.
            if (!images.contains(image)) {
                // The index is the tray position at the time of adding, e.g. the third image into
                // an empty tray gets 2; onThumbnailReady sends it so the page can match the
                // thumbnail.
                image.index = images.size();
                images.add(image);
                added.add(image);
                if (image.getImageType() == FFImageType.LOCAL) {
                    // Only local images get a thumbnail made here; initial tells the task whether
                    // the image came with the launch intent.
                    new SPAThumbnailTask(this, image, this, initial).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        // The adapter is refreshed once per call, even when nothing was added.
        trayAdapter.setImages(images);
        return added;
    }

    /**
     * Cloud images need their share first: the photo service is asked for it and answers with
     * COMPLETED_IMAGES. Local images upload at once. Nothing goes before the service answered,
     * and no image twice.
     */
    private void requestUploads(List<FFImage> list) {
        // Calls made before the service check succeeds are dropped, not queued; onCheckResult
        // later requests the whole tray.
        if (!serviceReady) {
            return;
        }
        ArrayList<FFImage> needData = new ArrayList<>();
        ArrayList<FFImage> ready = new ArrayList<>();
        for (FFImage image : list) {
            // Set.add returns false for an object already requested, which is then skipped.
            if (!requested.add(image)) {
                continue;
            }
            // Only URL images without a url wait for data, and only when the caller asked for it;
            // everything else uploads at once.
            if (requestDataForUploads && image.getImageType() == FFImageType.URL && image.url == null) {
                needData.add(image);
            } else {
                ready.add(image);
            }
        }
        if (!needData.isEmpty()) {
            Intent request = new Intent("ACTION_REQUEST_DATA_FOR_UPLOAD");
            request.putExtra("EXTRA_REQUEST_DATA_FOR_UPLOAD_IMAGES", needData);
            LocalBroadcastManager.getInstance(this).sendBroadcast(request);
        }
        startUploads(ready);
    }

    private void startUploads(List<FFImage> list) {
        for (FFImage image : list) {
            // An image already uploading is neither started again nor counted.
            if (image.imageUploadStatus == FFImageUploadStatus.IN_PROGRESS) {
                continue;
            }
            // Each started task adds one; its success or failure callback takes it away again in
            // uploadDone.
            pendingUploads++;
            // Each upload posts to serviceUrl + "/upload" with the caller's API key; the activity
            // serves as both context and listener.
            new SPAUploadTask(apiKey, serviceUrl + "/upload", image, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onUploadSuccess(FFImage image) {
        uploaded.add(image);
        uploadDone();
    }

    @Override
    public void onUploadFailure(FFImage image) {
        Log.e(TAG, "Upload failed with status " + image.imageUploadStatusCode);
        failed.add(image);
        uploadDone();
    }

    private void uploadDone() {
        // Only the last result of a batch goes on. Example: three uploads with one failure; the
        // first two results return here, the third sends two URLs and one failure.
        if (--pendingUploads > 0) {
            return;
        }
        // the page gets where the images landed, and which could not be sent (with the status)
        JSONArray done = new JSONArray();
        for (FFImage image : uploaded) {
            done.put(image.getmSPAUrl());
        }
        JSONArray notSent = new JSONArray();
        for (FFImage image : failed) {
            // Each failure becomes one string, the unique identifier and the status code separated
            // by a space.
            notSent.put(image.getUniqueIdentifier() + " " + image.imageUploadStatusCode);
        }
        JSONArray args = new JSONArray();
        args.put(done);
        args.put(notSent);
        // callPage unwraps the outer array, so the page receives two arguments: the URL array and
        // the failure array.
        callPage("onImagesUploaded", args);
        // Both lists are emptied so the next batch starts fresh.
        uploaded.clear();
        failed.clear();
    }

    @Override
    public void onThumbnailReady(FFImage image, String thumbnailPath, boolean success) {
        JSONArray args = new JSONArray();
        // The page gets two arguments, the image's tray index and the thumbnail path; the success
        // flag is not passed on.
        args.put(image.getIndex());
        args.put(thumbnailPath);
        callPage("onThumbnail", args);
    }

    @Override
    public void onAddMorePhotos() {
        // The unique identifiers of every tray image go with the request.
        ArrayList<String> used = new ArrayList<>();
        for (FFImage image : images) {
            used.add(image.getUniqueIdentifier());
        }
        Intent intent = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
        intent.putStringArrayListExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", used);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The checkout's outcome goes to the page: a null status is a cancel.
     */
    @Override
    public void onCheckoutResult(BraintreeStatus status, java.util.Map<String, String> vars) {
        try {
            JSONArray args = new JSONArray();
            // JSONObject.NULL keeps the argument count fixed, so a cancel still sends two
            // arguments: null and the vars.
            args.put(status == null ? JSONObject.NULL : status.toJson());
            args.put(vars == null ? JSONObject.NULL : new JSONObject(vars));
            callPage("onCheckoutResult", args);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot pass the checkout result", e);
        }
    }

    private void callPage(String function, JSONArray args) {
        String arguments = args.toString();
        // The array's brackets are cut off so its elements become the call's arguments, e.g.
        // [1,"p"] becomes spa.onThumbnail(1,"p"); the window.spa guard makes the call do nothing
        // while the page has not defined spa.
        webView.evaluateJavascript("window.spa && spa." + function + "(" + arguments.substring(1, arguments.length() - 1) + ")", null);
    }

    @Override
    public void onBackPressed() {
        // Web history goes first unless the page disabled it; next the cancel dialog when allowed;
        // otherwise the screen closes as USER_CANCELED.
        if (!backDisabled && webView.canGoBack()) {
            webView.goBack();
        } else if (canShowCancelDialog) {
            userCancelled = true;
            setThumbnailsPaused(this, true);
            cancelDialog.show();
        } else {
            handleStatusCode(this, FFSDKStatusCode.USER_CANCELED);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super, mirroring where onCreate sets it.
        active = false;
        super.onDestroy();
    }

    /**
     * What the print page may call.
     */
    final class PageBridge {

        @JavascriptInterface
        public void startCheckout(String tokenizationKey, String amount) {
            // Bridge calls arrive off the UI thread, so the checkout is posted to it.
            runOnUiThread(new BraintreeCheckoutRunnable(FujifilmSPASDKActivity.this, tokenizationKey, amount));
        }

        @JavascriptInterface
        public void addMorePhotos() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAddMorePhotos();
                }
            });
        }

        @JavascriptInterface
        public void close(final int statusCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleStatusCode(FujifilmSPASDKActivity.this, FFSDKStatusCode.fromValue(statusCode));
                }
            });
        }

        @JavascriptInterface
        public void setBackDisabled(boolean disabled) {
            // Written on the bridge's thread and read by onBackPressed on the UI thread.
            backDisabled = disabled;
        }

        @JavascriptInterface
        public void getImagesByUids(String uidsJson) throws JSONException {
            // Throws JSONException back to the page when the text is not a JSON array.
            JSONArray uids = new JSONArray(uidsJson);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < uids.length(); i++) {
                list.add(uids.getString(i));
            }
            Intent intent = new Intent("FUJIFILM_ACTION_GET_IMAGES_BY_UIDS");
            intent.putExtra("EXTRA_UIDS", list);
            // The list goes to the app as a local broadcast; nothing is returned to the page from
            // here.
            LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).sendBroadcast(intent);
        }

        @JavascriptInterface
        public String getProfile() throws JSONException {
            // Returned straight to the calling script as a JSON string.
            return SPAAdressHelper.getProfileInfo(FujifilmSPASDKActivity.this).toJson().toString();
        }

        /**
         * An analytics event of the page goes to the app as a local broadcast, its parameters as
         * extras.
         */
        @JavascriptInterface
        public void trackEvent(String label, String paramsJson) throws JSONException {
            Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
            intent.putExtra("FUJI_ANALYTICS_EVENT", label);
            // With null or empty params the event carries only its label.
            if (paramsJson != null && !paramsJson.isEmpty()) {
                JSONObject params = new JSONObject(paramsJson);
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value is stored in its string form, e.g. {"count":3} gives an extra
                    // count with the value "3".
                    intent.putExtra(key, (Serializable) params.get(key).toString());
                }
            }
            LocalBroadcastManager.getInstance(FujifilmSPASDKActivity.this).sendBroadcast(intent);
        }
    }

    /**
     * Keeps the page in this web view and redraws it while it runs.
     */
    static class SPAWebViewClient extends WebViewClient {
        final FujifilmSPASDKActivity activity;

        SPAWebViewClient(FujifilmSPASDKActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri target = Uri.parse(url);
            Uri service = Uri.parse(activity.serviceUrl);
            if (service.getHost() != null && service.getHost().equalsIgnoreCase(target.getHost())
                    && service.getScheme() != null && service.getScheme().equalsIgnoreCase(target.getScheme())
                    && service.getPort() == target.getPort()) {
                return false;
            }
            // pages of other sites open outside this web view
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
            // true tells the web view not to load the URL itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activity.progressBar.setVisibility(View.GONE);
            // One second after each page finishes, a redraw of the view is posted.
            view.postDelayed(new WebViewRedrawRunnable(this), 1000L);
        }
    }
}
