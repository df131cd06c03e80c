/*
 * Describes one share operation for ShareRequestTask: a RequestType plus the public fields that
 * this type uses. Instances are built through the static factories, and each one sets requestType
 * and only its own fields, leaving the rest at Java defaults (null, false). Lists and arrays are
 * stored by reference, not copied, so later changes by the caller show through.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import java.util.ArrayList;
import java.util.List;

public class ShareRequestParams {
    /**
     * GET_SHARES, GET_SHARE_RESOURCES and ACCEPT_SHARES have no factory below; the other eleven
     * types each have one.
     */
    public static enum RequestType {
        CREATE_SHARE, DELETE_SHARE, GET_SHARE, GET_SHARES, GET_SHARE_RESOURCES, ADD_RESOURCES,
        REMOVE_RESOURCES, LEAVE_SHARE, ACCEPT_SHARES, ADD_MEMBERS, REMOVE_MEMBERS, RESEND_NOTIFICATION,
        VIEW_SHARE, CREATE_PUBLIC_SHARE
    }

    /**
     * Set by REMOVE_MEMBERS and RESEND_NOTIFICATION.
     */
    public String[] memberUids;

    /**
     * Only meaningful for VIEW_SHARE and false for every other type.
     */
    public boolean viewed;

    /**
     * Filled only by removeResources, from the uids of the given items.
     */
    public List<String> resourceUids;

    public RequestType requestType;

    /**
     * Set by CREATE_SHARE and RESEND_NOTIFICATION.
     */
    public String message;

    /**
     * The target share's uid; it stays null for CREATE_SHARE and CREATE_PUBLIC_SHARE, which do not
     * name an existing share.
     */
    public String uid;

    /**
     * The items to share for CREATE_SHARE, ADD_RESOURCES and CREATE_PUBLIC_SHARE. When
     * useSelection is true, the task replaces this with the current selection before sending.
     */
    public List<DescriptionItem> items;

    /**
     * Holds the createShare objects for CREATE_SHARE and the new members for ADD_MEMBERS; it is
     * left untyped as List<Object>.
     */
    public List<Object> objects;

    public boolean useSelection;

    /**
     * Creates the CREATE_SHARE params
     */
    public static ShareRequestParams createShare(String message,
            List<Object> objects, List<DescriptionItem> items, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.CREATE_SHARE;
        params.message = message;
        params.objects = objects;
        params.useSelection = useSelection;
        params.items = items;
        return params;
    }

    /**
     * Creates the DELETE_SHARE params
     */
    public static ShareRequestParams deleteShare(String uid) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.DELETE_SHARE;
        params.uid = uid;
        return params;
    }

    /**
     * Creates the LEAVE_SHARE params
     */
    public static ShareRequestParams leaveShare(String uid) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.LEAVE_SHARE;
        params.uid = uid;
        return params;
    }

    /**
     * Creates the GET_SHARE params
     */
    public static ShareRequestParams getShare(String uid) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.GET_SHARE;
        params.uid = uid;
        return params;
    }

    /**
     * Creates the ADD_RESOURCES params
     */
    public static ShareRequestParams addResources(String uid,
            List<DescriptionItem> items, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.ADD_RESOURCES;
        params.uid = uid;
        params.items = items;
        params.useSelection = useSelection;
        return params;
    }

    /**
     * Creates the REMOVE_RESOURCES params
     */
    public static <T extends AbstractDescriptionItem> ShareRequestParams removeResources(String uid,
            List<T> resources) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.REMOVE_RESOURCES;
        params.uid = uid;
        params.resourceUids = new ArrayList<String>();
        // DescriptionItem is tested first, so a resource of both types yields getResourceUid(). A
        // resource of neither type is skipped, so three inputs with one such item give two uids.
        // An empty input gives an empty, non-null resourceUids.
        for(T resource : resources) {
            if(resource instanceof DescriptionItem) {
                params.resourceUids.add(((DescriptionItem)resource).getResourceUid());
            }
            else if (resource instanceof ShareResourceDescriptionItem) {
                params.resourceUids.add(((ShareResourceDescriptionItem) resource).getUid());
            }
        }
        return params;
    }

    /**
     * Creates the ADD_MEMBERS params
     */
    public static ShareRequestParams addMembers(String uid, List<Object> members) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.ADD_MEMBERS;
        params.uid = uid;
        params.objects = members;
        return params;
    }

    /**
     * Creates the REMOVE_MEMBERS params
     */
    public static ShareRequestParams removeMembers(String uid, String[] memberUids) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.REMOVE_MEMBERS;
        params.uid = uid;
        params.memberUids = memberUids;
        return params;
    }

    /**
     * Creates the RESEND_NOTIFICATION params
     */
    public static ShareRequestParams resendNotification(String uid, String[] memberUids,
            String message) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.RESEND_NOTIFICATION;
        params.uid = uid;
        params.memberUids = memberUids;
        params.message = message;
        return params;
    }

    /**
     * Creates the VIEW_SHARE params
     */
    public static ShareRequestParams viewShare(String uid, boolean viewed) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.VIEW_SHARE;
        params.uid = uid;
        params.viewed = viewed;
        return params;
    }

    /**
     * Creates the CREATE_PUBLIC_SHARE params
     */
    public static ShareRequestParams createPublicShare(List<DescriptionItem> selectedItems, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.CREATE_PUBLIC_SHARE;
        params.items = selectedItems;
        params.useSelection = useSelection;
        return params;
    }
}
