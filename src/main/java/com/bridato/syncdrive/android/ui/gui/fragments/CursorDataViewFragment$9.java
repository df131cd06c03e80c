/*
 * Requests a shared token for one share. Once the token arrives, it passes the token, the share
 * uid and the two captured flags (getData, doPlayFromStart) to the fragment through access$10900.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

class CursorDataViewFragment$9 extends CursorDataViewFragment.GetSharedToken {
    final CursorDataViewFragment this$0;
    final boolean val$doPlayFromStart;
    final boolean val$getData;

    CursorDataViewFragment$9(CursorDataViewFragment this$0, Log log, LooperUtils looperUtils, String shareUid, ShareResourceDescriptionItem descriptionItem, String nextPageOrIndexUri, boolean getData, boolean doPlayFromStart) {
        // The fragment instance qualifies the superclass constructor call because GetSharedToken
        // is an inner class of CursorDataViewFragment.
        this$0.super(log, looperUtils, shareUid, null, nextPageOrIndexUri);
        this.this$0 = this$0;
        this.val$getData = getData;
        this.val$doPlayFromStart = doPlayFromStart;
    }

    @Override
    protected void onPostExecute(Object sharedToken) {
        // The task result arrives as Object and is cast to String, so a result of any other type
        // throws ClassCastException.
        onSharedTokenReady((String) sharedToken);
    }

    @Override
    protected final void onSharedTokenReady(String sharedToken) {
        // The base handling runs first, and only then does the fragment continue with the token.
        super.onSharedTokenReady(sharedToken);
        CursorDataViewFragment.access$10900(this.this$0, this.val$getData, this.val$doPlayFromStart, sharedToken, this.shareUid);
    }
}
