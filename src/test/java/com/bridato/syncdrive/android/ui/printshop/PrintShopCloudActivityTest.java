package com.bridato.syncdrive.android.ui.printshop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrintShopCloudActivityTest {

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = app.getDir("gallery", Context.MODE_PRIVATE);
        CloudScannerTaskTest.GalleryProvider.files.clear();
        File beach = new File(dir, "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(beach)) { out.write("beach pixels".getBytes("UTF-8")); }
        CloudScannerTaskTest.GalleryProvider.files.add(beach);
        Robolectric.setupContentProvider(CloudScannerTaskTest.GalleryProvider.class, "gallery");
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/0"));
        share.setClass(app, PrintShopCloudActivity.class);
        PrintShopCloudActivity activity = Robolectric.buildActivity(PrintShopCloudActivity.class, share).setup().get();
        for (int i = 0; i < 80; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("PROBE finishing=" + activity.isFinishing() + " uploads=" + activity.getUploadItems().size() + " next=" + shadowOf(app).getNextStartedActivity()
            + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        Intent n;
        while ((n = shadowOf(activity).getNextStartedActivity()) != null) System.out.println("PROBE started " + n);
    }
}
