/*
 * Reacts to connectivity changes by telling the user about a network switch, either as a timed
 * toast notice or as a question about continuing on mobile data while supplied Pauseable work is
 * held. onConnected maps the connection type to a WifiDialogType and calls show. show first
 * dismisses whatever differs from the new type, then displays at once if a host activity is
 * started and notifications are allowed, or otherwise records the type as a pending request. State
 * such as dialogType, request, infoTask, question and pauseables is shared between the
 * connectivity callback, UI-thread runnables and the toast task under the static lock. register
 * must be called before callbacks arrive, and onActivityStarted supplies the host for display.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Pauseable;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomWifiAlertDialog;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through the injector, so register, the activity callbacks and show all
 * act on the same dialog state.
 */
@Singleton
public class NetworkSwitchingDialogs implements ConnectivityState.Listener {

    /**
     * Shared by the connectivity callback and the UI-thread runnables. The same thread may take it
     * again, so nested synchronized blocks on it are re-entrant.
     */
    static final Object lock = new Object();

    /**
     * Starts true; while false, show only records a pending request instead of displaying
     * anything.
     */
    private boolean allowNotifications = true;
    /**
     * The dialog shown or pending; WIFI_DIALOG_EMPTY means neither. New requests are compared
     * against it so the same type is not shown twice.
     */
    private WifiDialogType dialogType = WifiDialogType.WIFI_DIALOG_EMPTY;
    /**
     * Non-null marks dialogType as pending, stored while nothing could be displayed; the object
     * carries no data.
     */
    private DialogRequest request;
    /**
     * Host for dialogs; set to null by onActivityStopped only for this same activity.
     */
    private BaseActivity activity;
    /**
     * Finished when the question dialog is dismissed; set only by finishOnClose.
     */
    private BaseActivity closingActivity;
    /**
     * The running toast task; show notifies it to end its wait early when its notice is replaced,
     * and the task nulls it in clearState.
     */
    private SwitchingInfoTask infoTask;
    /**
     * The mobile question once built; it is read and cleared from SwitchingQuestion's UI
     * runnables.
     */
    SwitchingQuestion question;

    /**
     * Work held while the mobile question is open. It is created lazily and set back to null after
     * resume or cancel, so null means nothing is held.
     */
    private List<Pauseable> pauseables;
    /**
     * volatile because onConnected and isListening may read it on a thread other than the one
     * calling register or unregister.
     */
    private volatile boolean registered;

    /**
     * toString returns the same text as each constant's name, which is what the log output shows.
     */
    public enum WifiDialogType {
        WIFI_SWITCHING_TO_WIFI("WIFI_SWITCHING_TO_WIFI"), WIFI_SWITCHING_TO_MOBILE(
                "WIFI_SWITCHING_TO_MOBILE"), WIFI_SWITCHING_TO_MOBILE_QUESTION(
                "WIFI_SWITCHING_TO_MOBILE_QUESTION"), WIFI_DIALOG_EMPTY("WIFI_DIALOG_EMPTY");

        private final String value;

        private WifiDialogType(String name) {
            value = name;
        }

        public final String toString() {
            return value;
        }
    }

    private final ToastFactory toastFactory;

    final Log log;
    private final LooperUtils looperUtils;
    private final ConnectivityState connectivityState;

    private static class DialogRequest {
    }

    @Inject
    public NetworkSwitchingDialogs(Log log, LooperUtils looperUtils, ConnectivityState connectivityState, ToastFactory toastFactory) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.connectivityState = connectivityState;
        this.toastFactory = toastFactory;
    }

    public final void register() {
        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "init()");
        // Repeated calls add the listener only once.
        if (!registered) {
            connectivityState.addListener(this);
            registered = true;
        }
    }

    /**
     * Clears the flag before removing the listener, so an onConnected already in flight is
     * suppressed. The listener is removed even if it was never added.
     */
    public final void unregister() {
        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "exit()");
        registered = false;
        connectivityState.removeListener(this);
    }

    /**
     * show displays dialogs only while this activity is non-null and allowNotif is true.
     */
    public final void onActivityStarted(BaseActivity activity, boolean allowNotif) {
        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "onActivityStarted(0x%h), %b", activity, allowNotif);
        this.activity = activity;
        allowNotifications = allowNotif;
    }

    public final void onActivityStopped(BaseActivity activity) {

        // Compared by identity, so a late stop of an older activity, after a newer one has
        // started, keeps the new host.
        if (this.activity == activity) {
            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "onActivityStopped(0x%h): ok", activity);
            this.activity = null;
        } else {
            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "onActivityStopped(0x%h): ignored", activity);
        }
    }

    @Override
    public final void onDisconnected() {
        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "onDisconnected()");
    }

    @Override
    public final void onConnected(int connectionType) {

        // While unregistered, callbacks are only logged.
        if (registered) {

            WifiDialogType newDialogType;

            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "> onConnected()");
            // TYPE_WIFI maps to the wifi notice, and TYPE_MOBILE maps to the mobile notice unless
            // the question is current, which is kept so it is not replaced. Any other type returns
            // with no change.
            switch (connectionType) {
                case ConnectivityManager.TYPE_WIFI:
                    newDialogType = WifiDialogType.WIFI_SWITCHING_TO_WIFI;
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "\tWifiDialogType.WIFI_SWITCHING_TO_WIFI");
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    if (WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION == dialogType) {
                        newDialogType = WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION;
                        log.error("gui.dialogs.NetworkSwitchingDialogs", "\tWifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION");
                    } else {
                        newDialogType = WifiDialogType.WIFI_SWITCHING_TO_MOBILE;
                        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "\tWifiDialogType.WIFI_SWITCHING_TO_MOBILE");
                    }
                    break;

                default:
                    log.warn("gui.dialogs.NetworkSwitchingDialogs", "< onConnected(): unsupported network type");
                    return;
            }

            // Nothing happens when the mapped type equals the current one, so repeated callbacks
            // for the same network do not restart the toast. On a change, held work is resumed
            // first; for example, a pending question replaced by the wifi notice lets the paused
            // work continue.
            synchronized (lock) {
                if (dialogType != newDialogType) {
                    if (pauseables != null) {
                        resumePauseables();
                    }
                    // Only the two notice types get here, because the question type is chosen only
                    // when it is already current and therefore unchanged, so the null pauseable is
                    // never rejected.
                    show(newDialogType, null);
                }
            }

            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "< onConnected()");

        } else {
            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "onConnected(): suppressed");
        }
    }

    /**
     * Returns false for a null type, for WIFI_DIALOG_EMPTY, and for a question with no pauseable.
     * Otherwise it returns true, whether the dialog was displayed or stored as pending.
     */
    public final boolean show(WifiDialogType newDialogType, Pauseable pauseable) {

        if (newDialogType == null) {
            log.warn("gui.dialogs.NetworkSwitchingDialogs", "Show(dialogType=null): false");
            return false;
        }

        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "show(%s)", newDialogType);

        synchronized (lock) {

            switch (newDialogType) {
                case WIFI_SWITCHING_TO_WIFI:
                    // Moving to wifi releases held work at once.
                    if (pauseables != null) {
                        resumePauseables();
                    }
                    break;

                case WIFI_SWITCHING_TO_MOBILE:
                    // Same rule as in onConnected: a pending question wins over the plain mobile
                    // notice.
                    if (WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION == dialogType) {
                        newDialogType = WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION;
                        log.error("gui.dialogs.NetworkSwitchingDialogs", "dialogType -> WIFI_SWITCHING_TO_MOBILE_QUESTION");
                    }
                    break;

                case WIFI_SWITCHING_TO_MOBILE_QUESTION:
                    // The pauseable is recorded and paused before anything is displayed. A
                    // pauseable passed twice is added twice.
                    if (pauseable != null) {
                        if (pauseables == null) {
                            pauseables = new ArrayList<>();
                        }
                        pauseables.add(pauseable);
                        pauseable.requestPause(2);

                    } else {
                        log.warn("gui.dialogs.NetworkSwitchingDialogs", "\tfalse, pauseable==null");
                        return false;
                    }
                    break;

                default:
                    log.warn("gui.dialogs.NetworkSwitchingDialogs", "\tfalse, unhandled case");
                    return false;

            }

            // A changed type dismisses the current one first: the toast task is woken and dropped,
            // a visible question is dismissed, and the state returns to empty, which also drops a
            // pending request.
            if (dialogType != newDialogType) {

                if (WifiDialogType.WIFI_DIALOG_EMPTY != dialogType) {
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "dismiss()");

                    synchronized (lock) {
                        if (null != infoTask) {
                            // notify needs the task's own monitor, the same one its doInBackground
                            // waits on.
                            synchronized (infoTask) {
                                infoTask.notify();
                            }
                            infoTask = null;
                        }

                        if (question != null && question.isShowing()) {
                            question.dismiss();
                            question = null;
                        }

                        request = null;
                        dialogType = WifiDialogType.WIFI_DIALOG_EMPTY;
                    }
                }
            } else {
                log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "\trequest for the same dialog");
            }

            // With a host and notifications allowed the dialog is displayed now; otherwise it is
            // stored as pending below.
            if (activity != null && allowNotifications) {

                // Resetting a pending request makes the next check always differ. For example,
                // MOBILE is stored while no activity exists, and a later show(MOBILE) with an
                // activity skips dismissal because the types match, resets here, and then starts
                // the toast.
                if (request != null) {
                    dialogType = WifiDialogType.WIFI_DIALOG_EMPTY;
                    request = null;
                }

                if (dialogType != newDialogType) {
                    switch (newDialogType) {

                        case WIFI_SWITCHING_TO_WIFI:
                        case WIFI_SWITCHING_TO_MOBILE:
                            // Set before the task is built, because onPreExecute picks its message
                            // from dialogType.
                            dialogType = newDialogType;

                            infoTask = new SwitchingInfoTask(log, looperUtils, toastFactory);
                            infoTask = new SwitchingInfoTask(log, looperUtils, toastFactory);
                            infoTask.execute(new Void[0]);
                            break;

                        case WIFI_SWITCHING_TO_MOBILE_QUESTION:
                            dialogType = newDialogType;

                            // SwitchingQuestion captures the current activity as its owner when
                            // constructed.
                            question = new SwitchingQuestion();
                            question.show();
                            break;

                        default:
                            break;
                    }
                } else {
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "\tnothing to do");
                }

            } else {

                // Stored together with request, so a later show with an activity shows it and
                // finishOnClose sees it as pending.
                dialogType = newDialogType;

                request = new DialogRequest();
                log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "\tnew DialogRequest(), mActivity=0x%h, mAllowNotifications=%b", activity,
                        allowNotifications);
            }

            return true;
        }
    }

    /**
     * Resumes every held item and drops the list, doing nothing when none are held. Called on Yes,
     * on moving to wifi, and when onConnected changes the type.
     */
    public final void resumePauseables() {
        if (pauseables != null) {
            for (Pauseable pauseable : pauseables) {
                pauseable.requestResume(2);
            }
            pauseables.clear();
            pauseables = null;
        }
    }

    /**
     * Calls cancelAll2 on each held item, then drops the list; used when the question is answered
     * No or cancelled.
     */
    public final void unpausePauseables() {
        if (pauseables != null) {
            for (Pauseable pauseable : pauseables) {
                pauseable.cancelAll2();
            }
            pauseables.clear();
            pauseables = null;
        }
    }

    /**
     * Returns true only for an UploadDownloadStatusActivity while a mobile question is pending but
     * not yet built. That activity is then finished by dismiss. Otherwise returns false.
     */
    public final boolean finishOnClose(BaseActivity activity) {

        boolean result = false;

        if (activity != null && activity instanceof UploadDownloadStatusActivity) {

            // question == null here means the question was requested but never built, as when it
            // was stored as pending while no activity could display it.
            if (WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION == dialogType &&
                    question == null) {
                if (request != null) {
                    closingActivity = activity;
                    result = true;
                } else {
                    log.warn("gui.dialogs.NetworkSwitchingDialogs", "finishOnClose(): false, mDialogRequest == null");
                    return result;
                }
            }

            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs", "finishOnClose(): %b", result);
        } else {
            log.warn("gui.dialogs.NetworkSwitchingDialogs", "finishOnClose(): false, invalid argument");
        }

        return result;
    }

    @Override
    public final boolean isListening() {
        return registered;
    }

    /**
     * Wraps a CustomWifiAlertDialog for the current activity. All three of its listeners dismiss
     * it under the lock; Yes then resumes the held work, while No and cancel call cancelAll2 on
     * it.
     */
    class SwitchingQuestion {

        CustomWifiAlertDialog dialog;
        /**
         * Captured once, so dismiss posts to the activity that built the dialog even if activity
         * has since changed or become null.
         */
        private final BaseActivity ownerActivity = activity;

        public SwitchingQuestion() {
            View.OnClickListener yesListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "onClick(Yes)");
                    synchronized (lock) {
                        dismiss();
                        resumePauseables();
                    }
                }
            };

            View.OnClickListener noListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "onClick(No)");
                    synchronized (lock) {
                        dismiss();
                        unpausePauseables();
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "onCancel()");
                    synchronized (lock) {
                        dismiss();
                        unpausePauseables();
                    }
                }

            };

            // activity is non-null here because show builds a question only after checking for a
            // host.
            dialog = new CustomWifiAlertDialog(activity, log, activity, WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION,
                    yesListener,
                    noListener,
                    cancelListener);

        }

        /**
         * Posts the display to the UI thread; if question was cleared before the runnable runs,
         * the dialog is not shown.
         */
        public void show() {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (lock) {
                        if (question != null) {
                            log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "show(): ok");
                            dialog.show();
                        } else {
                            log.error("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "show(): skipped");
                        }
                    }
                }
            });
        }

        /**
         * Runs on the owner's UI thread. State is reset only if this is still the current
         * question, so dismissing an old one cannot clear a newer one. An activity marked by
         * finishOnClose is finished here and the mark is dropped.
         */
        public final void dismiss() {
            ownerActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    synchronized (lock) {
                        log.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingQuestion", "dismiss()");
                        dialog.dismiss();
                        if (question == SwitchingQuestion.this) {
                            question = null;
                            dialogType = WifiDialogType.WIFI_DIALOG_EMPTY;
                        }

                        if (closingActivity != null) {
                            closingActivity.finish();
                            closingActivity = null;
                        }
                    }
                }
            });
        }

        public final boolean isShowing() {
            return dialog.isShowing();
        }
    }

    /**
     * Shows the toast for the current notice type, keeps that notice current for up to three
     * seconds on a background thread, then clears the state whether it completes or is cancelled.
     */
    private class SwitchingInfoTask extends AsyncTask {

        private final ToastFactory toastFactory;

        public SwitchingInfoTask(Log log, LooperUtils loopUtils, ToastFactory toastFactory) {
            super(log, loopUtils);
            this.toastFactory = toastFactory;
            // Stores itself as current, so the check in doInBackground and the identity check in
            // clearState see this task.
            infoTask = this;
        }

        @Override
        protected void onPreExecute() {
            mLog.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "mSwitchingInfoTask.onPreExecute()");

            // Only the two notice types reach here from show.
            int resId = -1;
            switch (dialogType) {
                case WIFI_SWITCHING_TO_WIFI:
                    resId = R.string.network_switched_to_wifi;
                    break;

                case WIFI_SWITCHING_TO_MOBILE:
                    resId = R.string.network_switched_to_mobile;
                    break;

                default:
                    mLog.warn("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "\tunhandled case");
                    break;
            }
            toastFactory.makeTextFromResource(resId, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            try {
                synchronized (this) {
                    // A null infoTask means a dismissal already ran before the background step, so
                    // the wait is skipped.
                    if (infoTask != null) {
                        // Waits up to three seconds or until notified on dismiss
                        synchronized (this) {
                            // Returns after 3000 ms, or earlier when show calls notify on this
                            // task.
                            this.wait(3000);
                        }
                    } else {
                        mLog.warn("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "doInBackground(): mSwitchingInfoTask is null, skipping wait()!");
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; the task still returns normally.
                mLog.warn("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "doInBackground(): InterruptedException");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            mLog.verboseFormat("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "onPostExecute()");
            // Runs after the wait ends, by timeout or by notify.
            clearState();
        }

        @Override
        protected void onCancelled() {
            mLog.warn("gui.dialogs.NetworkSwitchingDialogs.SwitchingInfoTask", "onCancelled()");
            clearState();
        }

        private void clearState() {
            synchronized (lock) {
                // Resets only while this task is still current. For example, if a question
                // replaces the wifi notice, the old task's clearState finds infoTask no longer
                // equal to itself and leaves the question in place.
                if (infoTask == this) {
                    dialogType = WifiDialogType.WIFI_DIALOG_EMPTY;
                    infoTask = null;
                }
            }
        }
    }
}
