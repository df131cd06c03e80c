package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashSet;

public class UserCloseButtonProvider extends CloseButtonProvider {

    private Button closeButton;
    private static HashSet<Integer> closeButtonIds = new HashSet<>();

    @Override
    public final Button detachCloseButton(final Context context) {
        // Android rejects adding a view that still has a parent, so the button is removed from its
        // current parent first. A button with no parent is returned as is. The first call makes it.
        if (closeButton == null) {
            closeButton = new Button(context);
        }
        if (closeButton.getParent() != null) {
            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
        }
        return closeButton;
    }
}
