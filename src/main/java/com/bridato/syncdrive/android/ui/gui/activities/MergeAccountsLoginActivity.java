package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment;
import com.bridato.syncdrive.android.ui.gui.listeners.BackKeyListener;

/**
 * The screen that signs in to the account to merge with this one: it shows
 * MergeAccountLoginFragment, which hands it a back key listener while its sign-in view is up.
 */
public class MergeAccountsLoginActivity extends BaseActivity {

    private BackKeyListener backKeyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        showFragmentScreen(savedInstanceState, new MergeAccountLoginFragment());
    }

    public final void setBackKeyListener(BackKeyListener listener) {
        backKeyListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && backKeyListener != null && backKeyListener.onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }
}
