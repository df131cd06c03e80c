package com.altarel.IMP.ui.action.share.publicshare;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares an entity by a public link: the cloud shares the entity publicly and returns the link,
 * which this action puts on the clipboard ("SHARE_LINK"). The other forms hand the link on to a
 * messaging app or as SMS. The callback hears once, on the main thread, with the entity in the
 * success or the failed list.
 */
public class ShareLinkAction {

    private static final String LTAG = "RP-Share";

    protected final MediaEntity item;
    protected final ActionManager.ActionCompletionCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    /** The name the callback and the share tracking know this destination by. */
    public String getServiceName() {
        return "SHARE_LINK";
    }

    public void share() {
        requestLink();
    }

    /** Asks the signed-in cloud for the public link of the item; onLink gets it. */
    protected final void requestLink() {
        Device device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        if (!(device instanceof CloudDevice) || !AccountManager2.isCloudUserLoggedIn()) {
            reportFailure(new ShareException("User not signed in to cloud", 0));
            return;
        }

        ((CloudDevice) device).shareEntityForUrl(item, new ArrayList<CloudParticipant>(), 8, new Device.UrlCallback() {
            @Override
            public void onUrlResult(final URL url, final Exception ex) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ex != null || url == null) {
                            TagLogger.error(LTAG, "No link for " + item + ": " + ex);
                            reportFailure(ex != null ? ex : new ShareException("No link returned", 0));
                        } else {
                            onLink(url);
                        }
                    }
                });
            }
        });
    }

    /** Puts the link on the clipboard. */
    protected void onLink(URL link) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(item.getTitle(), link.toString()));
        reportSuccess();
    }

    /**
     * Sends the link as text to the app of the package; fails when the app is not there.
     */
    protected final void sendToApp(String packageName, URL link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        if (item.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        }
        intent.putExtra(Intent.EXTRA_TEXT, link.toString());

        if (startActivity(intent)) {
            reportSuccess();
        } else {
            reportFailure(new ShareException(packageName + " is not installed", 0));
        }
    }

    /** Starts the activity from the player's screen (or as a new task); false when none takes it. */
    static boolean startActivity(Intent intent) {
        if (!IMPUtil.canHandleIntent(intent)) {
            return false;
        }

        Activity activity = AppContext.getInstance().getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }
        return true;
    }

    protected final void reportSuccess() {
        report(callback, getServiceName(), item, null);
    }

    protected final void reportFailure(Exception error) {
        report(callback, getServiceName(), item, error);
    }

    /** Tells the callback of the entity shared to the service, or failed with the error. */
    static void report(ActionManager.ActionCompletionCallback callback, String serviceName, MediaEntity entity, Exception error) {
        if (callback == null) {
            return;
        }

        List<MediaEntity> success = new ArrayList<MediaEntity>();
        List<MediaEntity> failed = new ArrayList<MediaEntity>();
        List<Exception> errors = new ArrayList<Exception>();

        if (error == null) {
            success.add(entity);
        } else {
            failed.add(entity);
            errors.add(error);
        }

        callback.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, serviceName, success,
                Collections.<MediaEntity>emptyList(), failed, errors);
    }
}
