/*
 * Closes all streams held by the injected StreamInputCollection and then all streams held by the
 * StreamOutputCollection, giving the app one singleton entry point. closeAllStreams writes a log
 * line before each group and leaves the closing to each collection's closeAll; input streams are
 * always closed before output streams.
 */
package com.bridato.syncdrive.android.model.gui.sdcardclient;

import com.bridato.syncdrive.android.model.util.StreamInputCollection;
import com.bridato.syncdrive.android.model.util.StreamOutputCollection;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloseAllStreams {
    private final Log log;
    private final StreamInputCollection inputStreams;
    private final StreamOutputCollection outputStreams;

    @Inject
    public CloseAllStreams(Log log,
                           StreamInputCollection inputStreams,
                           StreamOutputCollection outputStreams) {
        this.log = log;
        this.inputStreams = inputStreams;
        this.outputStreams = outputStreams;
    }

    public final void closeAllStreams() {
        log.verboseFormat("StreamInputCollection.closeAndRemove()", "closing");
        inputStreams.closeAll();
        log.verboseFormat("StreamOutputCollection().closeAndRemove()", "closing");
        outputStreams.closeAll();
    }
}
