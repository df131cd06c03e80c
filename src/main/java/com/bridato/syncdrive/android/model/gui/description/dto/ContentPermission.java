/*
 * Holds a content item's permission and a detail label, both NONE by default. The string setters
 * parse enum names and leave the current value in place when a name does not parse. The query
 * methods read these two values to report blocked, pending, virus, unknown or default states.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.minonia.android.util.Log;

import java.io.Serializable;

/**
 * Class present the content permission and some additional context labels
 */
public class ContentPermission implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum Permission {
	    NONE, SHARE, VIEW, BLOCK
    }

    public static enum Detail {
        NONE, PENDING, COPYRIGHT, VIRUS
    }

    private Permission mPermission = Permission.NONE;
    private Detail mDetail = Detail.NONE;

	public ContentPermission() {
    }

    public ContentPermission(Permission permission, Detail detail) {
        mPermission = permission;
        mDetail = detail;
    }

    public void describe(Log log) {
        log.verboseFormat("ContentPermission", "describe(): permission = %s, detail = %s", mPermission, mDetail);
    }

    /**
     * Parsing uses Enum.valueOf, which needs the exact constant name. "BLOCK" sets BLOCK, but
     * "block" or "" throws inside valueOf and is swallowed, so the previous value stays.
     */
    public void setPermission(String permission) {
        if (null != permission) {
            try {
                mPermission = Permission.valueOf(permission);
            } catch (Exception e) {
                // ignore wrong permission value
            }
        }
    }
    /**
     * Parses the same way as setPermission: a null or unmatched name leaves the current detail
     * unchanged.
     */
    public void setDetail(String detail) {
        if (null != detail) {
            try {
                mDetail = Detail.valueOf(detail);
            } catch (Exception e) {
                // ignore wrong detail value
            }
        }
    }

    public boolean isVirus() {
        return (Detail.VIRUS == mDetail);
    }

    /**
     * True for BLOCK whatever the detail is. isBlockPending narrows this to BLOCK with PENDING.
     */
    public boolean isShareForbidden() {
        return (Permission.BLOCK == mPermission);
    }

    public boolean isBlockPending() {
        return ((Permission.BLOCK == mPermission) && (Detail.PENDING == mDetail));
    }

    public boolean isPending() {
        return (Detail.PENDING == mDetail);
    }

    public boolean isUnknown() {
        return (Permission.NONE == mPermission);
    }

    /**
     * True only when both values are NONE, as after the no-argument constructor.
     */
    public boolean isDefault() {
        return (Detail.NONE == mDetail && Permission.NONE == mPermission);
    }
}
