/*
 * Holds the picker's configuration in static fields that the picker's fragment and adapter read
 * directly. Builder collects a cloud service, provider information, options, preselected tokens
 * and checked positions. build() copies these into the statics through the constructor and keeps
 * the new picker as the stored instance. build() therefore has to run before showPickerFragment
 * adds the fragment.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;

import com.minonia.cloud.sdk.CloudCommunicationService;
import com.minonia.cloud.sdk.MediaProviderInformation;

import java.util.ArrayList;

public class ImagePicker {
    protected static PickerOptions options = null;
    protected static CloudCommunicationService communicationService = null;
    protected static MediaProviderInformation providerInfo = null;
    protected static ArrayList<String> selectedTokens = null;
    /**
     * The fragment hands this same array to the adapter, which changes it as cells are toggled, so
     * hasSelection follows the current selection.
     */
    protected static SparseBooleanArray checkedItems = null;

    private static ImagePicker instance = null;

    ImagePicker(Builder mBuilder) {
        checkedItems = mBuilder.checkedItems;
        selectedTokens = mBuilder.selectedTokens;
        providerInfo = mBuilder.providerInfo;
        communicationService = mBuilder.communicationService;

        if (mBuilder.options != null) {
            options = mBuilder.options;
        } else {
            // Without options the defaults apply: 4 spans, no count shown and no selection limit.
            options = new PickerOptions.Builder().build();
        }
    }

    public static void showPickerFragment(int id, FragmentActivity aActivity) {
        FragmentManager manager = aActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(id, new ImagePickerFragment(), "ImagePicker").commit();
    }

    public static boolean hasSelection() {
        // A null array, as when setCheckedItems was never called, counts as no selection.
        return checkedItems != null && checkedItems.size() > 0;
    }

    public static class Builder {
        private SparseBooleanArray checkedItems = null;
        private ArrayList<String> selectedTokens = null;
        private CloudCommunicationService communicationService = null;
        private MediaProviderInformation providerInfo = null;
        private PickerOptions options = null;

        public Builder(CloudCommunicationService communicationService, MediaProviderInformation providerInfo) {
            this.communicationService = communicationService;
            this.providerInfo = providerInfo;
        }

        public final Builder setOptions(PickerOptions options) {
            this.options = options;

            return this;
        }

        public final Builder setSelectedTokens(ArrayList<String> tokens) {
            this.selectedTokens = tokens;

            return this;
        }

        public final Builder setCheckedItems(SparseBooleanArray aCheckedItems) {
            // The argument must not be null. The picker keeps a clone, so later toggles leave the
            // caller's array unchanged.
            this.checkedItems = aCheckedItems.clone();

            return this;
        }

        public final ImagePicker build() {
            instance = new ImagePicker(this);
            return instance;
        }
    }
}
