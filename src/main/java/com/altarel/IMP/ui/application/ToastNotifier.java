/*
 * Shows long, vertically centred toasts built from toast_layout, except while the app is
 * suspended. The singleton registers for "app.suspending" and "app.resumed" notifications when it
 * is created. Suspending blocks toasts and sets notifyEnabled from the "notify_when_interrupted"
 * preference; resuming allows toasts again and clears notifyEnabled. Toasts are posted through
 * AppContext.runOnActivity, so none appear when no activity is set, and the suspended flag is
 * checked again when the post runs. releaseInstance removes the observers and clears the
 * singleton.
 */
package com.altarel.IMP.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

public final class ToastNotifier implements NotificationObserver {

    private static ToastNotifier instance = null;
    private boolean notifyEnabled = false;
    private boolean suspended = false;
    /**
     * Read when the object is constructed, so AppContext must already hold the application.
     */
    private Context context = AppContext.getInstance().getApplicationContext();

    private int toastCount = 0;

    private ToastNotifier() {
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
    }

    public static synchronized ToastNotifier getInstance() {
        if (instance == null) {
            instance = new ToastNotifier();
        }

        return instance;
    }

    /**
     * Unlike showToast, there is no empty-text check here, and an unknown resource id makes the
     * lookup throw.
     */
    public synchronized void showResourceToast(final int textResource) {
        if(!isSuspended()) {
            String text = context.getResources().getString(textResource);
            displayToast(text);
        }
    }

    public synchronized void showToast(final String text) {
        if (isSuspended() || text == null || text.length() <= 0) {
            return;
        }
        displayToast(text);
    }

    /**
     * Applies the same checks as showToast, only in a different order.
     */
    public synchronized void showMessage(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (isSuspended()) {
            return;
        }
        displayToast(message);
    }


    private void displayToast(final String text) {
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because a suspend notification can arrive
                // between posting and running.
                if (!isSuspended()) {
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.toast_layout, null);
                    TextView textView = (TextView)view.findViewById(R.id.text);
                    textView.setText(text);

                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.show();
                }
            }
        });
    }

    @Override
    public final void handleNotification(String name, Object param1, Object param2) {
        if (name.equals("app.suspending")) {
            setSuspended (true);
            // notifyEnabled follows the preference only while suspended, and resuming resets it to
            // false.
            setNotifyEnabled(isNotifyPreferenceEnabled());
        } else if (name.equals("app.resumed")) {
            setSuspended(false);
            setNotifyEnabled(false);
        }
    }

    // implementation

    public synchronized void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public synchronized boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    // Cleanup

    private static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Any exception raised while unregistering is swallowed.
     */
    public static void releaseInstance() {
        if (instance != null) {
            try {
                instance.unregister();
            }
            catch (Exception e) {
            }
        }
    }

    private void unregister() {
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");

        // Runs last, after both observers are removed, so the next getInstance builds and
        // registers a fresh instance.
        clearInstance();
    }

    // private utilities

    private boolean isNotifyPreferenceEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
        // Defaults to true when the preference has never been set.
        boolean notifyEnabled = sp.getBoolean("notify_when_interrupted", true);
        return notifyEnabled;
    }
}
