/*
 * An image button that reflects the cast state and opens the matching cast dialog. On
 * construction, unless it is in the layout editor or casting is disabled in config, it takes its
 * initial connected state from ChromeController, sets its visibility, installs a click handler and
 * subscribes to five notifications. handleNotification routes those notifications to visibility
 * updates, icon changes and the connecting animation. The origin field picks dark or light
 * drawables and decides whether dialogs get the gallery flag. The connected, inBackground and
 * origin fields are shared by these paths, and setOriginLocation and setEnabled redraw the icon
 * after changing state.
 */
package com.altarel.IMP.ui.chromecast;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

public class ChromeDevicePickerButton extends ImageButton implements NotificationObserver
{
    /**
     * Keeps track of whether we are in connected state or not.
     */
    private boolean connected = false;

    /**
     * Selects the icon set and the dialog variant.
     */
    private CCButtonOrigin origin = CCButtonOrigin.MEDIA_BROWSER;

    /**
     * This button should not be visible when in background.
     */
    private boolean inBackground = false;
    
    /**
     * Blocks the delayed instruction dialog when true.
     */
    private boolean instructionShown = false;
    
    /**
     * Contains a reference to the "connecting" animation.  Whenever chromecast is connecting we must start
     * and stop the animation programatically.
     */
    private AnimationDrawable connectingAnimation = null;

    public ChromeDevicePickerButton(Context context) {
        super(context);
        initialize();
    }

    public ChromeDevicePickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChromeDevicePickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    /**
     * All three constructors funnel here, so each instance sets up its click handler and
     * subscriptions once.
     */
    private void initialize() {
        // skip setup in the layout editor
        if (isInEditMode())
            return;
        
        // make sure config is enabled
        if (ConfigManager2.getConfig().isChromecastEnabled() == false) {
            // With casting disabled, the button stays GONE and registers no observers.
            this.setVisibility(GONE);
        } else {
            // Start in connected state if a device is already selected.
            if (ChromeController.getInstance().getCurrentDevice() != null) {
                connected = true;
            }

            // updateVisibility can reset connected to false when no route is available, so the
            // icon below is chosen only after it runs.
            updateVisibility();
            
            if (connected) {
                // Only the connected icon is set here. Otherwise the button keeps its existing
                // drawable, or the off icon that updateVisibility set while hiding.
                setImageResource((origin.isGalleryOrigin() ? R.drawable.cast_on_dark : R.drawable.cast_on));
            }

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With an active current device and a media item whose device (looked up by
                    // device ID through getDeviceByName) has state 3, the control dialog opens.
                    // With an active device but no item, no such device or another state, the
                    // options dialog opens. Without an active device, the route picker opens.
                    // Gallery origins pass true to both the control dialog and the route picker.
                    if (ChromeController.getInstance().hasActiveDevice() &&
                            ChromeController.getInstance().getCurrentDevice() != null) {
                        if (ChromeController.getInstance().getMediaItem() != null) {
                            String deviceID = ChromeController.getInstance().getMediaItem().getDeviceID();
                            Device device = DeviceManager.getInstance().getDeviceByName(deviceID);
                            if (device != null && device.getState() == 3) {
                                ChromeController.getInstance().showControlDialog(view, origin.isGalleryKind());
                            } else {
                                ChromeController.getInstance().showOptionsDialog(view);
                            }
                        } else {
                            ChromeController.getInstance().showOptionsDialog(view);
                        }
                    } else {
                        ChromeController.getInstance().showRoutePicker(view, origin.isGalleryKind());
                    }
                }
            });

            NotificationCenter.getInstance().addObserver(this,
                    "cddco");
            NotificationCenter.getInstance().addObserver(this,
                    "cddgo");
            NotificationCenter.getInstance().addObserver(this,
                    "ccdc");
            NotificationCenter.getInstance().addObserver(this,
                    "ccccdc");
            NotificationCenter.getInstance().addObserver(this,
                    "chrome_connecting");
        }
    }

    /**
     * Updates the visibility of the Cast button.
     */
    public void updateVisibility() {
        // The button is visible only when config enables casting, ChromeController reports an
        // available route, and the button is not marked as in background.
        if (ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().isRouteAvailable()
                && !inBackground) {
            this.setVisibility(VISIBLE);
            // Show the instruction dialog if needed.
            if (CastInstructionDialog.isCastSupported() == false) {
                // Defer the instruction while another dialog is active.
                if (ViewController.getActiveDialog() != null) {
                    // Posts "notificationShowInstructionView" with this button as the payload
                    // instead of showing the dialog directly, leaving the deferred display to
                    // observers of that name.
                    NotificationCenter.getInstance().postNotification("notificationShowInstructionView", null, this);
                } else {
                    showInstructionDelayed();
                }
            }
        } else {
            // When hiding, we force connected state to Off.
            connected = false;
            // Hiding also draws the off icon, so the button looks disconnected if it reappears
            // before any connection notification arrives.
            setHighlightIcon(false);
            this.setVisibility(GONE);
        }
    }

    /**
     * Shows the instruction dialog after a delay.
     */
    public void showInstructionDelayed() {
        // Scheduling needs unsupported cast, an available route and instructionShown still false.
        if (CastInstructionDialog.isCastSupported() == false &&
                ChromeController.getInstance().isRouteAvailable() && instructionShown == false) {
            // A Handler built without a Looper argument binds to the calling thread's looper, so
            // this must be called on a thread that has one. The runnable runs on that thread after
            // 400 ms.
            Handler handler = new Handler();
            Runnable displayInstructionRunnable = new Runnable() {
                @Override
                public void run() {
                    // Only show the instruction when no other dialog is active.
                    if (ViewController.getActiveDialog() == null) {
                        // Checked again when the runnable runs, because a dialog may have opened
                        // during the 400 ms delay.
                        CastInstructionDialog.getInstance().showModal(null);
                    }
                }
            };
            handler.postDelayed(displayInstructionRunnable, 400);
        }
    }

    @Override
    public void handleNotification(String notificationName, Object object, Object data) {
        // Every notification is ignored while casting is disabled in config.
        if (ConfigManager2.getConfig().isChromecastEnabled()) {
            if (notificationName == "cddco" ||
                    notificationName == "cddgo") {
                TagLogger.debug("RP-ChromeCast", "I'm deciding if I should show the device picker");

                // Device discovery changes re-evaluate visibility only when config allows showing
                // context in the player.
                if (ConfigManager2.getConfig().shouldShowContextInPlayer()) {
                    updateVisibility();
                }
            } else if (notificationName == "ccdc") {
                onSessionChanged(object);
            } else if (notificationName == "ccccdc") {
                onConnectionChanged(object);
            } else if (notificationName == "chrome_connecting") {
                startConnectingAnimation();
            } else if (notificationName == "activity.active_page_did_change") {
                // Removing the observer on first delivery makes this a one-shot trigger. No code
                // in this class subscribes to this name.
                NotificationCenter.getInstance().removeObserver(this,
                        "activity.active_page_did_change");

                this.showInstructionDelayed();
            }
        }
    }

    /**
     * Called when the session changes; stops the connecting animation and refreshes the icon.
     */
    private void onSessionChanged(Object data) {
        // connectingAnimation stays null until the first "chrome_connecting" notification. It is
        // stopped here but kept. The connected field is left unchanged, so a later refreshIcon
        // uses the value last set by onConnectionChanged.
        if (connectingAnimation != null) {
            connectingAnimation.stop();
        }

        setHighlightIcon(ChromeController.getInstance().hasActiveDevice());
    }

    /**
     * Called when the connection changes; a non-null value means a device is connected.
     */
    private void onConnectionChanged(Object data) {
        // Example: a device object as the payload sets connected to true and draws the on icon,
        // while a null payload sets false and draws the off icon.
        connected = (data != null);
        setHighlightIcon(connected);
    }

    /**
     * Sets the highlighted icon state (Enabled), reflecting whether a device is connected or not.
     *
     */
    private void setHighlightIcon(boolean highlight) {
        // The off state has three icons. Gallery origins use the dark off icon, or its disabled
        // variant when the button is disabled. Other origins use the light off icon whatever the
        // enabled state.
        if (highlight) {
            setImageResource((origin.isGalleryOrigin() ? R.drawable.cast_on_dark : R.drawable.cast_on));
        } else {
            setImageResource((origin.isGalleryOrigin() ?
                    (this.isEnabled() ? R.drawable.cast_off_dark : R.drawable.cast_off_dark_disabled):R.drawable.cast_off));
        }
    }

    public void setOriginLocation(CCButtonOrigin location) {
        origin = location;
        refreshIcon();
    }

    private void refreshIcon() {
        setHighlightIcon(connected);
    }

    private void startConnectingAnimation() {
        setImageResource((origin.isGalleryOrigin() ? R.drawable.cc_connecting_dark : R.drawable.cc_connecting_light));
        // getDrawable returns the drawable just loaded by setImageResource. Both connecting
        // resources must be AnimationDrawable, or this cast throws ClassCastException.
        connectingAnimation = (AnimationDrawable)getDrawable();
        connectingAnimation.start();
    }

    /**
     * Only stores the flag. It takes effect at the next updateVisibility call.
     */
    public void setPickerButtonInBackground(boolean enable) {
        this.inBackground = enable;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The icon is redrawn because the gallery off icon depends on isEnabled.
        super.setEnabled(enabled);
        refreshIcon();
    }
}
