/*
 * Answers per-type questions about local content by delegating to SyncServiceChecker, always
 * passing false as the second argument, and lets callers cancel that checker. LocalContentsInfo
 * carries a name with total and pending counts and sizes.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.util.sync.SyncServiceChecker;

import javax.inject.Inject;

public class LocalDescriptionChecker {
    private final SyncServiceChecker syncServiceChecker;

    /**
     * A plain holder filled through setters; any field left unset reads as 0.
     */
    public static class LocalContentsInfo {
        private String name;
        private int pendingCount;
        private long pendingSize;
        private int totalCount;
        private long totalSize;

        public LocalContentsInfo(String name) {
            this.name = name;
        }

        public final int getTotalCount() {
            return this.totalCount;
        }

        public final void setTotalCount(int count) {
            this.totalCount = count;
        }

        public final long getTotalSize() { return this.totalSize; }

        public final void setTotalSize(long size) {
            this.totalSize = size;
        }

        public final int getPendingCount() {
            return this.pendingCount;
        }

        public final void setPendingCount(int count) {
            this.pendingCount = count;
        }

        public final long getPendingSize() {
            return this.pendingSize;
        }

        public final void setPendingSize(long size) {
            this.pendingSize = size;
        }

        /**
         * For example, name "PICTURE" with totals 3 and 100 and pending 1 and 20 gives "[PICTURE]
         * {tc, ts; pc, ps}: {3, 100;1,20}", with no space after the semicolon or the last comma.
         */
        @Override
        public String toString() {
            return "[" + this.name + "] {tc, ts; pc, ps}: {" + this.totalCount + ", " + this.totalSize + ";" + this.pendingCount + "," + this.pendingSize + "}";
        }
    }

    @Inject
    public LocalDescriptionChecker(SyncServiceChecker syncServiceChecker) {
        this.syncServiceChecker = syncServiceChecker;
    }

    public final LocalContentsInfo getLocalContentsInfo(String typeOfItem) {
        return this.syncServiceChecker.getLocalContentsInfo(typeOfItem, false);
    }

    public final boolean hasContent(String typeOfItem) {
        return this.syncServiceChecker.hasContent(typeOfItem, false);
    }

    /**
     * Drops the check that runs, if any (the app does so when it starts).
     */
    public final void clear() {
        this.syncServiceChecker.cancel();
    }
}
