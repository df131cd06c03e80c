/*
 * Shares two gallery pictures to PrintShopCloudActivity with ACTION_SEND_MULTIPLE, reusing
 * CloudScannerTaskTest's provider and vault helper so that the beach picture is already held in
 * the account. It then waits for the activity's uploader and checks the split: both items are
 * kept, and only party.jpg is queued for upload.
 */
package com.bridato.syncdrive.android.ui.printshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.ui.R;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * Pictures shared to the print shop: the screen scans them, keeps those the account holds as they
 * are and lists and uploads the others before the print shop opens with all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintShopCloudActivityTest {

    @Test
    public void sharedPicturesNotInTheCloudAreUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app.state setting to 1 and grants storage up front, where the permission test
        // sets 0 for a first start.
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = app.getDir("gallery", Context.MODE_PRIVATE);
        CloudScannerTaskTest.GalleryProvider.files.clear();
        File beach = CloudScannerTaskTest.write(dir, "beach.jpg", "beach pixels");
        CloudScannerTaskTest.write(dir, "party.jpg", "party pixels");
        Robolectric.setupContentProvider(CloudScannerTaskTest.GalleryProvider.class, "gallery");

        // the account holds the beach picture already
        CloudScannerTaskTest.holdInAccount(AppGraph.get(VaultDatabase.class), AppGraph.get(Security.class), beach,
                "token-beach");

        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(Uri.parse("content://gallery/0"));
        shared.add(Uri.parse("content://gallery/1"));
        // The uris travel as the EXTRA_STREAM list of a multiple-share intent made explicit for
        // the activity.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)
                .setClass(app, PrintShopCloudActivity.class);
        PrintShopCloudActivity activity = Robolectric.buildActivity(PrintShopCloudActivity.class, share).setup().get();
        // Polls up to 200 rounds of 25 ms, idling the main looper each time, until getUploader
        // returns one; the assertions below expect the scan to have finished by then.
        for (int i = 0; i < 200 && activity.getUploader() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(activity.isFinishing());
        // Two items in total but only one to upload: beach.jpg matched its vault row, so only
        // party.jpg is listed, marked as a manual upload and counted by the uploader.
        assertEquals(2, activity.allItems.size());
        assertEquals(1, activity.getUploadItems().size());
        assertEquals("party.jpg", activity.getUploadItems().get(0).getFileName());
        assertTrue(activity.getUploadItems().get(0).isManualUpload());
        ListView list = (ListView) activity.findViewById(R.id.print_shop_item_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.print_shop_status_text).getVisibility());
        assertEquals(1, activity.getUploader().getTotalCount());
    }
}
