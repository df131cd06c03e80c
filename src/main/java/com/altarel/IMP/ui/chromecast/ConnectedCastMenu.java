/*
 * A popover menu for an active cast session that shows the session's friendly name and a
 * disconnect button. show reads the name from the session, so setCastSession must be called first.
 * Closing through the popover's dismiss listener or through dismissWithAction ends in onDismiss.
 * onDismiss reports the pending action to the listener, then drops the popover and the listener.
 * The action is "Cancel" unless the disconnect button set "Disconnect".
 */
package com.altarel.IMP.ui.chromecast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.chromecast.CastDeviceInfo;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;

public class ConnectedCastMenu implements View.OnClickListener, Popover.DismissListener {
    private TextView disconnectButton;

    private CastDeviceInfo castSession;

	private Popover popover;
	private CastMenuListener listener;

    /**
     * Action reported by onDismiss. It starts as "Cancel" and only the disconnect button changes
     * it.
     */
    private String pendingAction;


    public ConnectedCastMenu() {
        this.pendingAction = "Cancel";
    }

    public void setCastSession(CastDeviceInfo castSession) {
        this.castSession = castSession;
    }

    public void show(View anchorView, CastMenuListener listener) {
        Context context = anchorView.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View panel = inflater.inflate(R.layout.connected_cast_menu, null);

        TextView titleLabel = (TextView) panel.findViewById(R.id.title);
        titleLabel.setText(castSession.getFriendlyName());

        disconnectButton = (TextView) panel.findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(this);

        this.listener = listener;

		this.popover = new Popover(context);
        this.popover.setArrowResource(R.drawable.popover_up_arrow_white);
		this.popover.setDismissListener(this);
		this.popover.setContentView(panel);
        this.popover.showWithDirections(anchorView, 3, 0, -anchorView.getHeight()/3, 1);
	}

    private void dismissWithAction(String action) {
        pendingAction = action;

        // With no popover, because it was never shown or is already dismissed, onDismiss runs
        // directly, so the action still reaches a listener if one is set.
        if (popover != null) {
            popover.dismiss();
        } else {
            onDismiss();
        }
    }

    @Override
	public void onDismiss() {
        // The listener is notified before it is cleared below. After that, further dismissals
        // reach no listener.
        notifyAction(pendingAction);

		this.popover = null;
		this.listener = null;
	}

	protected final void notifyAction(String action) {
		if (listener != null) {
			listener.onMenuAction(this, action);
		}
	}

    @Override
    public void onClick(View v) {
        if (disconnectButton == v) {
            dismissWithAction("Disconnect");
        }
    }


    public interface CastMenuListener {
		void onMenuAction(ConnectedCastMenu menu, String menuAction);
	}

}
