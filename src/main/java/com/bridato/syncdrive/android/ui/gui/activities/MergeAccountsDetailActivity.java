package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment;

/**
 * The two accounts to merge side by side (MergeAccountsDetailFragment), opened after the sign-in
 * to the second account with both accounts' details as extras.
 */
public class MergeAccountsDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        final MergeAccountsDetailFragment fragment = new MergeAccountsDetailFragment();
        fragment.setArguments(getIntent().getExtras());
        showFragmentScreen(savedInstanceState, fragment);
    }
}
