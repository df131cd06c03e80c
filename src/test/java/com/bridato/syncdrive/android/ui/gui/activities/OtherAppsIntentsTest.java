/*
 * Checks which of two activities outside intents reach through the app's manifest, using
 * Robolectric's PackageManager. handlers resolves an intent within the app's own package and keeps
 * only the GetContentActivity and PrintShopCloudActivity matches. The test then compares that list
 * for each intent: a content request and a pick go to the picker, a single and a multiple image
 * send go to the print shop, and a text send goes to neither.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bridato.syncdrive.android.ui.printshop.PrintShopCloudActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What other apps reach in the cloud app through the manifest: a picture, video or song to pick
 * (GetContentActivity) and pictures shared to the print shop (PrintShopCloudActivity); a text
 * shared goes to neither.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsIntentsTest {

    private static List<String> handlers(Intent intent) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> names = new ArrayList<>();
        // setPackage limits resolution to this app, so activities of other packages never count.
        // It also changes the intent passed in, which each caller builds fresh.
        for (ResolveInfo info : pm.queryIntentActivities(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)) {
            // Other matching activities of the app are dropped, so an unrelated filter cannot
            // break the list equality checks.
            if (GetContentActivity.class.getName().equals(info.activityInfo.name)
                    || PrintShopCloudActivity.class.getName().equals(info.activityInfo.name)) {
                names.add(info.activityInfo.name);
            }
        }
        return names;
    }

    @Test
    public void pickersAndPrintSharesReachTheirScreens() {
        String picker = GetContentActivity.class.getName();
        String prints = PrintShopCloudActivity.class.getName();
        assertEquals(List.of(picker), handlers(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)));
        assertEquals(List.of(picker), handlers(new Intent(Intent.ACTION_PICK).setType("audio/mpeg")));
        assertEquals(List.of(prints), handlers(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/0"))));
        assertEquals(List.of(prints), handlers(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")));
        assertEquals(List.of(), handlers(new Intent(Intent.ACTION_SEND).setType("text/plain")));
    }
}
