package com.bridato.syncdrive.android.model.application;

import android.content.Context;
import android.content.Intent;

import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

/**
 * Told when the device's clock or time zone changes (the application registers it for
 * ACTION_TIME_CHANGED and ACTION_TIMEZONE_CHANGED): the data change timestamps already set move to
 * the new now.
 */
public class TimeChangeReceiver extends InjectedBroadcastReceiver {

    @Inject
    TimeChange timeChange;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        timeChange.updateChangeTimestamps();
    }
}
