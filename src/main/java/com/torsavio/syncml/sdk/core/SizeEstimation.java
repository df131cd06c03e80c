package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

/**
 * Estimates the encoded size in bytes of a message and of the parts added to it, so a message is
 * closed before it grows past the server's maximum message size.
 */
interface SizeEstimation {

    int estimate(SyncMLDocument message) throws OperationCancelledException;

    int estimateItem(SyncMLItem item);

    int estimateModificationCommand(SyncMLModificationCommand command);

    int estimateSync(SyncMLSync command);

    int estimateStatus(SyncMLStatus status);

    int estimateMap(SyncMLMap command);

    int estimateMapItem(SyncMLMapItem command);
}
