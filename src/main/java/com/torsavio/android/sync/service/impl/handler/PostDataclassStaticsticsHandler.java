/*
 * Writes per-dataclass item counts from an update event into the statistics table, one row per
 * dataclass and account. When the event carries no counts, it still notifies observers of that
 * table.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Enumeration;

/**
 * Handle sp/action/updateItemsCountDataclassStatistics by storing the pending and total item counts of each
 * dataclass named in the event.
 */
public class PostDataclassStaticsticsHandler extends AbstractHandler {

    public PostDataclassStaticsticsHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {

        if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getName())) {

            Context context = (Context) bundleContext.getService(Context.class.getName());
            ContentResolver contentResolver = context.getContentResolver();

            boolean updateOccured = false;

            // Only keys with the pendingItems_ prefix select a dataclass: pendingItems_contacts
            // gives "contacts", whose total is read from totalItems_contacts.
            Enumeration e = event.getAttributes().keys();
            while (e.hasMoreElements()) {
                String itemName = e.nextElement().toString();

                if (itemName.startsWith("pendingItems_")) {

                    String dataclassName = itemName.substring("pendingItems_".length());
                    // Passing -1 for status, times and synced count makes synchronizeDataclass
                    // leave those columns out, so only total and pending counts change. Both
                    // attributes must be present as Integers, because they are unboxed to int, and
                    // a negative count is skipped the same way.
                    ContentProviderUtils.synchronizeDataclass(contentResolver, dataclassName, getAccountType(event), -1, -1, -1,
                            -1, (Integer) event.getAttribute("totalItems_" + dataclassName), (Integer) event.getAttribute(itemName));
                    updateOccured = true;
                }
            }

            // Notify observers when no statistics row was written.
            if (!updateOccured) {
                contentResolver.notifyChange(Dataclasses.DataclassStatistics.CONTENT_URI, null);
            }
        }
    }

    /**
     * Returns the accountName attribute, or "" when it is absent, so the row lookup in
     * synchronizeDataclass always has a non-null account argument.
     */
    private String getAccountType(Event event) {
        return (event.getAttribute("accountName") == null) ? "" : (String) event.getAttribute("accountName");
    }
}
