package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

/**
 * Dialog showing the chromecast volume while it is changed
 */
public final class VolumeDialogController extends ViewController
{
    private double volume;
    private SeekBar volumeSeekBar;
    private Handler dismissHandler;

    //Tracks whether the dialog is currently shown
    private boolean showing = false;

    /**
     * At most one dialog is tracked at a time. applyVolume reuses it only while it is showing.
     */
    private static VolumeDialogController instance;

    /**
     * Show the dialog (if it's not already visible) and
     * increase the volume by 5%
     */
    public static void increaseVolume()
    {
        //Increase the volume by 5%
        try
        {
            // Clamped to 1.0, so 0.97 becomes 1.0 rather than 1.02. If ChromeController throws,
            // the error is only logged and no dialog appears.
            double newVolume = Math.min(1.0, ChromeController.getInstance().getVolume() + 0.05);
            ChromeController.getInstance().setVolume(newVolume);
            applyVolume(newVolume);
        }
        catch (Exception e)
        {
            TagLogger.error("RP-ChromeCast", "incrementing volume failed", e);
        }
    }

    /**
     * Show the volume dialog (if its not already showing) and decrease the chromecast's
     * volume by 5%
     */
    public static void decreaseVolume()
    {
        //Decrease the volume by 5%
        try
        {
            double newVolume = Math.max(0, ChromeController.getInstance().getVolume() - 0.05);
            ChromeController.getInstance().setVolume(newVolume);
            applyVolume(newVolume);
        }
        catch (Exception e)
        {
            TagLogger.error("RP-ChromeCast", "decrementing volume failed", e);
        }
    }

    /**
     * Show the volume dialog without modifying the chromecast's current volume
     */
    public static void showVolumeDialog()
    {
        // There is no try block here, so exceptions from ChromeController reach the caller.
        applyVolume(ChromeController.getInstance().getVolume());
    }

    private static void applyVolume(double volume)
    {
        if (instance != null && instance.showing)
        {
            instance.setVolume(volume);
        }
        else
        {
            // When the dialog is not showing, a new controller replaces the old one instead of
            // reopening it.
            instance = new VolumeDialogController();
            instance.showWithVolume(volume);
        }
    }

    /**
     * Show the volume dialog with the specified initial volume
     * @param volume
     */
    private void showWithVolume(double volume)
    {
        showing = true;
        this.volume = volume;
        showModal(null);
        scheduleAutoDismiss();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
    
    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Clearing the flag here makes the next volume change create a fresh dialog. Canceling the
        // timer stops a stale dismiss from running later.
        showing = false;
        cancelAutoDismiss();
        super.onDismiss(dialog);
    }
    
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
 
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup container = (ViewGroup) getView();
        // The content is rebuilt so that the layout for the new configuration is inflated.
        container.removeAllViewsInLayout();
        
        container.addView(initUI(inflater, container, null));
    }

    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.volume_dialog, container, false);
        volumeSeekBar = (SeekBar) v.findViewById(R.id.volume_progress);

        //Set the progress seek bar to show volumeSetting percentage
        volumeSeekBar.setMax(0);
        volumeSeekBar.setMax(100);
        // The value is truncated, not rounded: 0.57 * 100.0 is 56.99..., which shows as 56.
        volumeSeekBar.setProgress((int) (volume*100.0));


        //Nothing in the dialog is interactive so disable the seek bar. The thumb offset
        //is saved and re-applied after setting a custom thumb
        int thumbOffset = volumeSeekBar.getThumbOffset();
        Drawable thumb = v.getResources().getDrawable(R.drawable.seek_thumb);
        volumeSeekBar.setThumb(thumb);
        volumeSeekBar.setThumbOffset(thumbOffset);
        volumeSeekBar.setEnabled(false);

        return v;
    }

    @Override
    public final int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_Dialog;
    }


    /**
     * Update the displayed volume
     * @param newVolume - The new volume
     */
    public final void setVolume(double newVolume)
    {
        volume = newVolume;
        // This requires the content view to exist, because volumeSeekBar is assigned in
        // onCreateContentView.
        volumeSeekBar.setProgress((int) (100.0*volume));

        //Reschedule the autodismissal of the dialog
        cancelAutoDismiss();
        scheduleAutoDismiss();
    }

    /**
     * Schedule the dialog to be automatically dismissed after 3 seconds
     */
    private void scheduleAutoDismiss()
    {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the UI thread.
        dismissHandler = new Handler();
        dismissHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Clear the showing flag before actually dismissing the dialog
                showing = false;
                dismiss();
            }
        }, 3000);
    }

    /**
     * Cancel any previously scheduled call to dismiss() on the dialog
     */
    private void cancelAutoDismiss()
    {
        if (dismissHandler != null)
        {
            // A null token removes every pending callback, including the scheduled dismiss.
            dismissHandler.removeCallbacksAndMessages(null);
            dismissHandler = null;
        }
    }

    /**
     * Consume volume up/down button events for as long as this
     * dialog is visible
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the dialog has focus, volume keys change the cast volume instead of the device
        // volume. Other keys go to the superclass.
        boolean handled = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                decreaseVolume();
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                increaseVolume();
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
