/*
 * Turns a custom alarm action or device boot into a sync event by passing the injected sync
 * manager a map under the alarm event name. Intents with any other action are ignored.
 */
package com.torsavio.android.sync.receivers;

import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.wsg.Params;
import com.minonia.android.di.InjectedBroadcastReceiver;

import java.util.HashMap;

import javax.inject.Inject;

public class AlarmBroadcastReceiver extends InjectedBroadcastReceiver implements Params {
    @Inject
    ISyncManager syncManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED".equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final HashMap<String, Object> data = new HashMap<String, Object>();
            // The account name is copied only when the extra is present. Otherwise the map stays
            // empty, and the event is still sent.
            if (intent.getExtras() != null && intent.getExtras().containsKey("accountName")) {
                data.put("accountName", intent.getExtras().getString("accountName"));
            }
            syncManager.processEvent("sp/broadcast/alarm", data);
        }
    }
}
