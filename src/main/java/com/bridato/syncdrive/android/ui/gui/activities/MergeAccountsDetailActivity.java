package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment;

/**
 * The two accounts to merge side by side (MergeAccountsDetailFragment), opened after the sign-in
 * to the second account with both accounts' details as extras. On one pane (R.bool.l false) the
 * fragment leaves its merge button to this screen, which hands its taps to the fragment.
 */
public class MergeAccountsDetailActivity extends BaseActivity {

    private MergeAccountsDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        fragment = new MergeAccountsDetailFragment();
        fragment.setArguments(getIntent().getExtras());
        showFragmentScreen(savedInstanceState, fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View merge = findViewById(R.id.fA);
        if (fragment != null && merge != null && !getResources().getBoolean(R.bool.l)) {
            merge.setOnClickListener(fragment);
        }
    }
}
