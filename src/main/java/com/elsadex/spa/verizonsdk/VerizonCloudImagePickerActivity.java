/*
 * Shows the picker fragment in a container and tracks a Done button whose label carries the
 * selection count. A tap on Done asks the fragment to submit its selection. The fragment is
 * expected to call back into returnResult, which passes the images and their checked flags to the
 * running SDK instance and closes the screen.
 */
package com.elsadex.spa.verizonsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;

import com.elsadex.spa.verizonsdk.imagepicker.ImagePicker;
import com.elsadex.spa.verizonsdk.imagepicker.ImagePickerFragment;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;

import java.util.ArrayList;

/**
 * Hosts the cloud image picker (ImagePickerFragment) that "add more photos" opens. Done submits
 * the selection; the chosen images go back to the running photo service through
 * FujifilmVerizonSDK.updateSelection.
 */
public class VerizonCloudImagePickerActivity extends AppCompatActivity {
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_activity);
        // The fragment is found by the tag "ImagePicker" at tap time. If no fragment is registered
        // under that tag, the tap does nothing.
        doneButton = (Button) findViewById(R.id.picker_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerFragment fragment = (ImagePickerFragment) getSupportFragmentManager().findFragmentByTag("ImagePicker");
                if (fragment != null) {
                    fragment.submitSelection();
                }
            }
        });
        // The picker is added only on first creation. After a recreation the fragment manager
        // restores the existing fragment, so adding it again would stack a second picker.
        if (savedInstanceState == null) {
            ImagePicker.showPickerFragment(R.id.picker_container, this);
        }
    }

    /**
     * Any positive count is formatted into the counted label, so 3 gives picker_done_count with 3.
     * A count of zero or less shows the plain picker_done label.
     */
    public final void updateDoneButton(int count) {
        doneButton.setText(count > 0 ? getString(R.string.picker_done_count, count) : getString(R.string.picker_done));
    }

    /**
     * When no SDK instance is held, the selection is dropped. The activity still finishes either
     * way.
     */
    public final void returnResult(ArrayList<ThumbnailContent> thumbnails, SparseBooleanArray checkedItems) {
        FujifilmVerizonSDK sdk = FujifilmVerizonSDK.instance;
        if (sdk != null) {
            sdk.updateSelection(thumbnails, checkedItems);
        }
        finish();
    }
}
