/*
 * Receiver that asks the running main activity to show its SD card notification, and does nothing
 * when none exists.
 */
package com.norritix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDCardBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(NorriTixActivity.singletone!=null)
            NorriTixActivity.singletone.showSDCardNotification();
    }
}
