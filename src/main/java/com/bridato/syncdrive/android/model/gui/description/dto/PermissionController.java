/*
 * Decides whether an action on a description item is allowed, returning PERMITTED, NOT_TRANSCODED
 * or NOT_PERMITTED. If the controller was built with an Activity, it also reports each refusal by
 * casting the context to ErrorListener and passing an error key. DELETE and INFO always pass. OPEN
 * and PLAY on movie, picture or song items give NOT_TRANSCODED when no link was found. After that,
 * the virus and block-pending flags give NOT_PERMITTED, and so does pending state for SHARE. After
 * clearContext, no call touches the context again.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.app.Activity;
import android.content.Context;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.minonia.android.util.Log;

public class PermissionController implements Constants
{
    protected Context context;

    protected boolean notActivity = true;

    private static String logTag = "PermissionController";
    private final Log log;

    public PermissionController(Context context, Log log)
    {
        this.context = context;
        this.log = log;
        // Errors are shown only for an Activity, and that Activity is later cast to ErrorListener,
        // so it must implement that interface.
        this.notActivity = !(context instanceof Activity);
    }

    /**
     * Drops the reference and marks the controller as having no Activity, so no errors are shown.
     */
    public final void clearContext()
    {
        context = null;
        notActivity = true;
    }

    public enum PermissionType 
    {
        NOT_PERMITTED,
        NOT_TRANSCODED,
        PERMITTED     
    }
    
    public enum PermissionAction
    {
        UNKNOWN,
        DELETE,
        INFO,
        OPEN,
        PLAY,
        DOWNLOAD,
        SHARE
    }

    public final PermissionType getItemPermissions(DescriptionItem item)
    {
        return getItemPermissions(PermissionAction.OPEN, item);
    }

    public final PermissionType getItemPermissions(PermissionAction action, DescriptionItem item)
    {
        boolean showErrors = !notActivity;

        // A null item skips every check and is PERMITTED.
        if (item != null)
        {
            // Returns before any logging or flag check, so even a virus-flagged item may be
            // deleted or inspected.
            if (PermissionAction.DELETE == action || PermissionAction.INFO == action)
            {
                return PermissionType.PERMITTED;
            }

            log.verboseFormat(logTag, "getItemPermissions(action= %s, item= %s)", action, item);

            // For open and play we check if the items have not been transcoded
            if (PermissionAction.OPEN == action || PermissionAction.PLAY == action)
            {
                // At most one of the three checks can match, because each compares the item's
                // exact runtime class. Subclasses of these types match none of them and go on to
                // the flag checks.
                if (isTranscodedItemAvailable(item, MovieDescriptionItem.class, showErrors) || isTranscodedItemAvailable(item, PictureDescriptionItem.class, showErrors) || isTranscodedItemAvailable(item, SongDescriptionItem.class, showErrors))
                {
                    return PermissionType.NOT_TRANSCODED;
                }
            }

            item.getContentPermission().describe(log);

            // Virus is checked before block-pending, so an item with both flags reports only the
            // virus error.
            if (item.getVirus())
            {
                if (showErrors)
                {
                    ((ErrorListener) context).onError("err_permissions_virus");
                }

                return PermissionType.NOT_PERMITTED;
            }

            if (item.getBlockPending())
            {
                if (showErrors)
                {
                    ((ErrorListener) context).onError("err_permissions_pending");
                }

                return PermissionType.NOT_PERMITTED;
            }

            // Pending refuses only SHARE, and only when errors can be shown. Without an Activity,
            // a pending item is PERMITTED for sharing.
            if ((PermissionAction.SHARE == action) && showErrors && item.getPending())
            {
                ((ErrorListener) context).onError("err_permissions_pending");

                return PermissionType.NOT_PERMITTED;
            }
        }

        return PermissionType.PERMITTED;
    }

    /**
     * Returns true, meaning the item must be refused, when the item's exact class is clazz and its
     * link-found flag is false. For example, a MovieDescriptionItem with getLinkFound() false
     * gives true for the movie class and false for the other two.
     */
    private boolean isTranscodedItemAvailable(DescriptionItem item, Class<?> clazz, boolean showErrors)
    {
        boolean ret = false;

        if (item.getClass().equals(clazz))
        {
            boolean isTransOk = true;

            if (item.getClass().equals(clazz))
            {
                log.verboseFormat(logTag, "match, isTranscodedItemAvailable item= %s, linkFound: %b", item.getFileName(), item.getLinkFound());

                isTransOk = item.getLinkFound();
            }
            else
            {
                log.verboseFormat(logTag, "isTranscodedItemAvailable: NOT match, returning true");
            }

            if (!isTransOk)
            {
                if (showErrors)
                {
                    ((ErrorListener) context).onError("err_file_not_found_transcoded_processing");
                }

                ret = true;
            }
        }

        return ret;
    }
}
