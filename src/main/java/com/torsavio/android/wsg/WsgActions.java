/*
 * Chooses which request task to build for a WSG action number, passing the same service, manager
 * and parameter table to every task's constructor. Each call builds a new task object. Numbers 8
 * and 13 to 17 reach the default branch, like zero, negatives and anything above 21, so callers
 * must handle a null result before running a task.
 */
package com.torsavio.android.wsg;

import com.torsavio.android.wsgTasks.WsgAbstractTask;
import com.torsavio.android.wsgTasks.WsgAccountSummaryTask;
import com.torsavio.android.wsgTasks.WsgAddAccountTask;
import com.torsavio.android.wsgTasks.WsgAddEndPointsTask;
import com.torsavio.android.wsgTasks.WsgGetAccountPropertiesTask;
import com.torsavio.android.wsgTasks.WsgGetAlertsTask;
import com.torsavio.android.wsgTasks.WsgGetDeviceAttributesTask;
import com.torsavio.android.wsgTasks.WsgGetEndPointTask;
import com.torsavio.android.wsgTasks.WsgGetEndPointsTask;
import com.torsavio.android.wsgTasks.WsgGetTokensTask;
import com.torsavio.android.wsgTasks.WsgLinkAccountsTask;
import com.torsavio.android.wsgTasks.WsgModifyEndPointsTask;
import com.torsavio.android.wsgTasks.WsgNotifyRequestTask;
import com.torsavio.android.wsgTasks.WsgSendUserEventTask;
import com.torsavio.android.wsgTasks.WsgServerGetSupportedAttributesTask;
import com.torsavio.android.wsgTasks.WsgUpdateAccountTask;

import java.util.Hashtable;

/**
 * Maps the action type of a WSG request event (its qos) to the task that builds the request. The
 * same number selects the response parser (ResponseParserImpl).
 */
public final class WsgActions {

    /**
     * Private constructor: the class only holds a static factory method.
     */
    private WsgActions() {
    }

    /**
     * Returns null for an unknown type.
     */
    public static WsgAbstractTask createTask(int type, WsgService service, WsgManager manager,
            Hashtable<String, Object> params) {
        // A request's type also picks its response parser, so a number added here must mean the
        // same action there; reusing a number would hand one action's answer to another action's
        // parser.
        switch (type) {
            case 1:
                return new WsgGetTokensTask(service, manager, params);
            case 2:
                return new WsgAccountSummaryTask(service, manager, params);
            case 3:
                return new WsgAddAccountTask(service, manager, params);
            case 4:
                return new WsgUpdateAccountTask(service, manager, params);
            case 5:
                return new WsgGetEndPointsTask(service, manager, params);
            case 6:
                return new WsgAddEndPointsTask(service, manager, params);
            case 7:
                return new WsgModifyEndPointsTask(service, manager, params);
            // There is no case 8; it returns null like an unknown type.
            case 9:
                return new WsgNotifyRequestTask(service, manager, params);
            case 10:
                return new WsgGetEndPointTask(service, manager, params);
            case 11:
                return new WsgServerGetSupportedAttributesTask(service, manager, params);
            case 12:
                return new WsgGetAlertsTask(service, manager, params);
            // Types 13 through 17 are skipped and likewise return null.
            case 18:
                return new WsgSendUserEventTask(service, manager, params);
            case 19:
                return new WsgGetDeviceAttributesTask(service, manager, params);
            case 20:
                return new WsgLinkAccountsTask(service, manager, params);
            case 21:
                return new WsgGetAccountPropertiesTask(service, manager, params);
            // Unknown numbers end here, and no exception is thrown.
            default:
                return null;
        }
    }
}
