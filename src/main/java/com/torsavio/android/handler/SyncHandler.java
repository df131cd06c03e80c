/*
 * Runs a contact sync for sp/action/sync and forwards sp/action/cancel to the sync manager's
 * cancel event. Before a sync it checks the session: supported data classes, and for non-tablet
 * devices the sync type and provisioning. It then settles which data classes to sync and sends a
 * request through dispatchSyncEvent. It may resend the request once with the sync box URL as an
 * override, and then once more without it. Results go into the session: last error, sync mode,
 * status, time and sync box URL. A session store event is sent after them, and the last status and
 * time drive the URL check on the next sync.
 */
package com.torsavio.android.handler;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.contactSync.SyncManager;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.core.SyncSettings;

import java.util.Hashtable;

/**
 *
 * Event handler driving contact synchronization and forwarding sync
 * cancellation requests.
 */
public class SyncHandler extends AbstractHandler {

    /**
     * dispatchSyncEvent also gives this name to every completion event it returns.
     */
    public SyncHandler() {
        super("sp/action/sync/complete");
    }

    /**
     * Handler method that validates the sync request, dispatches the sync event and
     * stores the sync result in the session.
     */
    @Override
    public void handleEventInternal(Event event, ServiceReference service) throws Exception {
        if ("sp/action/sync".equals(event.getName())) {

            log.info("Sync.SyncHandler", "SyncHandler|SYNC: synchronization started.");

            // Check correctness and set datatype parameters
            int supportedDataTypes = getSession().getInt("smSupportedDataClasses", 0);
            // A value of 0 means no supported data classes are set, so the sync stops with code 2.
            if (supportedDataTypes == 0) {
                throw new SyncPlatformServiceException(2,
                        "Missing parameter: smSupportedDataClasses");
            }
            // Tablet devices skip the sync-type and provisioning checks. A missing flag reads as
            // false, so those devices are checked.
            if(!getSession().getBoolean("device_tablet_type", false))
            {
                // Sync type must be an accepted one and the account must be provisioned.
                Object syncType = event.getAttribute("com.torsavio.android.sync.extra.SYNC_TYPE");
                // A null or unrecognised sync type fails with code 28. An accepted type on an
                // unprovisioned account fails with code 1.
                if ((SyncSettings.InfoSIRP.USER_INITIATED.equals(syncType))
                        || (SyncSettings.InfoSIRP.APP_INITIATED.equals(syncType))
                        || (SyncSettings.InfoSIRP.SERVER_INITIATED.equals(syncType))) {
                    boolean isProvisioned = getSession().getBoolean("phProvisionState", false);
                    if (!isProvisioned) {
                        throw new SyncPlatformServiceException(1);
                    }
                } else {
                    throw new SyncPlatformServiceException(28);
                }
            }
            // When the request names no data classes, the flags come out as 0 and every supported
            // class is used. Otherwise the request must lie inside the supported set. For example,
            // supported 0b0011 and requested 0b0100 fail with code 4.
            int dataTypes = SchedulerUtils.toDataTypeFlags((String[])event.getAttribute("SYNC_DATACLASSES"));
            if (dataTypes == 0) {
                log.info("Sync.SyncHandler",
                        "SyncHandler|SYNC: Sync dataclasses not specified. Using all supported dataclasses");
                dataTypes = supportedDataTypes;
            } else if (!SchedulerUtils.isSubsetOf(dataTypes, supportedDataTypes)) {
                throw new SyncPlatformServiceException(4);
            }

            getSession().putInt("smDataClasses", dataTypes);

            String sm_connection_url = getSession().getString("smSyncBoxUrl", "");
            if (sm_connection_url.indexOf("/syncml") > 0) {
                sm_connection_url = sm_connection_url.substring(0, sm_connection_url.indexOf("/syncml"));
            }
            boolean isSyncUrlChanged = false;
            // The URL-change check runs only when the last status was 3 or 2 and the last sync was
            // within 600000 ms, which is 10 minutes. The default time of 0 means a device that has
            // never synced never qualifies.
            int lastSyncStatus = getSession().getInt("SyncHandler/lastSyncStatus", 0);
            if ((3 == lastSyncStatus || 2 == lastSyncStatus)
                    && (System.currentTimeMillis() - 600000L) < getSession().getLong("SyncHandler/lastSyncTime",
                            Long.valueOf(0L)).longValue()) {

                // Counts as changed only when the cut URL is non-empty and differs from
                // sm_connection_url in the session, which SessionHandler copies from
                // configuration.
                isSyncUrlChanged = (!sm_connection_url.isEmpty() && !sm_connection_url.equals(getSession()
                        .getString("sm_connection_url", "")));
            }

            Event syncEvent;
            if (!isSyncUrlChanged) {
                syncEvent = dispatchSyncEvent(event);
            } else {
                // The override is put into the attribute table, so a missing table is created
                // first.
                if (event.getAttributes() == null) {
                    event.setAttributes(new Hashtable<String, Object>());
                }

                // dispatchSyncEvent passes this same attribute table to the request, so this
                // override goes with the first attempt.
                event.getAttributes().put("sm_connection_url", sm_connection_url);
                syncEvent = dispatchSyncEvent(event);
                // The URL is retried without the override only when the attempt ends with priority
                // 3 and the server's smSyncBoxUrl equals the one just tried. Removing the key from
                // the shared table lets the second request use the default connection.
                if (3 == syncEvent.getPriority()) {
                    if (sm_connection_url.equals(syncEvent.getAttribute("smSyncBoxUrl"))) {
                        event.getAttributes().remove("sm_connection_url");
                        syncEvent = dispatchSyncEvent(event);
                    }
                }
            }

            // The completion attributes are cast to Integer, so these values must be Integers when
            // present.
            if (syncEvent.getAttribute("smLastSyncError") != null) {
                getSession().putInt("smLastSyncError",
                        ((Integer)syncEvent.getAttribute("smLastSyncError")).intValue());
            }

            if (syncEvent.getAttribute("smSyncMode") != null) {
                getSession().putInt("smSyncMode",
                        ((Integer)syncEvent.getAttribute("smSyncMode")).intValue());
            }

            // Setting last sync status and last sync time.
            getSession().putInt("SyncHandler/lastSyncStatus", event.getParent().getPriority());
            // event's parent is the completion from the last dispatchSyncEvent call, so the stored
            // status is that attempt's priority.
            getSession().putLong("SyncHandler/lastSyncTime", System.currentTimeMillis());

            log.info("Sync.SyncHandler", "SyncHandler|SYNC-MODE::" + syncEvent.getAttribute("smSyncMode"));
            // Processing response
            if (event.getParent().getPriority() == 0) {
                // On priority 0 the saved sync box URL is removed, so the next sync starts without
                // it.
                log.info("Sync.SyncHandler", "SyncHandler|SYNC: Synchronization finished");
                getSession().remove("smSyncBoxUrl");
            } else {
                // On failure, the URL sent back by the server is kept for the next attempt. A URL
                // containing "unstick" past its first character clears the saved one instead.
                String smSyncBoxUrl = (String)syncEvent.getAttribute("smSyncBoxUrl");
                if (smSyncBoxUrl != null) {
                    if (smSyncBoxUrl.indexOf("unstick") > 0) {
                        getSession().remove("smSyncBoxUrl");
                    } else {
                        getSession().putString("smSyncBoxUrl", smSyncBoxUrl);
                    }
                }
                log.error("Sync.SyncHandler", "SyncHandler|SYNC: Synchronization failed. Error code is %s ",
                        syncEvent.getAttribute("resultCode"));
            }

            // store the session after synchronization completed
            Event methodEvent = new Event("sp/action/sessionManagement/store", null, null, event.getPayload());
            // The store event goes out after every session write above, so they are all included.
            bundleContext.sendEvent(methodEvent);
        } else if ("sp/action/cancel".equals(event.getName())) {
            // The payload is carried over, and no attributes are passed on.
            Event cancel = new Event(SyncManager.cancelEventName, null, null, event.getPayload());
            bundleContext.sendEvent(cancel);
        }

    }

    /**
     * Reads the result from the parent of the sent event after sendEvent returns. It renames that
     * result to the completion topic and sets it as the incoming event's parent. This is why
     * handleEventInternal reads status from event.getParent(), and each call replaces the previous
     * result.
     */
    private Event dispatchSyncEvent(Event event) {
        Event syncEvent = new Event(SyncManager.requestEventName, null, event.getAttributes(), event.getPayload());
        bundleContext.sendEvent(syncEvent);

        Event syncEventCompletion = syncEvent.getParent();
        // use event's topic but result of contact sync
        syncEventCompletion.setName("sp/action/sync/complete");
        event.setParent(syncEventCompletion);
        return syncEventCompletion;
    }
}
