/*
 * Screen that reuses the songs list in picker mode. Its static launchers build an Intent whose
 * extras configure the list (adapter type, view mode, menu resource and picker flags) and start
 * it, some of them for a result. Once created, it defaults its result to cancelled and forwards
 * selected activity results to the inherited data fragment. That fragment gets the first chance at
 * back presses. The Appenrich field is filled by the injector before the activity is used.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class PickerSongsActivity extends SongsActivity {

    /**
     * Used only to track album actions for request codes 4 and 12 in onActivityResult.
     */
    @Inject
    Appenrich mAppenrich;

    /**
     * Opens a plain song list as a picker, not for sharing, with an empty collection name and no
     * header. The caller receives the pick through onActivityResult with request code 9.
     */
    public static void startSongPicker(Activity activity, String actionTag) {
        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", false);
        intent.putExtra("name", actionTag);
        intent.putExtra("adapter_type", "SONG");
        intent.putExtra("adapter_view_mode", (byte) 0);
        intent.putExtra("collection_name", "");
        intent.putExtra("show_header_view", false);
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Starts the picker screen. Set the intent extras to differentiate whether it is for get
     * content or not.
     */

    public static void startPicker(Activity activity, String actionTag, String adapterType,
            Byte fragmentItem) {
        // The flags are copied from the launching activity so the picker inherits its mode; any
        // other kind of launcher gets all three as false.
        boolean isPicker, isPickerForSharing, isPickerForGetContent;
        if (activity instanceof GridListViewPager) {
            GridListViewPager gridListViewPager = (GridListViewPager) activity;
            isPicker = gridListViewPager.isPicker;
            isPickerForSharing = gridListViewPager.isPickerForSharing;
            isPickerForGetContent = gridListViewPager.isPickerForGetContent;
        } else {
            isPicker = false;
            isPickerForSharing = false;
            isPickerForGetContent = false;
        }
        // This check runs after the GridListViewPager one, so if the activity is both, the
        // MusicViewPager values win.
        if (activity instanceof MusicViewPager) {
            MusicViewPager musicViewPager = (MusicViewPager) activity;
            isPicker = musicViewPager.isPicker;
            isPickerForSharing = musicViewPager.isPickerForSharing;
            isPickerForGetContent = musicViewPager.isPickerForGetContent;
        }

        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker_for_get_content", isPickerForGetContent);
        intent.putExtra("is_picker", isPicker);
        intent.putExtra("is_picker_for_sharing", isPickerForSharing);
        intent.putExtra("adapter_view_mode", (byte) 0);
        // Defaults for the view mode and the menu; the gallery favorites type overrides both just
        // below.
        intent.putExtra("options_menu_res_id", R.menu.X);

        // adapterType must not be null here, or equals throws a NullPointerException.
        if (adapterType.equals("GALLERY_FAVORITES")) {
            intent.putExtra("adapter_view_mode", (byte) 1);
            intent.putExtra("options_menu_res_id", R.menu.G);
        }

        intent.putExtra("adapter_type", adapterType);
        intent.putExtra("fragment_item_type", fragmentItem);
        intent.putExtra("name", actionTag);

        // Only get-content pickers start for a result, with request code 49379; the others start
        // with no result expected.
        if (isPickerForGetContent) {
            activity.startActivityForResult(intent, 49379);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Like startSongPicker but for playlists: the action tag also serves as the collection name,
     * the request code is 5, and no sharing extra is set.
     */
    public static void startPlaylistPicker(Activity activity, String actionTag) {
        Intent intent = new Intent(activity, PickerSongsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("name", actionTag);
        intent.putExtra("adapter_type", "PLAYLISTS");
        intent.putExtra("adapter_view_mode", (byte) 0);
        intent.putExtra("collection_name", actionTag);
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.ad);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The options menu is rebuilt every time the screen returns to the foreground.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled result is set up front, so leaving without picking reports RESULT_CANCELED
        // to the caller; this is skipped when getExited() is true.
        if (!getExited()) {
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is forwarded only with result code 10, and codes 4 and 12 are forwarded
        // with any result. All other codes are handled only by the superclass call above.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case 10:
                        if (null != dataFragment) {
                            dataFragment.onActivityResult(2,
                                    resultCode, data);
                        }
                        break;
                }
                break;
            case 4:
            case 12:
                if (null != dataFragment) {
                    // Tracking sits inside the same null check, so it happens only when a data
                    // fragment exists.
                    mAppenrich.trackAlbumAction(requestCode);
                    dataFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null event skips the fragment check and goes straight to the superclass.
        if (null != event) {
            // The fragment is called once per back press, on the key up event; if it handles it,
            // the event is consumed.
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()
                    && KeyEvent.ACTION_UP == event.getAction() && null != dataFragment
                    && dataFragment.handleBackPress()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
