/*
 * Runs the add-more-photos picker flow and the preselected-photo flow end to end in Robolectric.
 * CloudMedia is registered as the content provider that the SDK queries through media(), whose
 * fields carry the provider URI and CloudMedia's column names. cloudService answers the SDK's
 * bound messages with thumbnail file paths and share links. In the picker tests, a broadcast from
 * the shop makes the SDK start the picker activity, whose fragment fills a RecyclerView grid; the
 * test taps the grid like a user, and the done button returns the chosen images in an intent. In
 * the share test no picker opens: the builder's preselected tokens go through thumbnails, shares,
 * a local share host and a PrintUploadServer into the shop page.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.spa.verizonsdk.FujifilmVerizonSDK;
import com.elsadex.spa.verizonsdk.R;
import com.elsadex.spa.verizonsdk.VerizonCloudImagePickerActivity;
import com.elsadex.libs.spa.FujifilmSPASDKActivity;
import com.elsadex.libs.spa.PageCallsShadow;
import com.elsadex.libs.spa.PrintShopTest;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.printservice.PrintUploadServer;

/**
 * "Add more photos" from the print shop: the cloud picker lists the cloud's photos, the user picks
 * some, and they go back to the shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCallsShadow.class)
public class AddMorePhotosTest {
    /** The cloud app's media, as its content provider lists them (newest first). */
    public static class CloudMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores projection, selection and sort order, and always returns the same four rows;
            // the column names are the ones media() puts into MediaProviderInformation.
            MatrixCursor cursor = new MatrixCursor(new String[]{"token", "checksum", "width", "height", "orientation", "ext", "name"});
            // Row order matters: the picker test taps cells 0 to 2 and expects them to be t1, t2
            // and t3.
            cursor.addRow(new Object[]{"t1", "c1", 640, 480, 0, "jpg", "4"});
            cursor.addRow(new Object[]{"t2", "c2", 640, 480, 0, "jpg", "3"});
            cursor.addRow(new Object[]{"t3", "c3", 480, 640, 6, "png", "2"}); // EXIF: turned 90°
            cursor.addRow(new Object[]{"t4", "c4", 800, 600, 0, "jpeg", "1"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** More photos than a page holds; on the first page a content token comes twice. */
    public static class CloudMediaWithRepeatedToken extends CloudMedia {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"token", "checksum", "width", "height", "orientation", "ext", "name"});
            for (int i = 1; i <= 20; i++) {
                // Twenty rows, but i = 3 reuses "t2", which row 2 already holds, so two rows share
                // a token. Names run from 99 down to 80.
                cursor.addRow(new Object[]{i == 3 ? "t2" : "t" + i, "c" + i, 640, 480, 0, "jpg", String.valueOf(100 - i)});
            }
            return cursor;
        }
    }

    /**
     * Temporary folder of thumbnail PNGs, one per token t1 to t4. Its paths are what the cloud
     * service hands back and what the picked images must carry.
     */
    private File thumbs;

    @Before
    public void setUp() throws Exception {
        thumbs = Files.createTempDirectory("thumbs").toFile();
        for (String token : new String[]{"t1", "t2", "t3", "t4"}) {
            // Blank 90×90 images named <token>.png; no file is written for t9 or for the tokens
            // beyond t4 in CloudMediaWithRepeatedToken.
            ImageIO.write(new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB), "png", new File(thumbs, token + ".png"));
        }
        Robolectric.setupContentProvider(CloudMedia.class, "cloud.media");
    }

    @After
    public void tearDown() {
        // Files are deleted first because File.delete does not remove a non-empty directory.
        for (File file : thumbs.listFiles()) {
            file.delete();
        }
        thumbs.delete();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition, then idles the main looper and sleeps 20 ms, for at most 250
        // rounds (about 5 s). It returns quietly on timeout, so callers assert afterwards to fail.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A finger's tap on the grid's cell. */
    public static void tap(RecyclerView grid, View cell) {
        // Cell bounds are relative to the grid, which is also the coordinate frame of the grid's
        // touch events, so this point lands on the middle of the cell.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, sent to the grid rather than to the
        // cell so that the grid's own touch handling sees a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The cloud app's service: thumbnails by content token, and shares (a link and its token) for
     * content tokens, under shareBase.
     */
    private void cloudService(Activity app, final String shareBase) {
        Messenger cloud = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply goes to msg.replyTo with the request's code; messages other than 4000
                // and 2000 get no reply at all.
                Message reply = Message.obtain(null, msg.what);
                if (msg.what == 4000) {
                    String token = msg.getData().getString("thumbnail_token_key");
                    reply.getData().putString("thumbnail_token_key", token);
                    // For token t3 the reply carries <thumbs>/t3.png, the path the first test
                    // expects on the picked image.
                    reply.getData().putString("thumbnail_uri_key", new File(thumbs, token + ".png").getPath());
                } else if (msg.what == 2000) {
                    Map<String, ShareInfo> shares = new HashMap<>();
                    for (String token : msg.getData().getStringArrayList("selected_media_content_tokens")) {
                        shares.put(token, new ShareInfo("share-" + token, shareBase + "/" + token + ".png"));
                    }
                    reply.getData().putParcelable("share", new Share(shares));
                } else {
                    return;
                }
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    // Turns a failed reply into a test failure rather than dropping it.
                    throw new AssertionError(e);
                }
            }
        });
        // Robolectric answers a bind for this action and package with this messenger's binder.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.minonia.cloudinterface.START").setPackage("com.norritix"),
                new ComponentName("com.norritix", "com.norritix.CloudService"), cloud.getBinder());
    }

    private static MediaProviderInformation media() {
        MediaProviderInformation media = new MediaProviderInformation();
        // The setters are reused to carry CloudMedia's column names, and the provider id's
        // authority chooses which registered provider is queried.
        media.setProviderId("content://cloud.media/images");
        media.setPreviewUrl("token");
        media.setThumbnailUrl("checksum");
        media.setContentType("width");
        media.setMimeType("height");
        media.setDescription("orientation");
        media.setUploadUrl("ext");
        media.setDisplayName("name");
        return media;
    }

    @Test
    public void picksCloudPhotosAndHandsThemToTheShop() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // This test checks no shares, so the share base only has to be a well-formed link.
        cloudService(app, "http://127.0.0.1:9/none");
        MediaProviderInformation media = media();

        FujifilmVerizonSDK sdk = new FujifilmVerizonSDK.Builder("lcid-1", "https://webservices.example.com/spa?apikey=k1").build();
        sdk.launchSdk(app);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.onMediaProviderInformation(media);
        // Drops the shop launch intent so that the next started activity is the picker.
        shadowOf(app).clearNextStartedActivities();

        // the shop asks for more photos; t2 is in its cart already
        Intent addMore = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
        // Tokens in this list are already in the shop's cart; t2 is expected to show in the grid
        // but not to be selectable.
        addMore.putStringArrayListExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", new ArrayList<>(Arrays.asList("t2")));
        LocalBroadcastManager.getInstance(app).sendBroadcast(addMore);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VerizonCloudImagePickerActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<VerizonCloudImagePickerActivity> controller = Robolectric.buildActivity(VerizonCloudImagePickerActivity.class, open).setup();
        final VerizonCloudImagePickerActivity picker = controller.get();
        final ImagePickerFragment fragment = (ImagePickerFragment) picker.getSupportFragmentManager().findFragmentByTag("ImagePicker");
        // All four provider rows, t2 included, are expected in the adapter.
        waitFor(() -> fragment.adapter.getItemCount() == 4);
        final RecyclerView grid = (RecyclerView) fragment.getView();
        // Waits for four bound cells whose thumbnail views have a tag; every cell except index 1
        // (t2) must also have a tag other than -1.
        waitFor(() -> {
            if (grid.getChildCount() < 4) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                Object tag = grid.getChildAt(i).findViewById(R.id.thumbnail_image).getTag();
                if (tag == null || (i != 1 && (int) tag == -1)) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(4, grid.getChildCount());

        // The taps on t1 and t3 count, while the tap on t2 is ignored, so the checked count is 2
        // and the done button shows its count text for 2.
        tap(grid, grid.getChildAt(0));
        tap(grid, grid.getChildAt(1)); // in the cart already: not selectable
        tap(grid, grid.getChildAt(2));
        assertEquals(2, fragment.adapter.getCheckedCount());
        assertEquals(picker.getString(R.string.picker_done_count, 2), ((android.widget.Button) picker.findViewById(R.id.picker_done)).getText().toString());

        picker.findViewById(R.id.picker_done).performClick();
        final Intent[] chosen = {null};
        // The assignment inside the condition keeps the started intent once it appears.
        waitFor(() -> (chosen[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(chosen[0]);
        List<FFImage> images = (List<FFImage>) chosen[0].getSerializableExtra("IMAGES_FROM_PICKER");
        assertEquals(Arrays.asList("t1", "t3"), Arrays.asList(images.get(0).getUniqueIdentifier(), images.get(1).getUniqueIdentifier()));
        assertEquals(new File(thumbs, "t3.png").getPath(), images.get(1).getThumbnailUrl());
        // Row t3's orientation column holds 6, and the picked image is expected to report 90.
        assertEquals(90, images.get(1).getOrientation());
        // Pressing done also finishes the picker.
        assertTrue(picker.isFinishing());
        controller.destroy();
    }

    @Test
    public void preselectedCloudPhotosReachThePrintServiceAsShares() throws Exception {
        // the cloud's share links: a photo for its share token only
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] photo = png.toByteArray();
        HttpServer shareHost = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        shareHost.createContext("/", exchange -> {
            // Pulls the content token out of the path: /shares/t1.png becomes t1, so the request
            // must carry share-t1.
            String token = exchange.getRequestURI().getPath().replaceAll(".*/(t[0-9]).png", "$1");
            boolean allowed = ("share-" + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(allowed ? 200 : 403, allowed ? photo.length : -1);
            if (allowed) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(photo);
                }
            }
            exchange.close();
        });
        shareHost.start();
        PrintUploadServer printService = new PrintUploadServer("apikey=k1", "/production");
        try {
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            // Shares now point at this host's port under /shares, so the print service can fetch
            // them.
            cloudService(app, "http://127.0.0.1:" + shareHost.getAddress().getPort() + "/shares");
            FujifilmVerizonSDK sdk = new FujifilmVerizonSDK.Builder("lcid-1", "https://webservices.example.com/spa?apikey=k1")
                    .setSelectedImages(Arrays.asList("t1", "t3", "t9"))
                    .build();
            sdk.launchSdk(app);
            shadowOf(Looper.getMainLooper()).idle();
            sdk.onMediaProviderInformation(media());

            // the shop opens at once, waiting for the images
            Intent launch = shadowOf(app).getNextStartedActivityForResult().intent;
            // With preselected images, the shop is told to wait for them.
            assertTrue(launch.getBooleanExtra("EXTRA_WAIT_FOR_IMAGES", false));
            launch.putExtra("SPA_BASE_URL", printService.getBaseUrl());
            ActivityController<FujifilmSPASDKActivity> shop = Robolectric.buildActivity(FujifilmSPASDKActivity.class, launch).setup();

            // the photos' thumbnails follow (t9 is no longer in the cloud), then their shares
            Intent loaded = started(app, "INITIAL_IMAGE_THUMBNAILS");
            List<FFImage> thumbnails = (List<FFImage>) loaded.getSerializableExtra("INITIAL_IMAGE_THUMBNAILS");
            // Two thumbnails, for t1 and t3.
            assertEquals(2, thumbnails.size());
            // The intents are handed to the shop in the order the SDK started them: thumbnails
            // first, then completed images.
            shop.newIntent(loaded);
            Intent shared = started(app, "COMPLETED_IMAGES");
            List<FFImage> completed = (List<FFImage>) shared.getSerializableExtra("COMPLETED_IMAGES");
            // The first completed image carries its share token as its Authorization header, the
            // value the share host checks.
            assertEquals("share-t1", completed.get(0).getAuthorizationHeader());
            shop.newIntent(shared);

            // Reads the arguments of the page's onImagesUploaded call: a list of two uploaded
            // images and an empty second list.
            JSONArray told = PrintShopTest.pageCall(shop.get(), "onImagesUploaded");
            assertEquals(2, told.getJSONArray(0).length());
            assertEquals(0, told.getJSONArray(1).length());
            // The print service fetched both shares and stored them.
            assertEquals(2, printService.getStoredImages().size());
            // 64 is the width of the PNG the share host serves, read back after the upload.
            assertEquals(64, completed.get(0).getImageWidth());
            shop.destroy();
        } finally {
            printService.stop();
            shareHost.stop(0);
        }
    }

    @Test
    public void aPageWithARepeatedTokenIsStillShown() throws Exception {
        // Registered under its own authority so that CloudMedia remains the provider for
        // cloud.media.
        Robolectric.setupContentProvider(CloudMediaWithRepeatedToken.class, "cloud.media.repeated");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        cloudService(app, "http://127.0.0.1:9/none");
        MediaProviderInformation media = media();
        // Points the SDK at the repeated-token provider.
        media.setProviderId("content://cloud.media.repeated/images");

        FujifilmVerizonSDK sdk = new FujifilmVerizonSDK.Builder("lcid-1", "https://webservices.example.com/spa?apikey=k1").build();
        sdk.launchSdk(app);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.onMediaProviderInformation(media);
        shadowOf(app).clearNextStartedActivities();

        Intent addMore = new Intent("FUJIFILM_SPA_ACTION_ADD_MORE_PHOTOS");
        // The cart is empty, so every row may be shown.
        addMore.putStringArrayListExtra("EXTRA_ADD_MORE_PHOTOS_USED_IMAGES", new ArrayList<String>());
        LocalBroadcastManager.getInstance(app).sendBroadcast(addMore);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<VerizonCloudImagePickerActivity> controller = Robolectric.buildActivity(VerizonCloudImagePickerActivity.class, open).setup();
        final ImagePickerFragment fragment = (ImagePickerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ImagePicker");

        // the first page (15 rows, 14 photos) reaches the grid
        waitFor(() -> fragment.adapter.getItemCount() >= 14);
        // Asserted again because waitFor ends quietly on timeout.
        assertTrue(fragment.adapter.getItemCount() >= 14);
        controller.destroy();
    }

    /** The next intent the app started that carries the extra (others are passed over). */
    private static Intent started(Activity app, String extra) throws Exception {
        final Intent[] found = {null};
        waitFor(() -> {
            // Drains started intents in order until one carries the extra; the intents passed over
            // are consumed and cannot be fetched again.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.hasExtra(extra)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Fails with the extra's name if no such intent appeared within waitFor's time.
        assertNotNull("no intent with " + extra, found[0]);
        return found[0];
    }
}
