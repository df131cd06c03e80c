/*
 * Turns noisy-audio and media-button broadcasts into explicit startService intents for
 * MusicService, each carrying an action string. A broadcast is acted on only when MusicService is
 * found among the running services, so these events never start the service by themselves. A
 * noisy-audio broadcast shows a toast and sends PAUSE. For media buttons, only key-down events are
 * mapped, one action per key code.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;

/**
 * Broadcast receiver that forwards audio becoming noisy and media button events
 * to the running music service.
 */
public class MusicIntentReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log mLog;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    ActivityManager mActivityManager;

    /**
     * This method is called when broadcast receiver is notified. In current context
     * it can be triggered if intent have one of following actions:
     * android.media.AUDIO_BECOMING_NOISY - info that earphone/headset was detached
     * android.intent.action.MEDIA_BUTTON - event to control player using buttons on earphone/headset
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns early before calling the superclass, so incomplete broadcasts do nothing at all.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        super.onReceive(context, intent);

        boolean musicServiceRun = false;
        // Asks for up to Integer.MAX_VALUE running services and compares each service's class name
        // with MusicService, stopping at the first match.
        for (ActivityManager.RunningServiceInfo serviceInfo : mActivityManager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (MusicService.class.getName().equals(serviceInfo.service.getClassName())) {
                musicServiceRun = true;
                mLog.verboseFormat("MusicIntentReceiver", "service is running: %s", serviceInfo.service.getClassName());
                break;
            }
        }
        // If no match is found, the broadcast is only logged and then dropped.
        if (!musicServiceRun) {
            mLog.verboseFormat("MusicIntentReceiver", "music service not run: %s", MusicService.class.getName());
            return;
        }

        // A noisy-audio broadcast shows the toast and then asks the service to pause, and nothing
        // further is checked for it.
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            mToastFactory.makeText(context.getString(R.string.gR),
                    Toast.LENGTH_SHORT).show();
            context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE")
                    .setClass(context, MusicService.class));
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // The key event is taken from the EXTRA_KEY_EVENT extra of the broadcast.
            KeyEvent event = (KeyEvent) intent
                    .getExtras().get(Intent.EXTRA_KEY_EVENT);

            // Only key down events are handled.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Because only ACTION_DOWN is handled, a single press sends exactly one intent,
                // and key codes not listed below send none.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.STOP")
                                .setClass(context, MusicService.class));
                        break;
    
                    // The headset hook and play/pause keys both fall through to the same toggle
                    // intent.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.TOGGLE_PLAYBACK")
                                .setClass(context, MusicService.class));
                        break;
    
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PLAY")
                                .setClass(context, MusicService.class));
                        break;
    
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE")
                                .setClass(context, MusicService.class));
                        break;
    
                    // The next key maps to SKIP and the previous key maps to REWIND.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.SKIP")
                                .setClass(context, MusicService.class));
                        break;
    
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        context.startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.REWIND")
                                .setClass(context, MusicService.class));
                        break;
                }
            }
        }
    }

}
