/*
 * Base for ad views. It creates its configuration from the app's manifest when built, lets the app
 * replace it, and leaves fetching and clearing the ad to subclasses through load and stop.
 */
package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;

/**
 * A view that shows ads: it holds an ad configuration, loads an ad and stops showing it.
 */
public abstract class BaseGarvevoContainer extends FrameLayout {
    private GarvevoAdConfiguration configuration;

    public BaseGarvevoContainer(Context context) {
        super(context);
        // Both constructors create a configuration, so getAdConfiguration is never null unless
        // setAdConfiguration is given null.
        configuration = new GarvevoAdConfiguration(context);
    }

    public BaseGarvevoContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        configuration = new GarvevoAdConfiguration(context);
    }

    public final GarvevoAdConfiguration getAdConfiguration() {
        return configuration;
    }

    /**
     * Subclasses read the configuration when load runs, so a replacement affects only later loads.
     */
    public final void setAdConfiguration(GarvevoAdConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Implementations run on the main thread's call and fetch the ad themselves.
     */
    public abstract void load();

    public abstract void stop();
}
