package com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

/**
 * Shows the user how a file action (a download) goes, outside its screen: started, its progress
 * and pauses, and how it ended (written from DownloadFileAction, its caller).
 */
public interface ProgressHandler {

    /**
     * A transfer starts. title: what the first item of a batch is shown under (null: keep the
     * shown one); restoring: the transfer restores the user's content rather than downloading.
     */
    void start(String title, boolean restoring);

    /** Percent done of the current file. */
    void setProgress(int progress);

    /** Percent done, with the status line and the remaining time to show. */
    void updateProgress(int progress, String statusText, String remainingTimeText);

    /** The transfer waits; reason: the text that says why. */
    void setPauseReason(String reason);

    void showPaused();

    /** Whether the user may still cancel the transfer from where it is shown. */
    void setCancelEnabled(boolean enabled);

    /** The transfer failed; errorCode: the ModelException code of the failure. */
    void showError(String errorCode);

    /** A batch ended; text: its summary. */
    void showResult(String text);

    /** The one file of the transfer is stored at path. */
    void complete(Path path);

    /** The transfer was cancelled. */
    void cancel();
}
