/*
 * A base receiver that, on every broadcast, casts the application to Injector and has it inject
 * into this receiver. The cast fails if the application does not implement Injector.
 */
package com.minonia.android.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InjectedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((Injector) context.getApplicationContext()).inject(this);
    }
}
