/*
 * A popover mini player for the item playing on a cast device, showing artwork, a title or date
 * line, playback time and a disconnect button. Callers set the cast session and media item before
 * show. show builds the panel, hands the time label to ChromeController, and starts a 500 ms timer
 * that pushes formatted time text through the controller. Clicks on the title or content report
 * "Play", the disconnect button reports "Disconnect", and cancel reports "Cancel". Dismissals
 * through the popover or dismissWithAction end in onDismiss, which stops the timer, detaches the
 * label, and passes the action and playerMode to the listener.
 */
package com.altarel.IMP.ui.chromecast;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.chromecast.CastDeviceInfo;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.ChromeSessionDisconnectedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.TagLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The <tt>MiniPlayerPopover</tt> shows the item playing on the cast device.
 */
public class MiniPlayerPopover implements View.OnClickListener, Popover.DismissListener {
    private Popover popover;
    private MiniPlayerListener listener;
    private Timer updateTimer;
    /**
     * Set once in the constructor and passed unchanged to the listener with every action.
     */
    private boolean playerMode;

    private CastDeviceInfo castSession;
    private MediaItem mediaItem;
    private ViewGroup contentFrame;
    private TextView disconnectButton;
    /**
     * Action reported when the popover closes. It defaults to "Cancel", so a dismissal without a
     * button press reports a cancel.
     */
    private String dismissAction;
    private TextView titleView;


    public MiniPlayerPopover(boolean playerMode) {
        this.playerMode = playerMode;
        this.dismissAction = "Cancel";
    }

    public void setCastSession(CastDeviceInfo castSession) {
        this.castSession = castSession;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void show(View anchorView, MiniPlayerListener listener) {
        Context context = anchorView.getContext();
        Resources res = context.getResources();

        LayoutInflater inflater = LayoutInflater.from(context);
        View panelView = inflater.inflate(R.layout.mini_player, null);

        titleView = (TextView) panelView.findViewById(R.id.title);
        titleView.setText(castSession.getFriendlyName());
        titleView.setOnClickListener(this);

        disconnectButton = (TextView) panelView.findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(this);

        contentFrame = (ViewGroup) panelView.findViewById(R.id.content_frame);
        contentFrame.setOnClickListener(this);

        ImageView thumbView = (ImageView) panelView.findViewById(R.id.image);

        thumbView.setPlaceholderBackgroundColor(0xffdddddd);
        thumbView.setImageURL(mediaItem.getArtworkUrl());

        String title = mediaItem.getTitle();

        String locationName = mediaItem.getLocationName();
        // The date line is the release date formatted with its year, prefixed by the location name
        // and a space when a location exists.
        String dateStr = LocaleDateFormats.getInstance().getDateWithYearFormat().format(mediaItem.getReleaseDate());
        if (locationName != null) {
            dateStr = locationName + " " + dateStr;
        }

        TextView messageLabel = (TextView) panelView.findViewById(R.id.message);
        TextView messageSubLabel = (TextView) panelView.findViewById(R.id.message_sub);

        // Example: an item with an empty title and location "Home" shows "Home <date>" as the main
        // line. The sub line is then cleared because it equals the title.
        if (!IMPUtil.isNonEmpty(title))
            title = dateStr;
        if (!IMPUtil.isNonEmpty(dateStr) || dateStr.equals(title))
            dateStr = "";

        messageLabel.setText(title);
        messageLabel.setVisibility((IMPUtil.isNonEmpty(title) ? View.VISIBLE : View.GONE));

        messageSubLabel.setText(dateStr);
        messageSubLabel.setVisibility((IMPUtil.isNonEmpty(dateStr) ? View.VISIBLE : View.GONE));

        TextView playbackTimeLabel = (TextView) panelView.findViewById(R.id.playback_time);

        // Items of media type 65536 get no playback time label.
        if (mediaItem.getMediaType() == 65536) {
            playbackTimeLabel.setVisibility(View.GONE);
        } else {
            playbackTimeLabel.setVisibility(View.VISIBLE);

            // Fallback text from the item's stored values, multiplied by 1000.0 and printed with
            // String.valueOf, so 12.5 becomes "12500.0".
            String positionStr = String.valueOf(mediaItem.getLastPlayedPosition()*1000.0);
            String durationStr = String.valueOf(mediaItem.getPlaybackDuration()*1000.0);

            // Keeps the item's stored times when the cast session is gone.
            try {
                // Both controller values are rounded up with Math.ceil before formatting. If the
                // second call throws, the first assignment stays in place.
                positionStr = IMPUtil.formatDuration((long) Math.ceil(ChromeController.getInstance().getDuration()));
                durationStr = IMPUtil.formatDuration((long) Math.ceil(ChromeController.getInstance().getPosition()));
            } catch (ChromeSessionDisconnectedException e) {
            }

            // cdvc_times receives its two strings in the order passed here.
            String timeStr = String.format(res.getString(R.string.cdvc_times), durationStr, positionStr);
            // Let the controller update this label.
			ChromeController.getInstance().setStatusView(playbackTimeLabel);
            // The label is registered with the controller first. Later setStatusText calls from
            // the timer replace this initial text.
            playbackTimeLabel.setText(timeStr);
        }

        this.listener = listener;

        this.popover = new Popover(context);
        this.popover.setArrowResource(R.drawable.popover_up_arrow_white);
        this.popover.setDismissListener(this );
        this.popover.setContentView(panelView);
        this.popover.showWithDirections(anchorView, 3, 0, -anchorView.getHeight()/3, 1);

        // The timer starts only after the popover is shown, and onDismiss stops it.
        startUpdateTimer();
    }

    public void cancel() {
        dismissWithAction("Cancel");
    }

    private void dismissWithAction(String action) {
        dismissAction = action;

        // With no popover, onDismiss runs directly, so the timer is still stopped and the listener
        // still notified.
        if (popover != null) {
            popover.dismiss();
        } else {
            onDismiss();
        }
    }

    @Override
    public void onDismiss() {
        stopUpdateTimer();

        // Stops status updates to the playback time label.
		ChromeController.getInstance().setStatusView((TextView) null);
        notifyListener(dismissAction);

        // Clearing the listener means later dismissals reach no listener.
        this.popover = null;
        this.listener = null;
    }

    private void startUpdateTimer() {
        // The guard keeps a single timer. schedule runs the task at once (delay 0) and then every
        // 500 ms on the Timer's own background thread. updateTimeText therefore runs off the UI
        // thread and reaches the label only through setStatusText.
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        updateTimeText();
                    } catch (ChromeSessionDisconnectedException e) {
                        // A lost session is only logged, and the timer keeps firing until it is
                        // stopped.
                        TagLogger.error("RP-ChromeCast", "Timer failed: " + e);
                    }
                }
            }, 0, 500);
        }
    }

    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            // Reset to null so a later startUpdateTimer creates a new Timer, because a cancelled
            // Timer cannot schedule tasks again.
            updateTimer = null;
        }
    }

    private void updateTimeText() throws ChromeSessionDisconnectedException {
        // Example: a duration of 75.2 becomes 76 through Math.ceil before formatDuration runs.
        String durationStr = IMPUtil.formatDuration((long) Math.ceil(ChromeController.getInstance().getDuration()));
        String positionStr = IMPUtil.formatDuration((long) Math.ceil(ChromeController.getInstance().getPosition()));
        String timeStr = String.format(AppContext.getInstance().getResources().getString(R.string.cdvc_times),
        		positionStr, durationStr);

        ChromeController.getInstance().setStatusText(timeStr);
    }


    protected final void notifyListener(String action) {
        if (listener != null) {
            listener.onMiniPlayerAction(this, action, this.playerMode);
        }
    }

    @Override
    public void onClick(View v) {
        if (disconnectButton == v) {
            dismissWithAction("Disconnect");
        } else if (contentFrame == v || titleView == v) {
            dismissWithAction("Play");
        }
    }


    public interface MiniPlayerListener {
        void onMiniPlayerAction(MiniPlayerPopover miniPlayerPopover, String action, boolean  playerMode);
    }

}
