/*
 * Base state for a SyncML command: a correlator, a command id, source and target URIs, a
 * no-response flag and an ordered list of child commands. Subclasses supply the command name.
 * equals and hashCode cover the same six fields and require the exact same runtime class. Commands
 * of different subclasses therefore never compare equal, even when all their fields match.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncMLCommand {

    private String correlator;

    /**
     * Created once here and only grown through addChild. getChildren hands out this same live
     * list, so changes made through it alter the command.
     */
    private List<SyncMLCommand> children = new ArrayList<SyncMLCommand>();

    /**
     * Command id.
     */
    private int commandId;

    private String sourceUri;

    private String targetUri;

    private boolean noResponse;

    /**
     * Get correlator.
     *
     * @return correlator
     */
    public final String getCorrelator() {
        return correlator;
    }

    /**
     * Set correlator.
     *
     * @param correlator
     *            correlator
     */
    public final void setCorrelator(String correlator) {
        this.correlator = correlator;
    }

    /**
     * The name of the SyncML command.
     *
     * @return as String
     */
    public abstract String getCommandName();

    /**
     * Get commandId.
     *
     * @return commandId
     */
    public final int getCommandId() {
        return commandId;
    }

    /**
     * Set commandId.
     *
     * @param commandId
     *            command Id
     */
    public final void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public final String getSourceUri() {
        return sourceUri;
    }

    public final void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public final String getTargetUri() {
        return targetUri;
    }

    public final void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public final List<SyncMLCommand> getChildren() {
        return children;
    }

    /**
     * Not final, so subclasses may override it. Children keep their insertion order, and the same
     * command may be added more than once.
     */
    public void addChild(SyncMLCommand cmd) {
        this.children.add(cmd);
    }

    public final boolean isNoResponse() {
        return noResponse;
    }

    public final void setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
    }

    @Override
    public int hashCode() {
        // All fields are mutable. A command changed after being placed in a hash set or used as a
        // map key is left under a stale hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((correlator == null) ? 0 : correlator.hashCode());
        // Children hash through List.hashCode, which calls hashCode on each child command, so a
        // deep tree costs a full walk.
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + commandId;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (noResponse ? 1231 : 1237);
        result = prime * result + ((sourceUri == null) ? 0 : sourceUri.hashCode());
        result = prime * result + ((targetUri == null) ? 0 : targetUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class match keeps equals symmetric when subclasses add fields of their own.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncMLCommand other = (SyncMLCommand) obj;
        if (correlator == null) {
            if (other.correlator != null) {
                return false;
            }
        } else if (!correlator.equals(other.correlator)) {
            return false;
        }
        // List.equals compares children pairwise in order, so the same children in a different
        // order make the commands unequal.
        if (children == null) {
            if (other.children != null) {
                return false;
            }
        } else if (!children.equals(other.children)) {
            return false;
        }
        if (commandId != other.commandId) {
            return false;
        }
        if (noResponse != other.noResponse) {
            return false;
        }
        if (sourceUri == null) {
            if (other.sourceUri != null) {
                return false;
            }
        } else if (!sourceUri.equals(other.sourceUri)) {
            return false;
        }
        if (targetUri == null) {
            if (other.targetUri != null) {
                return false;
            }
        } else if (!targetUri.equals(other.targetUri)) {
            return false;
        }
        return true;
    }

}
