/*
 * Handles a share intent. Only ACTION_SEND_MULTIPLE with an image MIME type goes further. In that
 * case the selected items and the list query come from ShareOptionsHelper, not from the intent's
 * own extras. They are packed into a PrintServiceInfo marked as coming from sharing, and the print
 * shop is launched through PrintServiceUtil. Any other action or type does nothing beyond the base
 * setup.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import java.util.List;

import javax.inject.Inject;

/**
 * PhotoPrintShopActivity receives shared images and hands them to the print service
 */
public class PhotoPrintShopActivity extends AbstractActivity implements Constants {

    @Inject
    PrintServiceUtil mPrintServiceUtil;

    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String action = intent.getAction();
        String mimeType = intent.getType();
        // A null MIME type is rejected here, before startsWith could be called on it.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
            // For example "image/jpeg" passes, while "text/plain" and "video/mp4" are ignored.
            if (!"text/plain".equals(mimeType) && mimeType.startsWith(
                    "image/")) {
                List<DescriptionItem> selectedItems = mShareOptionsHelper.getSelectedItems();
                for (DescriptionItem descItem : selectedItems) {
                    // Logs each item's content token, one debug line per selected item.
                    mLog.debug("gui.activities.PhotoPrintShopActivity",
                            "PB description item object : " + descItem.getContentToken());
                }
                // The source label "Cloud Share" and fromSharing true tell the print flow that the
                // items came from a share.
                PrintServiceInfo psi = new PrintServiceInfo.Builder().setActivity(
                        PhotoPrintShopActivity.this).setListQuery(mShareOptionsHelper.getListQuery()).setItems(
                        selectedItems).setSource("Cloud Share").setFromSharing(true).build();
                mPrintServiceUtil.launchPrintShop(psi);
            }
        }
    }

}
