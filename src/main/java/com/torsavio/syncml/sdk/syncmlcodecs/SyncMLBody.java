package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.ArrayList;
import java.util.List;

/**
 * The SyncBody: its commands in order, the status of the header (a Status whose CmdRef is 0) and
 * the Final flag.
 */
public class SyncMLBody {

    private final List<SyncMLCommand> commands = new ArrayList<>();

    private SyncMLStatus status;

    private boolean isFinal;

    public final List<SyncMLCommand> getCommands() {
        return commands;
    }

    public final void addCommand(SyncMLCommand command) {
        commands.add(command);
    }

    /**
     * The status of the header (CmdRef 0).
     */
    public final SyncMLStatus getStatus() {
        return status;
    }

    public final void addStatus(SyncMLStatus status) {
        this.status = status;
    }

    public final boolean isFinal() {
        return isFinal;
    }

    public final void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * Same as getCommands.
     */
    public final List<SyncMLCommand> getChildren() {
        return commands;
    }
}
