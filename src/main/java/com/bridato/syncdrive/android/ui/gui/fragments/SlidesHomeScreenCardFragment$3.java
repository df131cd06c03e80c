/*
 * Ends a content check by calling SyncUtils' finish method on both success and error, so the
 * finish signal is sent however the check ends.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class SlidesHomeScreenCardFragment$3 extends AbstractGuiCallback {
    final /* synthetic */ SlidesHomeScreenCardFragment this$0;

    SlidesHomeScreenCardFragment$3(SlidesHomeScreenCardFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onResult(Object anyType) {
        this.this$0.mSyncUtils.onContentCheckFinished();
    }

    @Override
    public final boolean onError5(Exception exception) {
        this.this$0.mSyncUtils.onContentCheckFinished();
        return true;
    }
}
