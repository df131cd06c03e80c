/*
 * On the update-complete event, starts a view activity for the update URL held in the session.
 * Without a URL, it fails with code 11 before any intent is built.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * Handle sp/action/updateOperation/complete. Opens the update URL stored in the session so that the service
 * can be updated.
 */
public class UpdateServiceHandler extends AbstractHandler {
    private static final String LOG_TAG = UpdateServiceHandler.class.getSimpleName();

    public UpdateServiceHandler() {
        super("sp/action/updateOperation/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        String updateUrl = getSession().getString("updateUrl", null);
        if (updateUrl == null) {
            throw new SyncPlatformServiceException(11, "Cannot perform update. Update URL is not available");
        }

        log.d(LOG_TAG, "UpdateServiceHandler: Initiating service update");

        // ACTION_VIEW hands the URI to whatever activity handles its scheme, for example a browser
        // for an http URL.
        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // The Context from the bundle is not known to be an Activity, and Android requires this
        // flag to start an activity from a non-Activity context.
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Context context = (Context) bundleContext.getService(Context.class.getName());
        context.startActivity(updateIntent);
    }
}
