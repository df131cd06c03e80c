/*
 * Document picker built on AllFilesActivity. launchPicker starts it for a result with request code
 * 10 and the picker, sorting and menu settings in extras. onCreate sets a default cancelled
 * result. onActivityResult passes selected results on to dataFragment. dispatchKeyEvent lets the
 * fragment take back presses first.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;

public class PickerDocumentsActivity extends AllFilesActivity {

    /**
     * Requests documents sorted by versionCreated, newest first, in view mode 0 with no header.
     * The name extra is set explicitly to null.
     */
    public static void launchPicker(final FragmentActivity activity, final String nrId,
            final boolean forSharing) {
        Intent intent = new Intent(activity, PickerDocumentsActivity.class);
        intent.putExtra("is_picker", true);
        intent.putExtra("is_picker_for_sharing", forSharing);
        intent.putExtra("name", (String) null);
        intent.putExtra("adapter_type", "DOCUMENT");
        intent.putExtra("adapter_view_mode",
                (byte) 0);
        intent.putExtra("field", "versionCreated");
        intent.putExtra("direction", "desc");
        intent.putExtra("show_header_view", false);
        intent.putExtra("options_menu_res_id", R.menu.picker_documents);
        activity.startActivityForResult(intent, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getExited()) {
            // A cancelled result is preset, so leaving without a choice reports RESULT_CANCELED to
            // the caller.
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    @SuppressWarnings("boxing")
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The superclass sees every result first; the fragment gets only the cases below.
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Request 2 reaches the fragment only with result code 10; request 4 is passed on with any
        // result code.
        if (2 == requestCode) {
            switch (resultCode) {
                case 10:
                    if (dataFragment != null) {
                        dataFragment.onActivityResult(2, resultCode, resultIntent);
                    }
                    break;

                default:
                    break;
            }
        } else if (4 == requestCode) {
            if (dataFragment != null) {
                dataFragment.onActivityResult(4, resultCode, resultIntent);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment is told about back before normal dispatch, once per press on the up event;
        // if it handles it, the event is consumed.
        if (null != event) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                if (null != dataFragment && dataFragment.handleBackPress()) {
                    return true;
                }
            }
        }
        // Other keys, and back presses the fragment does not handle, follow normal dispatch.
        return super.dispatchKeyEvent(event);
    }
}
