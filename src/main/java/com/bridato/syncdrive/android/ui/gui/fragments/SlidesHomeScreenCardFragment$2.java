/*
 * Dismisses the fragment's merge alert on click and stores the status code it was shown with in
 * shared preferences, so that code outlives the fragment.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.SharedPreferences;
import android.view.View;

class SlidesHomeScreenCardFragment$2 implements View.OnClickListener {
    final /* synthetic */ SlidesHomeScreenCardFragment this$0;
    final /* synthetic */ int val$statusCode;

    SlidesHomeScreenCardFragment$2(SlidesHomeScreenCardFragment this$0, int i) {
        this.this$0 = this$0;
        this.val$statusCode = i;
    }

    @Override
    public void onClick(View view) {
        this.this$0.mergeAlertLayout.setVisibility(8);
        this.this$0.isMergeAlertContext = false;
        // -1 means there is no code to keep. For example, code 5 is saved under
        // client_status_code, while -1 writes nothing and leaves any earlier value in place.
        if (-1 != this.val$statusCode) {
            SharedPreferences.Editor editor = this.this$0.getActivity().getSharedPreferences("ch_prefs", 0).edit();
            editor.putInt("client_status_code", this.val$statusCode);
            editor.apply();
        }
    }
}
