package com.altarel.util;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the help desk's feedback dialog (the support service can't be had here): opens the
 * user's mail app on a message to support, with the topic as subject and the given message text.
 */
public final class ZenDeskHelper {

    public enum FeedbackOption {
        NEED_HELP
    }

    private ZenDeskHelper() {
    }

    public static void showFeedbackDialog(FeedbackOption option, int messageResId) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, option.name());
        intent.putExtra(Intent.EXTRA_TEXT, app.getString(messageResId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
