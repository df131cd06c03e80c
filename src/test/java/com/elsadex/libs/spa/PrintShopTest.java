/*
 * Runs the print-shop SDK end to end under Robolectric. startSpa is called on a plain caller
 * activity, and the SDK activity is then built from the intent it started; the activity talks to a
 * local PrintUploadServer whose base URL goes in through the SPA_BASE_URL extra. The two shadows
 * let uploads see real image types and let tests see every script sent to the page. pageCall and
 * pageLoaded idle the main looper until the screen has reached the page. setUp maps file
 * extensions and makes decoding refuse invalid data; tearDown stops the server and removes the
 * temporary photo folder.
 */
package com.elsadex.libs.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.afollestad.materialdialogs.DialogAction;
import com.elsadex.libs.spa.models.FFImageUploadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity;

import org.json.JSONArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.printservice.PrintUploadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DecodedMimeTypeShadow.class, PageCallsShadow.class})
public class PrintShopTest {
    private PrintUploadServer server;
    private File folder;

    @Before
    public void setUp() throws IOException {
        // The shadow MimeTypeMap is given these mappings so that lookups by file extension answer
        // inside the tests.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpeg", "image/jpeg");
        // With invalid data refused, decoding the text file named broken.jpg fails, which is what
        // leaves that image FAILED in the upload test.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        server = new PrintUploadServer("key-1", "/preview");
        folder = Files.createTempDirectory("photos").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
        // photo only creates plain files in the folder, so deleting each listed file empties it
        // before the folder itself is deleted.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    private FFImage photo(String name, int width, int height) throws IOException {
        File file = new File(folder, name);
        // Writes a real black PNG of the given size, so decoding and type detection work on
        // genuine image data.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return new FFImage(file.getPath());
    }

    private Map<String, Serializable> extras() {
        // A new mutable map on each call, so a test can add its own extras without affecting the
        // others.
        Map<String, Serializable> extras = new HashMap<>();
        extras.put("SPA_BASE_URL", server.getBaseUrl());
        return extras;
    }

    @Test
    public void startSpaAsksForResult221WithTheFirst100Images() throws IOException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FFImage> images = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            // These 101 paths are never created; only the count and the identifiers matter,
            // because the intent is checked without starting the screen.
            images.add(new FFImage(new File(folder, "p" + i + ".jpg").getPath()));
        }

        // no images and adding more not allowed: nothing starts
        FujifilmSPA.getInstance().startSpa(caller, 1, "key-1", FujifilmSPA.SdkEnvironment.Preview, "user-1", false,
                new ArrayList<FFImage>(), null, null, extras());
        assertNull(shadowOf(caller).getNextStartedActivity());

        // The key is padded with spaces, and the APIKEY extra checked below shows that it is
        // trimmed.
        FujifilmSPA.getInstance().startSpa(caller, 1, " key-1 ", FujifilmSPA.SdkEnvironment.Preview, "user-1", false,
                images, null, FujifilmSPA.LaunchPage.Cart, extras());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(221, started.requestCode);
        assertEquals(FujifilmSPASDKActivity.class.getName(), started.intent.getComponent().getClassName());
        // Of 101 images only 100 go into the intent, and index 99 keeps its identity, so the list
        // is cut at the end rather than sampled.
        List<FFImage> sent = (List<FFImage>) started.intent.getSerializableExtra("URIS");
        assertEquals(100, sent.size());
        assertEquals(images.get(99).getUniqueIdentifier(), sent.get(99).getUniqueIdentifier());
        assertEquals("key-1", started.intent.getStringExtra("APIKEY"));
        assertEquals("cart", started.intent.getStringExtra("EXTRA_INITIAL_PAGE"));
        // The caller's list still holds 101 images, so the cut is made on a copy.
        assertEquals(101, images.size());
    }

    @Test
    public void printShopUploadsTheImagesAndReportsTheStatusWhenLeft() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FFImage> images = new ArrayList<>();
        images.add(photo("beach.png", 64, 48));
        images.add(photo("dog.png", 30, 40));
        // A text file with an image extension fails to decode, giving one failed image beside the
        // two good ones.
        File broken = new File(folder, "broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        images.add(new FFImage(broken.getPath()));
        // SPRING is the promo code that appears in the loaded page URL checked below.
        FujifilmSPA.getInstance().startSpa(caller, 1, "key-1", FujifilmSPA.SdkEnvironment.Preview, "user-1", false,
                images, "SPRING", null, extras());
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;

        final List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // Each broadcast is recorded as its action, followed by a colon and the analytics
                // event name when it carries one, so the list can be matched against plain
                // strings.
                broadcasts.add(received.getAction() + (received.hasExtra("FUJI_ANALYTICS_EVENT") ? ":" + received.getStringExtra("FUJI_ANALYTICS_EVENT") : ""));
            }
        };
        IntentFilter filter = new IntentFilter("ACTION_SDK_STOPPED");
        filter.addAction("FUJIFILM_SPA_ACTION_CLOSED_PHOTO_SERVICE");
        filter.addAction("com.elsadex.libs.spa.Analytics.Event");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);

        org.robolectric.android.controller.ActivityController<FujifilmSPASDKActivity> screen =
                Robolectric.buildActivity(FujifilmSPASDKActivity.class, intent).setup();
        FujifilmSPASDKActivity shop = screen.get();
        assertTrue(FujifilmSPASDKActivity.isActive());
        // Arguments of onImagesUploaded: the first array holds the uploaded images' URLs and the
        // second holds the entries that failed.
        JSONArray told = pageCall(shop, "onImagesUploaded");

        // With no launch page given, the page opens at home, and the promo code is passed as a
        // query parameter.
        assertEquals(server.getBaseUrl() + "/?page=home&promo=SPRING", shadowOf(shop.webView).getLastLoadedUrl());
        assertEquals(2, told.getJSONArray(0).length());
        assertEquals(2, server.getStoredImages().size());
        assertTrue(told.getJSONArray(0).getString(1).startsWith(server.getBaseUrl() + "/images/"));
        assertEquals(1, told.getJSONArray(1).length());
        // The failed entry begins with the local file path, so failures are reported by file
        // rather than by server URL.
        assertTrue(told.getJSONArray(1).getString(0).startsWith(broken.getPath()));
        assertEquals(FFImageUploadStatus.FAILED, images.get(2).imageUploadStatus);

        // back: the cancel dialog; leaving ends the screen with USER_CANCELED
        shop.onBackPressed();
        assertTrue(shop.cancelDialog.isShowing());
        // Clicking the positive button confirms leaving; idling the looper then lets the finish
        // and its broadcasts run.
        shop.cancelDialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
        assertEquals(FFSDKStatusCode.USER_CANCELED.getValue(), shadowOf(shop).getResultIntent().getIntExtra("STATUS_CODE", -1));
        assertTrue(broadcasts.contains("ACTION_SDK_STOPPED"));
        assertTrue(broadcasts.contains("com.elsadex.libs.spa.Analytics.Event:ACTION_EXIT"));
        screen.destroy();
        // The screen reports inactive once it has been destroyed.
        assertFalse(FujifilmSPASDKActivity.isActive());
    }

    @Test
    public void thePageChecksOutUnpaidUnlessThePaymentGoesThroughAndReportsEvents() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Serializable> extras = extras();
        // Adding more photos is allowed here, so an empty image list still starts the screen,
        // unlike the empty case in the first test.
        extras.put("ADD_MORE_PHOTOS_ENABLED", true);
        FujifilmSPA.getInstance().startSpa(caller, 1, "key-1", FujifilmSPA.SdkEnvironment.Preview, null, false,
                new ArrayList<FFImage>(), null, FujifilmSPA.LaunchPage.Cart, extras);
        org.robolectric.android.controller.ActivityController<FujifilmSPASDKActivity> screen = Robolectric.buildActivity(
                FujifilmSPASDKActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        FujifilmSPASDKActivity shop = screen.get();
        pageLoaded(shop);
        // The bridge the screen registered for the page's script is fetched by its interface name
        // and called directly, as the page would call it.
        FujifilmSPASDKActivity.PageBridge page = (FujifilmSPASDKActivity.PageBridge) shadowOf(shop.webView).getJavascriptInterface("FujifilmSPA");

        // the buyer leaves PayPal without paying
        page.startCheckout("sandbox_shop_42", "12.50");
        // With no payment outcome prepared, the checkout answers the page with two nulls.
        assertEquals("window.spa && spa.onCheckoutResult(null,null)", shadowOf(shop.webView).getLastEvaluatedJavascript());

        // a key that is none
        page.startCheckout("not a key", "12.50");
        // between strips the call down to its argument list; wrapped in brackets, that parses as a
        // JSON array with the result object first and the payment details second.
        JSONArray refused = new JSONArray("[" + between(shadowOf(shop.webView).getLastEvaluatedJavascript()) + "]");
        assertFalse(refused.getJSONObject(0).getBoolean("isSuccess"));
        // A malformed key gives isSuccess false and null details.
        assertTrue(refused.isNull(1));

        // paid
        com.braintreepayments.api.BraintreeFragment.setNextOutcome(new com.braintreepayments.api.models.PayPalAccountNonce(
                "nonce-1", "ann@example.com", new com.braintreepayments.api.models.PostalAddress("1 Main St", "", "Springfield", "IL", "62701"),
                "Ann", "Lee", "5550100"));
        page.startCheckout("sandbox_shop_42", "12.50");
        JSONArray paid = new JSONArray("[" + between(shadowOf(shop.webView).getLastEvaluatedJavascript()) + "]");
        assertTrue(paid.getJSONObject(0).getBoolean("isSuccess"));
        assertEquals("nonce-1", paid.getJSONObject(1).getString("nonceValue"));
        assertEquals("12.50", paid.getJSONObject(1).getString("cost"));
        // The details combine the nonce and address from the payment with the cost the page passed
        // in.
        assertEquals("Springfield", paid.getJSONObject(1).getString("city"));

        // what the page reports reaches the app as an analytics broadcast, its parameters as extras
        final List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.elsadex.libs.spa.Analytics.Event"));
        // The parameters come as a JSON object, and each one becomes a string extra, so the number
        // 2 arrives as "2".
        page.trackEvent("ACTION_ITEM_PURCHASED", "{\"EXTRA_PRODUCT_CODE\":\"4x6 print\",\"EXTRA_QTY_OF_ITEM_PURCHASED\":2}");
        // Local broadcasts are delivered on the main looper, so it is idled before the events are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTION_ITEM_PURCHASED", events.get(0).getStringExtra("FUJI_ANALYTICS_EVENT"));
        assertEquals("4x6 print", events.get(0).getStringExtra("EXTRA_PRODUCT_CODE"));
        assertEquals("2", events.get(0).getStringExtra("EXTRA_QTY_OF_ITEM_PURCHASED"));
        screen.destroy();
    }

    @Test
    public void photosPickedAfterAnUploadAreReportedWithoutTheEarlierOnes() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<FFImage> images = new ArrayList<>();
        images.add(photo("beach.png", 64, 48));
        FujifilmSPA.getInstance().startSpa(caller, 1, "key-1", FujifilmSPA.SdkEnvironment.Preview, "user-1", false,
                images, null, null, extras());
        org.robolectric.android.controller.ActivityController<FujifilmSPASDKActivity> screen = Robolectric.buildActivity(
                FujifilmSPASDKActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        FujifilmSPASDKActivity shop = screen.get();
        // The first upload reports a single URL, for the one starting photo.
        assertEquals(1, pageCall(shop, "onImagesUploaded").getJSONArray(0).length());

        // one more photo picked: the page is told of that one alone
        ArrayList<FFImage> picked = new ArrayList<>();
        picked.add(photo("dog.png", 30, 40));
        // The picked photo reaches the running screen as a new intent under IMAGES_FROM_PICKER.
        screen.newIntent(new Intent(RuntimeEnvironment.getApplication(), FujifilmSPASDKActivity.class)
                .putExtra("IMAGES_FROM_PICKER", picked));
        String prefix = "window.spa && spa.onImagesUploaded(";
        PageCallsShadow page = org.robolectric.shadow.api.Shadow.extract(shop.webView);
        List<String> told = new ArrayList<>();
        // Polls up to 500 rounds until two onImagesUploaded calls are recorded. The list is
        // rebuilt each round because getScripts returns every script sent so far.
        for (int i = 0; i < 500 && told.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            told.clear();
            for (String script : page.getScripts()) {
                if (script.startsWith(prefix)) {
                    told.add(script);
                }
            }
            Thread.sleep(20);
        }
        assertEquals(2, told.size());
        // The second call's arguments: the prefix and closing parenthesis are stripped and the
        // rest is wrapped in brackets to parse as a JSON array.
        JSONArray second = new JSONArray("[" + told.get(1).substring(prefix.length(), told.get(1).length() - 1) + "]");
        assertEquals(1, second.getJSONArray(0).length());
        // Only the new photo is reported, at the server's /images/1, so the earlier upload is not
        // sent again.
        assertEquals(server.getBaseUrl() + "/images/1", second.getJSONArray(0).getString(0));
        // The second batch has no failures.
        assertEquals(0, second.getJSONArray(1).length());
        screen.destroy();
    }

    private static String between(String call) {
        // Takes what lies between "onCheckoutResult(" and the last character of the call, which is
        // the closing parenthesis.
        return call.substring(call.indexOf("onCheckoutResult(") + "onCheckoutResult(".length(), call.length() - 1);
    }

    /**
     * Runs the main thread's work until the screen has called the page's function; returns the
     * call's arguments.
     */
    public static JSONArray pageCall(FujifilmSPASDKActivity shop, String function) throws Exception {
        // Matches the guarded call form the screen sends, window.spa && spa.<function>(. It
        // returns on the first recorded script with that prefix, so for repeated calls the
        // earliest one is parsed.
        String prefix = "window.spa && spa." + function + "(";
        PageCallsShadow page = org.robolectric.shadow.api.Shadow.extract(shop.webView);
        // At most 500 rounds of an idle plus a 20 ms sleep, about 10 s; the sleep gives work on
        // other threads time to post back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : page.getScripts()) {
                if (script.startsWith(prefix)) {
                    return new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page was not told " + function);
    }

    /** Runs the main thread's work until the screen has found the service up and loaded its page. */
    public static void pageLoaded(FujifilmSPASDKActivity shop) throws Exception {
        // Uses the same 500 × 20 ms budget as pageCall; a null last loaded URL means the page has
        // not been loaded yet.
        for (int i = 0; i < 500 && shadowOf(shop.webView).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the page was not loaded", shadowOf(shop.webView).getLastLoadedUrl());
    }
}
