/*
 * Creates Toasts tied to the injected Context, from text or from a string resource id; the caller
 * must still call show() on the result.
 */
package com.minonia.mockable.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ToastFactory {
    private final Context context;

    @Inject
    public ToastFactory(Context context) {
        this.context = context;
    }

    public final Toast makeText(CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * A resource id that does not exist throws Resources.NotFoundException.
     */
    public final Toast makeTextFromResource(int resId, int duration) throws Resources.NotFoundException {
        return Toast.makeText(context, resId, duration);
    }
}
