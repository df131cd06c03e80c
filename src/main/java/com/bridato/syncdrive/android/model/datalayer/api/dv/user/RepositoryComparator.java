package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;

import java.util.Comparator;

/**
 * Orders the account's repositories for the repository list: the one the handset's files go to
 * first, the others by name (ignoring case).
 */
public class RepositoryComparator implements Comparator<RepositoryItem> {

    private final String preferredName;

    public RepositoryComparator(String preferredName) {
        this.preferredName = preferredName;
    }

    @Override
    public int compare(RepositoryItem left, RepositoryItem right) {
        boolean leftPreferred = preferredName != null && preferredName.equals(left.getName());
        boolean rightPreferred = preferredName != null && preferredName.equals(right.getName());
        if (leftPreferred != rightPreferred) {
            return leftPreferred ? -1 : 1;
        }
        String leftName = left.getName() == null ? "" : left.getName();
        String rightName = right.getName() == null ? "" : right.getName();
        return leftName.compareToIgnoreCase(rightName);
    }
}
