package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * The <code>Sync</code> command.
 */
public class SyncMLSync extends SyncMLCommand implements VisitableElement {

    /**
     * Item stats.
     */
    public static class ItemStats {

        /**
         * The items added.
         */
        private int added;

        /**
         * The items deleted.
         */
        private int deleted;

        /**
         * The items updated.
         */
        private int updated;

        /**
         * The item conflicts.
         */
        private int conflicts;

        /**
         * Get added items.
         * @return the added items.
         */
        public final int getAdded() {
            return added;
        }

        /**
         * Set added items.
         * @param added the added items
         */
        public final void setAdded(final int added) {
            this.added = added;
        }

        /**
         * Get deleted items.
         * @return the deleted items.
         */
        public final int getDeleted() {
            return deleted;
        }

        /**
         * Set deleted items.
         * @param deleted the deleted items
         */
        public final void setDeleted(final int deleted) {
            this.deleted = deleted;
        }

        /**
         * Get updated items.
         * @return the updated items.
         */
        public final int getUpdated() {
            return updated;
        }

        /**
         * Set updated items.
         * @param updated the updated items
         */
        public final void setUpdated(final int updated) {
            this.updated = updated;
        }

        /**
         * Get conflicts items.
         * @return the conflicts items.
         */
        public final int getConflicts() {
            return conflicts;
        }

        /**
         * Set conflicts items.
         * @param conflicts the conflicts items
         */
        public final void setConflicts(final int conflicts) {
            this.conflicts = conflicts;
        }
    }

    /**
     * The item count.
     */
    /**
     * The change counts the server announces in the Sync's EMI meta.
     */
    public static class Emi {

        private int adds;

        private int deletes;

        private int moves;

        private int replaces;

        public final int getAdds() {
            return adds;
        }

        public final void setAdds(final int adds) {
            this.adds = adds;
        }

        public final int getDeletes() {
            return deletes;
        }

        public final void setDeletes(final int deletes) {
            this.deletes = deletes;
        }

        public final int getMoves() {
            return moves;
        }

        public final void setMoves(final int moves) {
            this.moves = moves;
        }

        public final int getReplaces() {
            return replaces;
        }

        public final void setReplaces(final int replaces) {
            this.replaces = replaces;
        }
    }

    private final Emi emi = new Emi();

    private int numberOfChanges;

    private int freeMemory;

    public final Emi getEmi() {
        return emi;
    }

    public final int getNumberOfChanges() {
        return numberOfChanges;
    }

    public final void setNumberOfChanges(final int numberOfChanges) {
        this.numberOfChanges = numberOfChanges;
    }

    public final int getFreeMemory() {
        return freeMemory;
    }

    public final void setFreeMemory(final int freeMemory) {
        this.freeMemory = freeMemory;
    }

    public final void addCommand(final SyncMLCommand command) {
        addChild(command);
    }

    public final String getSource() {
        return getSourceUri();
    }

    public final String getTarget() {
        return getTargetUri();
    }

    private int itemCount;

    /**
     * The item stats.
     */
    private ItemStats itemStats;

    /**
     * The version.
     */
    private int version;

    /**
     * Construct an instance of SyncMLSync.
     */
    public SyncMLSync() {

        super();
        // Created once here with no setter, so getItemStats never returns null and callers update
        // the returned instance in place.
        itemStats = new ItemStats();
    }

    @Override
    public final String getCommandName() {
        return "Sync";
    }

    @Override
    public final void accept(final Visitor visitor) throws OperationCancelledException, IOException {

        visitor.visitSync(this);
    }

    /**
     * Get item count.
     * @return the item count.
     */
    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Set item count.
     * @param itemCount the item count.
     */
    public final void setItemCount(final int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public final void addChild(final SyncMLCommand element) {
        // Only visitable children are stored, so a visitor walking this Sync can dispatch every
        // child through accept. Anything else is rejected before it is added.
        if (element instanceof VisitableElement) {
            super.addChild(element);
        } else {
            throw new IllegalArgumentException("element should implement VisitableElement interface");
        }
    }

    /**
     * Get the version.
     * @return the version
     */
    public final int getVersion() {
        return version;
    }

    /**
     * Set the version.
     * @param version the version
     */
    public final void setVersion(final int version) {
        this.version = version;
    }

    /**
     * Hash code.
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The item stats are left out of both the hash and equals. For example, with a super hash
        // h, version 2 and item count 5, the result is 31 * (31 * h + 2) + 5.
        int result = super.hashCode();
        result = 31 * result + version;
        result = 31 * result + itemCount;
        return result;
    }

    /**
     * Equals compare.
     * @param o the object to compare with
     * @return true if equals
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The parent comparison runs first, so only instances whose inherited state matches get
        // this far.
        if (!super.equals(o)) {
            return false;
        }
        // An exact class match is required rather than instanceof, so a subclass instance never
        // equals a plain SyncMLSync. This keeps equals symmetric.
        if (getClass() != o.getClass()) {
            return false;
        }

        final SyncMLSync that = (SyncMLSync) o;

        if (version != that.version) {
            return false;
        }
        // Two Syncs with the same version and item count are equal even when their item stats
        // differ.
        if (itemCount != that.itemCount) {
            return false;
        }

        return true;
    }

    /**
     * The item stats.
     * @return the item stats
     */
    public final ItemStats getItemStats() {
        return itemStats;
    }
}
