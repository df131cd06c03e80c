/*
 * Links cast UI in activities to CastController: it chooses which dialog the cast action opens,
 * adjusts options-menu items to the discovery and connection state, and shows cast errors.
 * Discovery starts in startCastSearch, which registers the manager as a controller listener.
 * onTvStatusChanged then records whether a TV was found, invalidates the options menu of the
 * weakly referenced activity, and stops the search, which also unregisters the listener.
 * updateMenu and prepareCastMenu read the tvFound flag and the live connection state each time the
 * menu is rebuilt. After a connection, handleAppStatus installs a WiFiHandler that stops casting
 * when Wi-Fi drops.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.dialog.DeviceSelectionDialogFragment;
import com.bridato.syncdrive.android.ui.cast.dialog.OneTimeCastUserInfoDialogFragment;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CastInteractionManager implements CastControllerListener {

    protected final CastController castController;
    private final DialogFactory dialogFactory;
    private final WifiConnectionStateListener wifiListener;
    private final FragmentMenuHelper menuHelper;
    private final ApiConfigManager apiConfigManager;
    private final WifiStatusProvider wifiStatusProvider;
    private final IntentFactory intentFactory;
    private final SlideShowDataContainer slideShowData;

    /**
     * Wi-Fi handler installed by handleAppStatus; the field keeps its value after APP_DISCONNECTED
     * removes the handler from the listener.
     */
    Handler handler;
    /**
     * Set by discovery callbacks or setTvFound and read whenever the menu is rebuilt; it keeps its
     * value after the search stops.
     */
    private boolean tvFound;
    /**
     * Changed only through markCastActive and markCastInactive, and read through isCastActive.
     */
    private boolean castActive;
    /**
     * Weak so the singleton does not keep a finished activity alive; cleared after the first menu
     * refresh.
     */
    WeakReference<Activity> activityRef;
    /**
     * Last error dialog, kept so showCastError does not open a second one while it is still
     * showing.
     */
    CustomAlertDialog alertDialog;

    @Inject
    public CastInteractionManager(CastController castController, DialogFactory dialogFactory, WifiConnectionStateListener wifiListener,
            FragmentMenuHelper menuHelper, ApiConfigManager apiConfigManager, WifiStatusProvider wifiStatusProvider, IntentFactory intentFactory, SlideShowDataContainer slideShowData) {
        this.castController = castController;
        this.dialogFactory = dialogFactory;
        this.wifiListener = wifiListener;
        this.menuHelper = menuHelper;
        this.apiConfigManager = apiConfigManager;
        this.wifiStatusProvider = wifiStatusProvider;
        this.intentFactory = intentFactory;
        this.slideShowData = slideShowData;
    }

    public final void showCastDialog(final FragmentActivity activity) {

        // Wi-Fi is checked first, so without it neither the disconnect prompt nor the device
        // picker appears, even while a session is active.
        if (!wifiStatusProvider.isWifiConnected()) {
            showWifiWarning(activity);
        } else if (castController.isConnected()) {
            String showDialogTitle = activity.getString(R.string.cs);
            String dialogMessage = "";
            String contentMessage = "";
            // With a known device the message ends in its quoted name, e.g. a device named Den
            // gives the ct text followed by "Den"?; without a device only the ct text is used.
            if (castController.getDevice() != null) {
                dialogMessage += "\"" + castController.getDevice().getName() + "\"?";
            }
            contentMessage = activity.getString(R.string.ct) + dialogMessage;
            DialogDetails details = new DialogDetails(activity, DialogDetails.MessageType.INFORMATION, showDialogTitle,
                    contentMessage, activity.getString(R.string.ex), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            castController.stopCasting();
                            activity.invalidateOptionsMenu();
                        }
                    }, activity.getString(R.string.co), null);
            DialogFactory.createAlertDialog(details).show();
        } else {
            DialogFactory.showFragment(activity, DeviceSelectionDialogFragment.newInstance());
        }
    }

    public final void showDeviceSelection(final FragmentActivity activity, final DeviceSelectionDialogFragment.DeviceSelectionDialogFragmentListener deviceSelectionDialogFragmentListener) {

        // The callback gets false when Wi-Fi is missing and true when already connected, and in
        // both cases no picker is shown; only the remaining case hands the listener to a new
        // picker fragment.
        if (!wifiStatusProvider.isWifiConnected()) {
            showWifiWarning(activity);
            deviceSelectionDialogFragmentListener.onCastStateChanged(false);
        } else if (castController.isConnected()) {
            deviceSelectionDialogFragmentListener.onCastStateChanged(true);
        } else {
            DialogFactory.showFragment(activity, DeviceSelectionDialogFragment.newInstance(deviceSelectionDialogFragmentListener));
        }
    }

    public final void updateMenu(final Menu menu) {
        // bx is hidden first and only the connected branch shows it again, so it stays hidden in
        // every other state.
        menuHelper.hideMenuItem(menu, R.id.bx);

        // States are checked in order. With the feature off, aC is hidden. A TV found without a
        // connection pins aC with the bT icon and hides gt. A connection shows bx, pins both bx
        // and aC and hides gt. Otherwise gt is pinned and bx and aC go to the overflow.
        if (!apiConfigManager.isSmartTvEnabled()) {
            menuHelper.hideMenuItem(menu, R.id.aC);
        } else if (tvFound && !castController.isConnected()) {
            MenuItem item = menu.findItem(R.id.aC);
            // findItem returns null when the menu has no aC item, and the icon change is then
            // skipped.
            if (item != null) {
                item.setIcon(R.drawable.bT);
            }
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_NEVER, R.id.bx);
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_ALWAYS, R.id.aC);
            menuHelper.hideMenuItem(menu, R.id.gt);
        } else if (castController.isConnected()) {
            menuHelper.showMenuItem(menu, R.id.bx);
            menuHelper.hideMenuItem(menu, R.id.gt);
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_ALWAYS, R.id.bx);
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_ALWAYS, R.id.aC);
        } else {
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_NEVER, R.id.bx);
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_NEVER, R.id.aC);
            FragmentMenuHelper.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_ALWAYS, R.id.gt);
        }
    }

    public final void hideCastItem(final Menu menu) {
        // Hides bx only while not connected; a connected menu is left untouched.
        if (!castController.isConnected()) {
            menuHelper.hideMenuItem(menu, R.id.bx);
        }
    }

    private void showWifiWarning(final FragmentActivity activity) {
        // A warning whose first listener is null and whose second opens the system settings
        // screen; the dialog is owned by the activity and shown through the injected factory.
        CustomAlertDialog wifiWarningAlertDialog = DialogFactory.createAlertDialog(new DialogDetails(activity,
                        DialogDetails.MessageType.WARNING, activity.getString(R.string.tU), activity.getString(R.string.tT),
                        activity.getString(R.string.jY), null, activity.getString(R.string.tV), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        final Intent intent = IntentFactory.createIntentWithAction(Settings.ACTION_SETTINGS);
                        activity.startActivity(intent);
                    }
                })
        );
        wifiWarningAlertDialog.setOwnerActivity(activity);
        dialogFactory.showDialog(activity, wifiWarningAlertDialog);
    }

    public final void removeConnectionListener(CastConnectionStatusListener connectionStatusListener) {
        castController.removeConnectionStatusListener(connectionStatusListener);
    }

    public final void addConnectionListener(CastConnectionStatusListener connectionStatusListener) {
        castController.addConnectionStatusListener(connectionStatusListener);
    }

    public final void showCastError(final FragmentActivity activity, final Error error) {
        // The unbraced inner if belongs to this one: a new dialog appears only when none is
        // showing, a session is active and the slideshow has not started.
        if (!(alertDialog != null && alertDialog.isShowing()))
            if (castController.isConnected() && !slideShowData.getStarted()) {
                String description = activity.getString(R.string.oN);
                // A connection error gets the fixed oN text; any other error shows its own
                // description.
                if (!Error.connectionError.equals(error)) {
                    description = error.getDescription();
                }
                alertDialog = DialogFactory.createAlertDialog(new DialogDetails(activity, DialogDetails.MessageType.ERROR,
                        null, description, activity.getString(R.string.jY),null,null,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }));
                alertDialog.setOwnerActivity(activity);
                dialogFactory.showDialog(activity, alertDialog);
            }
    }

    public final void startCastSearch(Activity activity, int timeout) {
        // Does nothing when the feature is off or a session already exists. The listener is added
        // before discovery starts so TV events from this search reach onTvStatusChanged.
        if (apiConfigManager.isSmartTvEnabled() && !castController.isConnected()) {
            activityRef = new WeakReference<Activity>(activity);
            castController.addControllerListener(this);
            castController.startDeviceSearch(timeout);
        }
    }

    public final void startCastSearch(Activity activity) {
        // Default timeout is 30 * 1000 = 30000, passed to startDeviceSearch as waitTime.
        startCastSearch(activity, 30 * 1000);
    }

    public final void stopCastSearch() {
        // Unregisters before stopping discovery, so later TV events no longer reach
        // onTvStatusChanged.
        if (apiConfigManager.isSmartTvEnabled()) {
            castController.removeControllerListener(this);
            castController.stopDeviceSearch();
        }
    }

    // CastControllerListener
    @Override
    public final void onAppStatusChanged(AppStatus appStatus) {
        // EMPTY
    }

    @Override
    public final void onTvStatusChanged(TVStatus status) {

        // TV_FOUND records the find, refreshes the menu and ends the search, which removes this
        // listener, so no further discovery events arrive until startCastSearch runs again;
        // TV_NOT_FOUND acts only if a TV had been found, and TV_LOST changes nothing.
        switch (status) {
        case TV_FOUND:
            tvFound = true;
            refreshMenu();
            stopCastSearch();
            break;
        case TV_NOT_FOUND:
            if (tvFound) {
                refreshMenu();
                tvFound = false;
                stopCastSearch();
            }
            break;
        default:
            //NOTHING TO DO
            break;
        }
    }

    private void refreshMenu() {
        // Expects startCastSearch to have set activityRef. The reference is cleared after one
        // invalidation, so a later refresh in the same search does nothing.
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.invalidateOptionsMenu();
            activityRef.clear();
        }
    }


    @Override
    public final void onMediaEvent(MediaEvent mediaEvent, Device device) {

    }

    @Override
    public final void onError(Error error) {

    }

    public final void prepareCastMenu(FragmentActivity activity, Menu menu) {
        // While a TV is known, the one-time info dialog appears on the first call; the flag in the
        // cast_pref preferences is written asynchronously with apply and suppresses the dialog on
        // later calls.
        if(tvFound)
        {
            final SharedPreferences pref = activity.getSharedPreferences("cast_pref", Context.MODE_PRIVATE);
            final boolean castInfoDialogShown = pref.getBoolean("cast_dialog_notification_shown", false);
            if(!castInfoDialogShown)
            {
                DialogFactory.showFragment(activity, OneTimeCastUserInfoDialogFragment.newInstance());
                pref.edit().putBoolean("cast_dialog_notification_shown", true).apply();
            }
        }
        // The menu is updated on every call, whether or not the info dialog was shown.
        updateMenu(menu);
    }

    public final void setTvFound(boolean tvFound) {
        this.tvFound = tvFound;
    }

    public static boolean hasCastMenuItem(Menu menu) {
        return menu.findItem(R.id.aC) != null;
    }

    public final boolean isCastActive()
    {
        return castActive;
    }

    public final void markCastActive()
    {
        castActive = true;
    }
    public final void markCastInactive()
    {
        castActive = false;
    }

    /**
     * Each APP_CONNECTED replaces any registered handler with a new one. APP_DISCONNECTED removes
     * the current one.
     */
    public final void handleAppStatus(CastControllerListener.AppStatus status)
    {
        // APP_ERROR leaves any installed handler in place. The old handler is removed before a new
        // one is added, so two handlers installed here never react to Wi-Fi changes at the same
        // time.
        if(AppStatus.APP_CONNECTED == status)
        {
            if (handler != null)
            {
                wifiListener.removeHandler(handler);
            }
            // The no-argument Handler binds to the looper of the thread that calls
            // handleAppStatus, and its messages are handled on that thread.
            handler = new WiFiHandler();
            wifiListener.addHandler(handler);
        }
        else if(AppStatus.APP_DISCONNECTED == status && handler != null)
        {
            wifiListener.removeHandler(handler);
        }

    }

    /**
     * Inner, non-static class so it can reach castController; each message carries a network type
     * in what and a DetailedState name string in obj.
     */
    protected class WiFiHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            final int event = msg.what;
            final String state = (String)msg.obj;

            // Casting stops only when what equals ConnectivityManager.TYPE_WIFI and obj equals
            // "DISCONNECTED", the enum's name. A disconnect of another network type, or any other
            // Wi-Fi state, is ignored.
            if (state.equals(NetworkInfo.DetailedState.DISCONNECTED.toString()) &&
                    ConnectivityManager.TYPE_WIFI == event)
            {
                castController.stopCasting();
            }

            super.handleMessage(msg);
        }
    };

}
