/*
 * Turns a clientSync event into an ACTION_SYNC_PENDING broadcast to the client. The event's
 * attributes become Intent extras only when they include the account-name key. The broadcast goes
 * out only if that key ends up as a String extra; otherwise the request is only logged.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class AndroidSyncRequestHandler extends AbstractHandler implements SyncServiceConstants {
    private static final String LOG_TAG = AndroidSyncRequestHandler.class.getSimpleName();

    public AndroidSyncRequestHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        if ("sp/action/clientSync".equals(event.getName())) {
            Intent intent = new Intent("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING");
            // Without the account key, no extras are copied, and the check below then fails.
            if ((event.getAttributes() != null) && (!event.getAttributes().isEmpty()) && (event.getAttributes().containsKey("com.minonia.android.sync.extra.ACCOUNT_NAME")))
            {
                intent.putExtras(hashtableToBundle(event.getAttributes()));

            }

            // getStringExtra gives null when the value is missing or is not a String. A non-String
            // account name, or one dropped during conversion, therefore also skips the broadcast.
            if (intent.getStringExtra("com.minonia.android.sync.extra.ACCOUNT_NAME") != null) {
                this.log.verboseFormat(LOG_TAG, "AndroidSyncRequestHandler|SYNC: Broadcasting sync request to client, Intent = " + intent);

                ((Context)this.bundleContext.getService(Context.class.getName())).sendBroadcast(intent, "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS");
            }
            else
            {
                this.log.verboseFormat(LOG_TAG, "AndroidSyncRequestHandler|SYNC: AccountName not Found for given DeviceUserName");
            }
        }
    }

    /**
     * Keys must be Strings, or the cast throws ClassCastException. Values that are not
     * Serializable are left out of the Bundle silently.
     */
    private Bundle hashtableToBundle(Hashtable hashtable) {
        Enumeration keys = hashtable.keys();
        Bundle bundle = new Bundle();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if ((hashtable.get(key) instanceof Serializable)) {
                bundle.putSerializable(key, (Serializable)hashtable.get(key));
            }
        }
        return bundle;
    }
}
