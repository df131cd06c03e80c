/*
 * Records per-data-class results in the session after a sync event. For an items-count request it
 * instead writes each class's total and pending record counts into the request event's attributes.
 * The classes come from the event's SYNC_DATACLASSES, or from all supported flags when that
 * attribute is absent. Each database is opened under an account name chosen by device type and
 * closed in a finally block.
 */
package com.torsavio.android.handler;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * DataclassStatisticsHandler handles the updating of data class statistics.
 */
public class DataclassStatisticsHandler extends AbstractHandler {

    /**
     * Contructor.
     */
    public DataclassStatisticsHandler() {
        super("sp/action/updateDataclassStatistics/complete");
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.handler.AbstractHandler#handleEventInternal
     * (com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        // The parent must already hold the sync outcome, because its priority decides what is
        // recorded.
        if ("sp/action/sync".equals(event.getName())) {
            // One timestamp is shared, so every class gets the same lastSyncTime.
            Long now = System.currentTimeMillis();

            String[] dataClasses = getDataClasses(event, getSession());
            for (String clz : dataClasses) {
                String accountName = (String) event.getAttribute("accountName");
                // For example, priority 3 stores lastSyncStatus_contacts=3 and a new lastSyncTime.
                // lastSuccessfulSyncTime and syncedItems keep their old values.
                getSession().putInt("lastSyncStatus_" + clz, event.getParent().getPriority());
                getSession().putLong("lastSyncTime_" + clz, now);
                if (event.getParent().getPriority() == 0) {
                    getSession().putLong("lastSuccessfulSyncTime_" + clz, now);
                    Database db = openDatabase(clz, resolveAccountName(accountName));
                    if (db != null) {
                        try {
                            getSession().putInt("syncedItems_" + clz, db.getSyncedRecordsCount());
                        } finally {
                            // Closed even when the count throws; the exception still propagates.
                            db.close();
                        }
                    }
                }
            }
        } else if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getName())) {
            String[] dataClasses = getDataClasses(event, getSession());
            String accountName = (String) event.getAttribute("accountName");
            for (String dataClass : dataClasses) {
                Database db = openDatabase(dataClass, resolveAccountName(accountName));
                if (db != null) {
                    try {
                        // The counts go into the request event's own attributes, not its parent's.
                        event.getAttributes().put("totalItems_" + dataClass, db.getRecordsCount());
                        event.getAttributes().put("pendingItems_" + dataClass, db
                                .getModifiedRecordsCount());
                    } finally {
                        db.close();
                    }
                }
            }
        }
    }

    private String resolveAccountName(String accountName) {
        // A non-tablet ignores the event's account name and uses "Backup Assistant". A tablet
        // passes the given name through, even if it is null.
        if (!getSession().getBoolean("device_tablet_type", false)) {
            accountName = "Backup Assistant";
        }
        return accountName;
    }

    /**
     * Method getDataClasses is a local utility method.
     *
     * @param event
     * @param sessionManager
     * @return String[]
     */
    private static String[] getDataClasses(Event event, SessionManager sessionManager) throws
            SyncPlatformServiceException {
        int supportedDataClasses = sessionManager.getInt("smSupportedDataClasses", 0);
        String[] dataClasses = (String[]) event.getAttribute("SYNC_DATACLASSES");
        if (dataClasses != null) {
            // Every requested class must be in the supported flag set. Otherwise error 4 is thrown
            // and becomes resultCode 4.
            if (!SchedulerUtils.isSubsetOf(SchedulerUtils.toDataTypeFlags(dataClasses),
                    supportedDataClasses)) {
                throw new SyncPlatformServiceException(4);
            }
        } else {
            dataClasses = SchedulerUtils.toDataTypeNames(supportedDataClasses);
        }
        return dataClasses;
    }

    /**
     * Method openDatabase is a local utility method.
     *
     * @param dataClass
     * @param accountName
     * @return Database
     * @throws DatabaseException
     */
    private Database openDatabase(String dataClass, String accountName) throws DatabaseException {
        DatabaseFactory databaseFactory = (DatabaseFactory) bundleContext.getService(DatabaseFactory.class
                .getName());
        try {
            return databaseFactory.getDatabase(dataClass, accountName);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        return null;
    }

}
