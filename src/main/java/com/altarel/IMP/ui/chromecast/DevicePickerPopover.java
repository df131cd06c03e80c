/*
 * A popover that lists cast routes from ChromeController, skipping null entries and the default
 * route, with each row tagged with its RouteInfo. While shown, it observes the two
 * device-discovery notifications to rebuild the list on the activity, and the
 * video-player-finished notification to close itself. Dismissal through the popover goes through
 * onDismiss to finishSelection. finishSelection unsubscribes and reports to the listener the
 * clicked route, or null when nothing was clicked or the clicked route is already selected.
 */
package com.altarel.IMP.ui.chromecast;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.List;

/**
 * The <tt>DevicePickerPopover</tt> lists the available cast routes.
 */
public final class DevicePickerPopover implements View.OnClickListener, Popover.DismissListener, NotificationObserver {

    private DevicePickerListener listener;
    private Popover popover;
    /**
     * The row last clicked. onDismiss reads it, and hide clears it so that a programmatic close
     * reports no route.
     */
    private LinearLayout selectedItem;

    public final void show(View anchorView, DevicePickerListener listener) {
        Context context = anchorView.getContext();

        this.listener = listener;

        PanelLayout panel = buildPanel(context);

        this.popover = new Popover(context);
        this.popover.setArrowResource(R.drawable.popover_up_arrow_white);
        this.popover.setDismissListener(this);
        this.popover.setContentView(panel);
        this.popover.showWithDirections(anchorView, 3, 0, -anchorView.getHeight() / 3, 1);

        // Subscribed only after the popover exists, because the handlers use it. finishSelection
        // removes all three subscriptions.
        NotificationCenter.getInstance().addObserver(this, "cddco");
        NotificationCenter.getInstance().addObserver(this, "cddgo");
        NotificationCenter.getInstance().addObserver(this,
                "video.player.controller.did.finish");
    }

    private PanelLayout buildPanel(Context context) {
        ChromeController controller = ChromeController.getInstance();

        LayoutInflater inflater = LayoutInflater.from(context);
        PanelLayout panelLayout = (PanelLayout) inflater.inflate(R.layout.chromecast_device_picker, null);

        LinearLayout itemsContainer = (LinearLayout) panelLayout.findViewById(R.id.items_container);

        List<MediaRouter.RouteInfo> list = controller.getRoutes();
        if (list != null) {
            for (MediaRouter.RouteInfo item : list) {
                // The default route is compared by identity and is never offered as a choice.
                if (item != null && item != ChromeController.getInstance().getDefaultRoute()) {
                    String name = item.getName();
                    String description = item.getDescription();

                    LinearLayout deviceItem = (LinearLayout)inflater.inflate(
                            R.layout.chromecast_device_picker_item, itemsContainer, false);

                    TextView titleLabel = (TextView) deviceItem.findViewById(R.id.title);
                    TextView subtitleLabel = (TextView) deviceItem.findViewById(R.id.subtitle);
                    titleLabel.setText(name);
                    subtitleLabel.setText(description);

                    // The tag holds the RouteInfo, so a click can recover the route from the row
                    // view alone.
                    deviceItem.setTag(item);
                    // The route already in use is drawn as selected.
                    deviceItem.setSelected(item.isSelected());
                    deviceItem.setOnClickListener(this);

                    itemsContainer.addView(deviceItem);
                }
            }
        }

        return panelLayout;
    }

    /**
     * Rebuilds the whole list from the current routes and swaps it in as the popover content.
     * popover must be non-null.
     */
    private void refreshPanel() {
        Context context = popover.getContext();
        PanelLayout panel = buildPanel(context);
        this.popover.setContentView(panel);
    }

    public final void hide() {
        selectedItem = null;

        if (popover != null) {
            popover.dismiss();
        }
    }

    @Override
    public final void onDismiss() {
        finishSelection(selectedItem);
    }

    @Override
    public final void onClick(View v) {
        // The cast relies on only the LinearLayout rows built in buildPanel using this listener.
        // The dismiss then reaches finishSelection through onDismiss.
        selectedItem = (LinearLayout) v;
        popover.dismiss();
    }

    private void finishSelection(LinearLayout selectedItem) {
        NotificationCenter.getInstance().removeObserver(this, "cddco");
        NotificationCenter.getInstance().removeObserver(this, "cddgo");
        NotificationCenter.getInstance().removeObserver(this,
                "video.player.controller.did.finish");

        MediaRouter.RouteInfo routeInfo = null;
        if (selectedItem != null) {
            routeInfo = (MediaRouter.RouteInfo) selectedItem.getTag();
            // Example: tapping the route already in use reports null, the same as closing without
            // a choice.
            if (routeInfo != null && routeInfo.isSelected()) {
                // an already selected route counts as no selection
                routeInfo = null;
            }
        }

        this.notifySelected(routeInfo);

        // Cleared so the deferred refresh and later calls treat the popover as gone.
        popover = null;
    }

	@Override
	public final void handleNotification(String notificationName, Object object, Object data) {
        if (notificationName == "cddco"
                || notificationName == "cddgo") {
            // Rebuilding the views is handed to runOnActivity rather than done inside the
            // notification callback.
            AppContext.getInstance().runOnActivity(new Runnable() {
                @Override
                public void run() {
                    // If popover is gone meanwhile, we must not access popover.getContext()
                    if (popover != null) {
                        refreshPanel();
                    }
                }
            });

        } else if (notificationName == "video.player.controller.did.finish") {
            // hide clears the selection first, so a finished player closes the picker and the
            // listener receives null.
            hide();
        }
	}

	private void notifySelected(MediaRouter.RouteInfo routeInfo) {
		if (listener != null) {
			listener.onRouteSelected(this, routeInfo);
		}
	}

	public interface DevicePickerListener {
		void onRouteSelected(DevicePickerPopover picker, MediaRouter.RouteInfo route);
	}

}
