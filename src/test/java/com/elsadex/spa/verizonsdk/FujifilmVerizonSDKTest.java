/*
 * Drives the SDK's launch and close path with a Robolectric host activity and a bound cloud
 * service that only records message codes. Launch binds the service. Once the test calls
 * onMediaProviderInformation, the SDK starts the print shop activity for a result. The tests point
 * that intent's base URL at a local PrintUploadServer and build the real shop activity from it.
 * Closing goes the other way: the SDK starts an intent with CLOSE_SDK, the test delivers it to the
 * running shop with newIntent, and the shop finishes. The first test also checks builder options,
 * cart details and picker selections; the second checks that a close without a callback reopens
 * nothing.
 */
package com.elsadex.spa.verizonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseBooleanArray;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.FujifilmSPA;
import com.elsadex.libs.spa.FujifilmSPASDKActivity;
import com.elsadex.libs.spa.PrintShopTest;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.minonia.cloud.sdk.MediaProviderInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.printservice.PrintUploadServer;

@RunWith(RobolectricTestRunner.class)
public class FujifilmVerizonSDKTest {
    /**
     * Accepts the key "apikey=k1", which is the lowercased query of the builder URL that both
     * tests use.
     */
    private PrintUploadServer server;

    @Before
    public void setUp() throws IOException {
        server = new PrintUploadServer("apikey=k1", "/stage");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchOpensThePrintShopAndCloseEndsItWithTheCallback() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The assertions below expect this URL lowercased and split at '?': "apikey=k1" becomes
        // the key, the part before the '?' becomes the base URL, and the environment is Stage.
        FujifilmVerizonSDK sdk = new FujifilmVerizonSDK.Builder("lcid-1", "HTTPS://Stage.WebServices.example.com/spa?ApiKey=K1")
                .setLaunchPage(FujifilmSPA.LaunchPage.Cart)
                .setEntryPoint("menu")
                .build();

        // Registered before launchSdk so that the SDK's bind reaches the recording messenger.
        final List<Integer> asked = cloudService(app);

        sdk.launchSdk(app);
        shadowOf(Looper.getMainLooper()).idle();
        // connected, the SDK asks for the media provider; with the answer the print shop opens, on the cart page
        assertTrue(asked.contains(1000));
        // The recording service never answers, so the test supplies the media provider answer
        // itself; an empty MediaProviderInformation is enough to open the shop.
        sdk.onMediaProviderInformation(new MediaProviderInformation());
        ShadowActivity.IntentForResult launch = shadowOf(app).getNextStartedActivityForResult();
        // The shop is started for a result with request code 221.
        assertEquals(221, launch.requestCode);
        assertEquals("apikey=k1", launch.intent.getStringExtra("APIKEY"));
        assertEquals(FujifilmSPA.SdkEnvironment.Stage, launch.intent.getSerializableExtra("ENVIRONMENT"));
        assertEquals("cart", launch.intent.getStringExtra("EXTRA_INITIAL_PAGE"));
        // the service's address is the builder's, before its '?'
        assertEquals("https://stage.webservices.example.com/spa", launch.intent.getStringExtra("SPA_BASE_URL"));
        assertEquals("menu", launch.intent.getStringExtra("ENTRY_POINT"));
        assertTrue(launch.intent.getBooleanExtra("ADD_MORE_PHOTOS_ENABLED", false));
        // Cleared so that the getNextStartedActivity calls below see only intents started after
        // the launch.
        shadowOf(app).clearNextStartedActivities();

        final int[] cart = {-1};
        sdk.getCartDetails(app, new FujifilmVerizonSDK.PrintServiceCartCallback() {
            @Override
            public void onCartDetails(FujifilmVerizonSDK.CartDetails details) {
                cart[0] = details.getQuantity();
            }
        });
        // The callback has already run by the time getCartDetails returns, and it reports 0 items
        // before anything is added.
        assertEquals(0, cart[0]);

        // the picker's choice reaches the shop; the same choice again sends nothing
        ArrayList<ThumbnailContent> chosen = new ArrayList<>(Arrays.asList(
                new ThumbnailContent("t1", "c1", 640, 480, 0), new ThumbnailContent("t2", "c2", 480, 640, 90)));
        chosen.get(0).setThumbnailUrl("/thumbs/t1.jpg");
        chosen.get(1).setThumbnailUrl("/thumbs/t2.jpg");
        // The identifiers checked below are the first constructor arguments, t1 and t2, in list
        // order.
        sdk.updateSelection(chosen, new SparseBooleanArray());
        Intent picked = shadowOf(app).getNextStartedActivity();
        List<FFImage> images = (List<FFImage>) picked.getSerializableExtra("IMAGES_FROM_PICKER");
        assertEquals(Arrays.asList("t1", "t2"), Arrays.asList(images.get(0).getUniqueIdentifier(), images.get(1).getUniqueIdentifier()));
        sdk.updateSelection(chosen, new SparseBooleanArray());
        assertNull(shadowOf(app).getNextStartedActivity());

        launch.intent.putExtra("SPA_BASE_URL", server.getBaseUrl()); // the stand-in in its place
        // Building the shop from the launch intent makes it the running instance that later
        // CLOSE_SDK intents reach through newIntent.
        ActivityController<FujifilmSPASDKActivity> shop = Robolectric.buildActivity(FujifilmSPASDKActivity.class, launch.intent).setup();
        assertTrue(FujifilmSPASDKActivity.isActive());
        PrintShopTest.pageLoaded(shop.get());
        final boolean[] closed = {false};
        sdk.closeSdkWithCallback(app, FujifilmSDKErrorCode.USER_CANCELED, new FujifilmVerizonSDK.CloseSDKCallback() {
            @Override
            public void onClosed() {
                closed[0] = true;
            }
        });
        Intent close = shadowOf(app).getNextStartedActivity();
        assertTrue(close.getBooleanExtra("CLOSE_SDK", false));
        // newIntent hands the close intent to the already running shop; idling then runs whatever
        // the shop posted to the main looper.
        shop.newIntent(close);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shop.get().isFinishing());
        assertEquals(FujifilmSDKErrorCode.USER_CANCELED.getValue(), shadowOf(shop.get()).getResultIntent().getIntExtra("STATUS_CODE", -1));
        assertTrue(closed[0]);
        // After the close, the SDK's static instance is expected to be cleared.
        assertNull(FujifilmVerizonSDK.instance);
        shop.destroy();
        // isActive follows the shop's lifetime: true after setup and false after destroy.
        assertFalse(FujifilmSPASDKActivity.isActive());
    }

    @Test
    public void closeWithoutCallbackLeavesThePrintShopClosed() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FujifilmVerizonSDK sdk = new FujifilmVerizonSDK.Builder("lcid-1", "HTTPS://Stage.WebServices.example.com/spa?ApiKey=K1").build();
        final List<Integer> asked = cloudService(app);

        sdk.launchSdk(app);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.onMediaProviderInformation(new MediaProviderInformation());
        Intent launch = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        launch.putExtra("SPA_BASE_URL", server.getBaseUrl());
        ActivityController<FujifilmSPASDKActivity> shop = Robolectric.buildActivity(FujifilmSPASDKActivity.class, launch).setup();
        PrintShopTest.pageLoaded(shop.get());
        // Cleared after launch so that any message the cloud receives from here on shows up as a
        // new entry.
        asked.clear();

        // the app closes the shop and wants nothing back
        sdk.closeSdk(app, FujifilmSDKErrorCode.USER_CANCELED);
        // closeSdk starts a close intent just as closeSdkWithCallback does, and the test hands it
        // to the shop directly.
        shop.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.get().isFinishing());
        shop.destroy();
        // Idled again after destroy so that anything posted during destruction runs before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // the shop stays closed: nothing is opened again and the cloud is not asked again
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(asked.isEmpty());
        assertFalse(FujifilmSPASDKActivity.isActive());
    }

    /** The cloud app's service, as far as launching asks it: the list records what it is asked for. */
    private static List<Integer> cloudService(Activity app) {
        // Codes are appended in arrival order. The handler never replies, so every answer the SDK
        // needs from the cloud must come from the test calling the SDK directly.
        final List<Integer> asked = new ArrayList<>();
        Messenger cloud = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(msg.what);
            }
        });
        // Robolectric answers a bindService for this action and package with the messenger's
        // binder, so the SDK's connection talks to this handler.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.minonia.cloudinterface.START").setPackage("com.norritix"),
                new ComponentName("com.norritix", "com.norritix.CloudService"), cloud.getBinder());
        return asked;
    }
}
