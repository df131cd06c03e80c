/*
 * Builds its view in the constructor and sends every click through one listener, the dialog
 * itself, which maps the tapped view's id to a single CastController call; the dialog keeps no
 * playback state of its own, so what each button does rests wholly on the controller.
 */
package com.bridato.syncdrive.android.ui.cast.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

/**
 * Remote control of a slideshow being cast: previous, play, pause, next and stop. Shown by the
 * launcher once a slideshow starts; stopping ends the slideshow and closes the dialog.
 */
public class SlideshowControlDialog extends Dialog implements View.OnClickListener {

    @Inject
    CastController castController;

    public SlideshowControlDialog(Activity activity) {
        super(activity);
        ((Injector) activity.getApplicationContext()).inject(this);
        setTitle(R.string.slideshow_title);
        setContentView(R.layout.slideshow_control_dialog);
        // The layout is set just above, so these lookups can find the buttons; a layout without
        // one of these ids gives null here and the call throws.
        findViewById(R.id.slideshow_previous).setOnClickListener(this);
        findViewById(R.id.slideshow_play).setOnClickListener(this);
        findViewById(R.id.slideshow_pause).setOnClickListener(this);
        findViewById(R.id.slideshow_next).setOnClickListener(this);
        findViewById(R.id.slideshow_stop).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.slideshow_previous) {
            castController.rewind();
        } else if (id == R.id.slideshow_play) {
            castController.play();
        } else if (id == R.id.slideshow_pause) {
            castController.pause();
        } else if (id == R.id.slideshow_next) {
            castController.fastForward();
        } else if (id == R.id.slideshow_stop) {
            // Only stop also closes the dialog; the other four buttons leave it open for more
            // taps.
            castController.stop();
            dismiss();
        }
    }
}
