package com.altarel.IMP.ui.action.share.publicshare;

import android.content.Intent;
import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareException;

import java.io.File;

/**
 * Hands a photo or video file to the Instagram app ("INSTAGRAM_LINK"): the item's own file, or
 * a prepared one (a shortened video, an exported story). A prepared file marked for cleanup is
 * removed when the share can't start, else when the player's process ends.
 */
public class InstagramSharer {

    public enum InstagramSharedContentType {
        IMAGE,
        VIDEO,
        RTGROUP
    }

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    private final MediaEntity entity;
    private final InstagramSharedContentType type;
    private final ActionManager.ActionCompletionCallback callback;
    private File file;
    private boolean cleanup;
    private RealTimesGroup group;

    public InstagramSharer(MediaEntity entity, String trackingId, InstagramSharedContentType type,
            ActionManager.ActionCompletionCallback callback) {
        this.entity = entity;
        this.type = type;
        this.callback = callback;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }

    /** The story the prepared file was exported from; its title goes with the file. */
    public void setGroup(RealTimesGroup group) {
        this.group = group;
    }

    /** Shares the item's own file. */
    public void share() {
        file = entity instanceof MediaItem && ((MediaItem) entity).getAssetUrl() != null
                ? ((MediaItem) entity).getAssetUrl().getFile() : null;
        shareFile();
    }

    /** Shares the file set with setFile. */
    public void shareFile() {
        if (file == null || !file.exists()) {
            ShareLinkAction.report(callback, "INSTAGRAM_LINK", entity, new ShareException("No file to share", 0));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(INSTAGRAM_PACKAGE);
        intent.setType(type == InstagramSharedContentType.IMAGE ? "image/*" : "video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        String title = group != null ? group.getTitle() : entity.getTitle();
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TEXT, title);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (ShareLinkAction.startActivity(intent)) {
            if (cleanup) {
                file.deleteOnExit();
            }
            ShareLinkAction.report(callback, "INSTAGRAM_LINK", entity, null);
        } else {
            if (cleanup) {
                file.delete();
            }
            ShareLinkAction.report(callback, "INSTAGRAM_LINK", entity, new ShareException(INSTAGRAM_PACKAGE + " is not installed", 0));
        }
    }
}
