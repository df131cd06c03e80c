/*
 * Wraps Android's View.MeasureSpec.getSize in an injectable singleton, nested the same way.
 */
package com.minonia.mockable.android.view;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class View {
    @Inject
    public View() {
    }

    @Singleton
    public static class MeasureSpec {
        @Inject
        public MeasureSpec() {
        }

        /**
         * Returns the size part of a packed measure spec, dropping its mode bits.
         */
        public static int getSize(int measureSpec) {
            return android.view.View.MeasureSpec.getSize(measureSpec);
        }
    }
}
