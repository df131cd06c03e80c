package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;

/**
 * Supplies the button that closes an expanded or interstitial ad.
 */
public abstract class CloseButtonProvider {

    /**
     * The close button, free of any parent, ready to be added to the ad's frame.
     */
    public abstract Button detachCloseButton(Context context);
}
