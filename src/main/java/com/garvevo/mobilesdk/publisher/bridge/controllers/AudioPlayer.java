package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.IOException;

public class AudioPlayer {
  private static final SDKLogger logger = SDKLogger.getLogger(AudioPlayer.class);
  
  /**
   * Used only on the non-inline path, to launch the external player activity.
   */
  private Context context;
  
  public AudioPlayer(Context context) {
    this.context = context;
  }
  
     /**
      * Carries an ErrorCause with an optional message and cause; every failure thrown by playAudio
      * uses ErrorCause.UNDEFINED.
      */
     public static class AudioPlaybackException extends BaseException {

        private static final long serialVersionUID = -5272269365543502269L;

        public AudioPlaybackException(ErrorCause cause) {
            super(cause);
        }

        public AudioPlaybackException(ErrorCause cause, String detailMessage, Throwable throwable) {
            super(cause, detailMessage, throwable);
        }

        public AudioPlaybackException(ErrorCause cause, String detailMessage) {
            super(cause, detailMessage);
        }

        public AudioPlaybackException(ErrorCause cause, Throwable throwable) {
            super(cause, throwable);
        }

    }
  
  public final void playAudio(String url, boolean autoplay, boolean controls, boolean loop,
                              boolean inline, String startStyle, String stopStyle) throws AudioPlaybackException {
    logger.debug("playAudio: url: " + url + " autoPlay: " + autoplay + " controls: " + controls 
                  + " loop: " + loop + " inline: " + inline + " startStyle: " + startStyle + " stopStyle: " + stopStyle);
    if(inline) {
      final MediaPlayer mp = new MediaPlayer();
      // MediaPlayer applies the stream type only when it is set before prepare.
      mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        mp.setDataSource(url);
        mp.setOnPreparedListener(new OnPreparedListener() {
          
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.start();
          }
        });
        // prepare blocks until the source is ready, which for a remote URL includes buffering; the
        // listener registered above then starts playback.
        mp.prepare();
      } catch (IllegalArgumentException e) {
        // Each failure branch releases the player before rethrowing, because nothing else holds a
        // reference that could free its native resources.
        mp.release();
        throw new AudioPlaybackException(ErrorCause.UNDEFINED, "Cannot play audio.", e);
      } catch (IllegalStateException e) {
        mp.release();
        throw new AudioPlaybackException(ErrorCause.UNDEFINED, "Media player action called in wrong state. ", e);
      } catch (IOException e) {
        mp.release();
        throw new AudioPlaybackException(ErrorCause.UNDEFINED, "Cannot play audio.", e);
      }
      // Registered only after a successful prepare; this method keeps no reference to the player,
      // so releasing on completion is its only cleanup.
      mp.setOnCompletionListener(new OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
        }
      });
    } else {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(url), "audio/*");
      context.startActivity(intent);
    }
  }
}
