package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;

/**
 * A single callback delivers the scan state, message counts, statistics and the current message
 * together in each update.
 */
public interface RestoreScanListener {

    /**
     * notification of media restore scan update
     * 
     * @param mediaRestoreScanState
     *            the scan state
     * @param msgCounts
     *            the messages count
     * @param msgStats
     *            the messages stats
     * @param currMessage
     *            the current processing message
     */
    void onRestoreScanUpdate(MediaRestoreScanState mediaRestoreScanState, MessagesCounts msgCounts,
            MessagesStats msgStats, Message currMessage);
}
