/*
 * Copies the extras of the Intent stored in an event's OP_TRIGGER attribute into that event's own
 * attributes, so later handlers can read them as plain attributes. An event with no such Intent,
 * or whose Intent has no extras, passes unchanged.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class AndroidEventPropertyHandler extends AbstractHandler {
    private static final String LOG_TAG = AndroidEventPropertyHandler.class.getSimpleName();

    public AndroidEventPropertyHandler() {
        super("sp/action/eventProperty/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        Intent intent = (Intent)event.getAttribute("OP_TRIGGER");

        if ((intent != null) && (intent.getExtras() != null) && (!intent.getExtras().isEmpty())) {
            this.log.verboseFormat(LOG_TAG, "AndroidEventPropertyHandler|VAR: intent " + intent);

            bundleToHashtable(event.getAttributes(), intent.getExtras());
        }
    }

    private void bundleToHashtable(Hashtable<String, Object> hashtable, Bundle bundle) {
        // An existing attribute with the same key is overwritten by the extra's non-null value.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Hashtable rejects null values, so null extras are skipped rather than letting put
            // throw.
            if (value != null)
                hashtable.put(key, value);
        }
    }
}
