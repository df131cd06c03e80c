/*
 * The SyncML Cred element, built on the challenge command with a type field of its own. getType
 * and setType override the inherited accessors and read and write only that field. hashCode and
 * equals extend the inherited versions with the type.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLCred extends SyncMLChal {

    private String type;

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCommandName() {
        return "Cred";
    }

    @Override
    public final String getType() {
        return this.type;
    }

    @Override
    public final void setType(final String type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The inherited comparison runs first, and the type is compared only if it passes.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SyncMLCred other = (SyncMLCred) obj;
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints only the type and none of the inherited fields.
        return "SyncMLCred" + '{' + "type='" + this.type + '\'' + '}';
    }

}
