package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.ui.R;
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
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.hM);
        setContentView(container);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            final MergeAccountsDetailFragment fragment = new MergeAccountsDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.hM, fragment, getClass().getName()).commit();
        }
    }
}
