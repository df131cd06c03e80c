package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;

/**
 * A view that shows ads: h() its configuration, a(configuration) sets it, b() loads an ad, c()
 * stops showing it.
 */
public abstract class BaseGarvevoContainer extends FrameLayout {
    private GarvevoAdConfiguration configuration;

    public BaseGarvevoContainer(Context context) {
        super(context);
        configuration = new GarvevoAdConfiguration(context);
    }

    public BaseGarvevoContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        configuration = new GarvevoAdConfiguration(context);
    }

    public final GarvevoAdConfiguration h() {
        return configuration;
    }

    public final void a(GarvevoAdConfiguration configuration) {
        this.configuration = configuration;
    }

    public abstract void b();

    public abstract void c();
}
