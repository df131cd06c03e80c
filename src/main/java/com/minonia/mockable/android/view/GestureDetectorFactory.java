/*
 * Creates a new GestureDetector on each call that reports gestures to the given listener, so
 * separate detectors never share touch state.
 */
package com.minonia.mockable.android.view;

import android.content.Context;
import android.view.GestureDetector;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GestureDetectorFactory {
    @Inject
    public GestureDetectorFactory() {
    }

    public static GestureDetector createGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        return new GestureDetector(context, listener);
    }
}
