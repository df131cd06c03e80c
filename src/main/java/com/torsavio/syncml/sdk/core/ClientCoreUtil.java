/*
 * Sorts SyncML statuses by the command they answer, and builds one ModificationResult per database
 * item, in item order, for the results of server commands.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;

import java.util.ArrayList;
import java.util.List;

public final class ClientCoreUtil
{
    private ClientCoreUtil()
    {
    }

    /**
     * The constant is compared against getCommand, so a null command gives false.
     */
    public static boolean isMap(SyncMLStatus status)
    {
        return "Map".equals(status.getCommand());
    }

    /**
     * True for the four item-changing commands: Add, Replace, Delete and Move.
     */
    public static boolean isModification(SyncMLStatus status)
    {
        return "Add".equals(status.getCommand()) || "Replace".equals(status.getCommand()) || "Delete".equals(status.getCommand()) || "Move".equals(status.getCommand());
    }

    public static boolean isSync(SyncMLStatus status)
    {
        return "Sync".equals(status.getCommand());
    }

    /**
     * Any non-blank LUID means the item was stored locally, so it reports 200. A null or blank
     * LUID reports the caller's status instead. For example, status 500 with LUID "  " trims to
     * empty and gives 500.
     */
    public static List<ModificationResult> createResultsByLuid(int status, List<AggregatedDBItem> items)
    {
        List<ModificationResult> results = new ArrayList<>();
        for (AggregatedDBItem aggregatedDBItem: items)
        {
            ModificationResult modificationResult = new ModificationResult();
            if (aggregatedDBItem.getLUID() != null && !aggregatedDBItem.getLUID().trim().isEmpty())
            {
                modificationResult.setStatusCode(200);
            }
            else
            {
                modificationResult.setStatusCode(status);
            }
            results.add(modificationResult);
        }
        return results;
    }

    /**
     * The result list has the same size and order as items.
     */
    public static List<ModificationResult> createResultsById(int status, List<AggregatedDBItem> items)
    {
        List<ModificationResult> results = new ArrayList<>();
        for (AggregatedDBItem aggregatedDBItem: items)
        {
            ModificationResult modificationResult = new ModificationResult();
            // A null or blank id (for example "  ") reports 510 and leaves the remote id null.
            if (aggregatedDBItem.getId() != null && !aggregatedDBItem.getId().trim().isEmpty())
            {
                modificationResult.setRemoteId(aggregatedDBItem.getId());
                // The remote id was set to this same id on the line above, so the comparison holds
                // and the code is 200.
                modificationResult.setStatusCode(aggregatedDBItem.getId().equals(modificationResult.getRemoteId()) ? 200 : 201);
            }
            else
            {
                modificationResult.setStatusCode(510);
            }
            results.add(modificationResult);
        }
        return results;
    }

    /**
     * The results of the server's deletes: by the items' local ids (see createResultsByLuid).
     */
    public static List<ModificationResult> createDeleteResults(int status, List<AggregatedDBItem> items)
    {
        return createResultsByLuid(status, items);
    }

    /**
     * The results of the server's replaces: by the items' local ids (see createResultsByLuid).
     */
    public static List<ModificationResult> createReplaceResults(int status, List<AggregatedDBItem> items)
    {
        return createResultsByLuid(status, items);
    }
}
