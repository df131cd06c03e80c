/*
 * Runs a full print order from the drawer. It seeds the cloud with two PNG photos through direct
 * dv calls, then opens the print shop screen and its photo picker and picks both photos. It checks
 * that the local print upload server receives exactly those two images, and that checkout reports
 * an unpaid result to the page. Robolectric only records started activities, so started() polls
 * the home activity's recorded intents. The test then builds each screen, or delivers the intent
 * to the running shop, in the order the app issued them. The upload server is created outside the
 * session and stopped in finally.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.R;
import com.elsadex.libs.spa.FujifilmSPASDKActivity;
import com.elsadex.libs.spa.PageCallsShadow;
import com.elsadex.libs.spa.PrintShopTest;
import com.elsadex.spa.verizonsdk.VerizonCloudImagePickerActivity;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;
import com.elsadex.spa.verizonsdk.imagepicker.ImagePickerFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.printservice.PrintUploadServer;
import com.bridato.syncdrive.android.ui.gui.activities.CloudMusicTest;
import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * A signed-in user with two photos in the cloud opens the drawer's print item: the print shop opens,
 * its "add more photos" tile opens the cloud picker, the two photos picked reach the shop, which has
 * the cloud share them and the print service fetch them; the print stand-in holds both. The shop's
 * page then checks out: the payment stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PageCallsShadow.class)
public class PrintShopOrderTest {

    /** A dv call of the signed-in user, as another of the user's devices makes it. */
    private static String dv(CloudSignIn session, String path, byte[] body) throws Exception {
        // dv POSTs body to /dv/user/<user uid>/<path> on the session's cloud server, authorised
        // with the current short-lived token, and returns the reply as UTF-8. getInputStream
        // throws on an error status, so any failing call fails the test.
        AuthenticationStorage auth = AppGraph.get(AuthenticationStorage.class);
        HttpURLConnection c = (HttpURLConnection) new URL(session.cloud.baseUrl() + "/dv/user/"
                + auth.getDvUserUid() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "NWB token=\"" + auth.getShortLivedToken() + "\" authVersion=\"1.0\"");
        c.setRequestProperty("Content-Type", "application/vnd.bridato.dv-1.14+xml");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String token(String answer) {
        // Takes the text of the first contentToken element in the reply. When there is none, the
        // assertion fails and shows the whole reply as its message.
        Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(answer);
        assertTrue(answer, token.find());
        return token.group(1);
    }

    /**
     * Encodes an in-memory RGB image of the given size as PNG bytes. The two photos use different
     * sizes, 64x48 and 30x40, so their bytes always differ.
     */
    private static byte[] png(Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(color);
        image.getGraphics().fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The next screen the app started of that class or with that extra: the system brings it up, or hands it to the running one. */
    private static Intent started(Activity from, String extra) throws Exception {
        // Up to 300 rounds, each about 100 ms of looper time. Each round drains every recorded
        // intent and returns the first one that has the extra or targets the class name.
        // Non-matching intents are consumed and lost, so callers must ask for screens in the order
        // the app starts them.
        for (int i = 0; i < 300; i++) {
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
                // && binds tighter than ||, so the null check on the component guards
                // getClassName. Intents without a component are matched only by their extra.
                if (next.hasExtra(extra) || next.getComponent() != null && next.getComponent().getClassName().equals(extra)) {
                    return next;
                }
            }
            DrawerLogOutTest.settle(1);
        }
        throw new AssertionError("no screen started with " + extra);
    }

    /** The picker's cell shows its thumbnail (a cell without one cannot be picked). */
    private static boolean loaded(ImagePickerFragment grid, int cell) {
        RecyclerView cells = (RecyclerView) grid.getView();
        // The result is false when the grid has no view yet or fewer children than cell. A tag
        // that is not an Integer would make the cast below throw.
        Object tag = cells == null || cells.getChildCount() <= cell ? null
                : cells.getChildAt(cell).findViewById(com.elsadex.spa.verizonsdk.R.id.thumbnail_image).getTag();
        return tag != null && (int) tag != -1;
    }

    @Test
    public void twoCloudPhotosPickedInThePrintShopReachThePrintService() throws Exception {
        // The server is created before the session, so the finally block stops it even when
        // starting or signing in fails.
        PrintUploadServer printService = new PrintUploadServer("apikey=k1", "/preview");
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            // Appends, rather than overwrites, the debug properties before sign-in. They switch on
            // the print service and point it at the local server's URL with apikey=k1.
            try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                    "syncdrive.debug.properties"), true)) {
                writer.write("fujiPrintService=true\nprintServiceUrl=" + printService.getBaseUrl() + "?apikey=k1\n");
            }
            Activity home = session.signIn();
            // An empty POST creates the SyncDrive repository, so the file listing sent below has a
            // place to go.
            dv(session, "repository?name=SyncDrive", new byte[0]);
            StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
            String[] names = {"beach.png", "dog.png"};
            int[][] sizes = {{64, 48}, {30, 40}};
            byte[][] photos = {png(Color.BLUE, 64, 48), png(Color.RED, 30, 40)};
            // Each photo is first uploaded as content, and the returned token is put into a file
            // entry under /Pictures with its MIME type, width and height. One final POST registers
            // both entries.
            for (int i = 0; i < 2; i++) {
                files.append("<file><name>").append(names[i]).append("</name><parentPath>/Pictures</parentPath><contentToken>")
                        .append(token(dv(session, "content", photos[i]))).append("</contentToken>")
                        .append("<clientAttribute name=\"Mime-Type\">image/png</clientAttribute>")
                        .append("<clientAttribute name=\"Width\">").append(sizes[i][0]).append("</clientAttribute>")
                        .append("<clientAttribute name=\"Height\">").append(sizes[i][1]).append("</clientAttribute></file>");
            }
            dv(session, "repository/SyncDrive/file", files.append("</files>").toString().getBytes(StandardCharsets.UTF_8));
            // The helper is given a predicate that holds only once the listed names include both
            // beach.png and dog.png.
            CloudMusicTest.cameBack(session.app(), listed -> listed.containsAll(java.util.Arrays.asList(names)));
            Host.bindByAction(session.app(), "com.minonia.cloudinterface.START", "com.norritix");
            // the system runs what the sign-in started (the contacts engine's operations)
            IntentActivityManager auth = AppGraph.get(IntentActivityManager.class);
            // Same bounded loop as in the other drawer tests: it runs started services until
            // authentication is no longer in progress, at most 100 rounds.
            for (int i = 0; i < 100 && auth.isAuthInProgress(); i++) {
                SyncHost.runStartedServices(session.app());
                DrawerLogOutTest.settle(1);
            }

            // the drawer's print item
            shadowOf(home).clickMenuItem(android.R.id.home);
            DrawerLogOutTest.settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home, NavigationDrawerFragment.class);
            // Clearing the intents recorded during sign-in stops started() from matching an older
            // start instead of the one from this tap.
            shadowOf(home).clearNextStartedActivities();
            DrawerLogOutTest.tap(drawer.recyclerView, R.string.gW, home.getString(R.string.gW));
            Intent open = started(home, FujifilmSPASDKActivity.class.getName());
            ActivityController<FujifilmSPASDKActivity> screen = Robolectric.buildActivity(FujifilmSPASDKActivity.class, open).setup();
            FujifilmSPASDKActivity shop = screen.get();
            // Waits until the shop's page has loaded, before the tray is used.
            PrintShopTest.pageLoaded(shop);

            // the tray's "add more photos" tile: the cloud picker lists the two photos; both picked
            RecyclerView tray = (RecyclerView) shop.findViewById(com.elsadex.libs.spa.R.id.res_7f110256);
            // Clicks the tray's first cell, the add-more tile, which starts the cloud picker
            // screen.
            tray.getChildAt(0).performClick();
            Intent pick = started(home, VerizonCloudImagePickerActivity.class.getName());
            // its window is laid out before its list loads, as on a device (with setup() a loaded list could come first, on a busy machine)
            ActivityController<VerizonCloudImagePickerActivity> pickerScreen = Robolectric.buildActivity(VerizonCloudImagePickerActivity.class, pick)
                    .create().visible().start().postCreate(null).resume();
            VerizonCloudImagePickerActivity picker = pickerScreen.get();
            ImagePickerFragment grid = (ImagePickerFragment) picker.getSupportFragmentManager().findFragmentByTag("ImagePicker");
            // Waits up to 250 rounds for both thumbnails. A cell without its thumbnail cannot be
            // picked, so tapping earlier could pick nothing.
            for (int i = 0; i < 250 && !(loaded(grid, 0) && loaded(grid, 1)); i++) {
                DrawerLogOutTest.settle(1);
            }
            RecyclerView cells = (RecyclerView) grid.getView();
            // The cloud holds exactly the two seeded photos, so the grid must show exactly two
            // cells.
            assertEquals(2, cells.getChildCount());
            AddMorePhotosTest.tap(cells, cells.getChildAt(0));
            AddMorePhotosTest.tap(cells, cells.getChildAt(1));
            Button done = (Button) picker.findViewById(com.elsadex.spa.verizonsdk.R.id.picker_done);
            // The button's text is formatted with a count of 2, which confirms both taps
            // registered as picks.
            assertEquals(picker.getString(com.elsadex.spa.verizonsdk.R.string.picker_done_count, 2), done.getText().toString());
            done.performClick();

            // the picked photos reach the shop, which has them shared and sent to the print service
            screen.newIntent(started(home, "IMAGES_FROM_PICKER"));
            screen.newIntent(started(home, "COMPLETED_IMAGES"));
            // Reads the arguments of the onImagesUploaded call made to the page. Its first
            // argument must list two images.
            JSONArray told = PrintShopTest.pageCall(shop, "onImagesUploaded");
            assertEquals(told.toString(), 2, told.getJSONArray(0).length());
            // The upload server must hold exactly two files, each byte-for-byte equal to one of
            // the uploaded PNGs.
            assertEquals(2, printService.getStoredImages().size());
            for (File kept : printService.getStoredImages()) {
                byte[] bytes = Files.readAllBytes(kept.toPath());
                assertTrue(Arrays.equals(photos[0], bytes) || Arrays.equals(photos[1], bytes));
            }
            // The two stored files must differ, so the same photo sent twice would fail. The
            // different image sizes guarantee the two PNGs differ.
            assertFalse(Arrays.equals(Files.readAllBytes(printService.getStoredImages().get(0).toPath()),
                    Files.readAllBytes(printService.getStoredImages().get(1).toPath())));

            // the shop's page checks out: the payment stays unpaid (the billing stand-in), and the page is told so
            WebView web = (WebView) shop.findViewById(com.elsadex.libs.spa.R.id.res_7f1100f4);
            // Takes the JavaScript interface object registered on the shop's WebView, the one the
            // page calls into.
            Object page = shadowOf(web).getJavascriptInterface("FujifilmSPA");
            // The method is found by reflection on the object's runtime class. setAccessible lets
            // the call through even when that class is not public.
            Method checkout = page.getClass().getMethod("startCheckout", String.class, String.class);
            checkout.setAccessible(true);
            // The arguments are a shop identifier and an amount of 1.98. The checkout runs
            // synchronously enough that the evaluated script can be read right after.
            checkout.invoke(page, "sandbox_shop_42", "1.98");
            // The last script the WebView evaluated reports the checkout result with both values
            // null, which is how the page learns the payment stayed unpaid.
            assertEquals("window.spa && spa.onCheckoutResult(null,null)", shadowOf(web).getLastEvaluatedJavascript());
            // The shop screen is destroyed while the session is still open, before
            // try-with-resources closes the session.
            screen.destroy();
        } finally {
            // Stops the upload server whether the test passes or fails.
            printService.stop();
        }
    }
}
