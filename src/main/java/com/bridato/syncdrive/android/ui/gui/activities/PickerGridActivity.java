/*
 * Grid picker activity. Its static starters build an Intent for each content variant and start it
 * for a result. The request code tells the caller which picker returned: 5 for gallery albums, 6
 * for movies and collections, 7 for pictures and galleries. onCreate presets a cancelled result
 * and, in picker mode, shows an up arrow and the picker logo. onActivityResult passes selected
 * results to dataFragment, logging an album action for request 4.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

/**
 * Picker for Gallery, Movies and Pictures
 */
public class PickerGridActivity extends GridActivity {

    @Inject
    Appenrich mAppenrich;

    /**
     * Gallery albums use view mode 2, their own menu and request code 5.
     */
    public static void startGalleryAlbumPicker(Activity activity, String nrId) {
        Intent intent = new Intent(activity, PickerGridActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("name", nrId);
        intent.putExtra("adapter_type", "GALLERY_ALBUMS");
        intent.putExtra("adapter_view_mode",
                (byte) 2);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.picker_gallery_albums);
        activity.startActivityForResult(intent, 5);
    }

    /**
     * A collection picker is the movie picker with sharing off, so its result comes back with
     * request code 6.
     */
    public static void startCollectionPicker(Activity activity, String nrId) {
        startMoviePicker(activity, nrId, false);
    }

    /**
     * Movies use view mode 1 and request code 6, with an empty collection name and no header.
     */
    public static void startMoviePicker(final Activity activity, final String nrId,
            final boolean forSharing) {
        Intent intent = new Intent(activity, PickerGridActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", forSharing);
        intent.putExtra("name", nrId);
        intent.putExtra("adapter_type", "MOVIE");
        intent.putExtra("adapter_view_mode",
                (byte) 1);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.picker_grid);
        activity.startActivityForResult(intent, 6);
    }

    /**
     * A picture album picker is the picture picker with sharing off, returning on request code 7.
     */
    public static void startPictureAlbumPicker(final Activity activity, final String nrId) {
        startPicturePicker(activity, nrId, false);
    }

    /**
     * Request code 7 is shared with startGalleryPicker, so the code alone does not tell a caller
     * which of the two returned.
     */
    public static void startPicturePicker(final Activity activity, final String nrId,
            final boolean forSharing) {
        Intent intent = new Intent(activity, PickerGridActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", forSharing);
        intent.putExtra("name", nrId);
        intent.putExtra("adapter_type", "PICTURE");
        intent.putExtra("adapter_view_mode",
                (byte) 1);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.picker_grid);
        activity.startActivityForResult(intent, 7);
    }

    /**
     * Unlike the picture picker, sharing is always off here and the view mode is 2, but the
     * request code is the same 7.
     */
    public static void startGalleryPicker(final Activity activity, final String nrId) {
        Intent intent = new Intent(activity, PickerGridActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", false);
        intent.putExtra("name", nrId);
        intent.putExtra("adapter_type", "GALLERY");
        intent.putExtra("adapter_view_mode",
                (byte) 2);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.picker_grid);
        activity.startActivityForResult(intent, 7);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean isPicker;
        if (!getExited()) {
            // A cancelled result is preset, so leaving via up or back without a choice reports
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, null);

            final Bundle extras = getExtras();
            // With no extras the activity is treated as not being a picker.
            isPicker = extras != null && extras.getBoolean("is_picker", false);

            if (isPicker) {
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setLogo(R.drawable.picker_logo);
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            // Up finishes the activity, leaving whatever result was last set.
            case android.R.id.home:
                finish();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The options menu is rebuilt on every resume.
        supportInvalidateOptionsMenu();
    }

    @Override
    @SuppressWarnings("boxing")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles every result before the cases below.
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 reaches the fragment only with result code 10; other result codes are dropped
        // here.
        if (2 == requestCode) {
            switch (resultCode) {
                case 10:
                    if (dataFragment != null) {
                        dataFragment.onActivityResult(2, resultCode, data);
                    }
                    break;

                default:
                    break;
            }
        } else if (4 == requestCode) {
            if (dataFragment != null) {
                // The album action is logged with the request code, 4, and only when a fragment is
                // present to take the result.
                mAppenrich.trackAlbumAction(requestCode);
                dataFragment.onActivityResult(4, resultCode, data);
            }
        }
    }
}
