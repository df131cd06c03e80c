/*
 * Checks and finalises the contacts dataclass settings around the applyDataclassSettings action.
 * It picks its stage from the description of the service reference it was called through. In the
 * pre-apply stage it fails with error code 11 when no contacts settings row exists for the event's
 * account. In the post-apply stage it clears the contacts dirty flag.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class AndroidApplySettingsHandler extends AbstractHandler {
    /**
     * These values are matched against ServiceReference.getDescription(), so the handler does
     * nothing unless it is reached through a reference carrying one of these two descriptions.
     */
    public static final String STAGE_PRE_APPLY = AndroidApplySettingsHandler.class.getName() + "/pre_apply";
    public static final String STAGE_POST_APPLY = AndroidApplySettingsHandler.class.getName() + "/post_apply";

    public AndroidApplySettingsHandler() {
        super("sp/action/dataclassSettings/complete");
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        if (STAGE_PRE_APPLY.equals(serviceRef.getDescription())) {
            if ("sp/action/applyDataclassSettings".equals(event.getName())) {
                ContentResolver resolver = getAndroidContext().getContentResolver();

                // The settings lookup is keyed by the event's accountName attribute together with
                // the contacts dataclass; events with other names pass through this stage
                // unchecked.
                if (Dataclasses.DataclassSettings.getByDataclassName((String)event.getAttribute("accountName"), resolver, "contacts") == null)
                    throw new SyncPlatformServiceException(11, "dataclass contacts settings missing ");
            }
        }
        else if ((STAGE_POST_APPLY.equals(serviceRef.getDescription())) && ("sp/action/applyDataclassSettings".equals(event.getName()))) {
            ContentProviderUtils.resetDataclassDirtyFlag(getAndroidContext().getContentResolver(), "contacts");
        }
    }

    private Context getAndroidContext() {
        return (Context)this.bundleContext.getService(Context.class.getName());
    }
}
