/*
 * Shows a progress dialog until a local broadcast with the doneLoading action arrives, then
 * dismisses the dialog and finishes. The user_decision extra decides which of two message strings
 * the dialog shows. The receiver is registered at the end of onCreate and unregistered in
 * onDestroy, so it listens for the rest of the activity's life.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.ui.R;

public class SelectsLoading extends NabBaseActivity {

    /**
     * Lives as long as the activity and is the only path in this class that closes it.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
           finish();
        }
    };

    @Override
    public void initView() {
        // DO NOTHING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String loadingMessage;

        superOnCreate(savedInstanceState);

        // A missing extra counts as false and selects R.string.nm.
        if (this.getIntent().getBooleanExtra("user_decision", false)) {
            loadingMessage = getString(R.string.nn);
        } else {
            loadingMessage = getString(R.string.nm);
        }

        showProgressDialog(loadingMessage);
        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver,
        // and one sent before this registration is missed.
        registerBroadcastReceiver();
   }

    public void superOnCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, so it cannot call finish on an activity
        // that is being destroyed.
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    protected void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.eligibility.doneLoading.ACTION"));
    }

    protected void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

}
