/*
 * TextView that applies a typeface chosen by the fontType layout attribute and can report when its
 * content is scrolled to the bottom. Every constructor chains to the three-argument one, which
 * injects a CustomTypefaceSpan through the application's Injector and passes the attribute's code
 * to FindFonts. A caller may then register a VzSelectScrollState, which onScrollChanged notifies.
 */
package com.bridato.syncdrive.android.ui.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.vzselect.VzSelectScrollState;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

@SuppressLint("AppCompatCustomView")
public class FontTextView extends TextView {

    @Inject
    CustomTypefaceSpan typefaceSpan;

    protected VzSelectScrollState scrollState;

    public FontTextView(Context context) {
        this(context, null, 0);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Injector application = (Injector) context.getApplicationContext();
        application.inject(FontTextView.this);
        // Views built in code with no attributes are still injected but keep the default typeface.
        if (attrs != null) {
            if (!isInEditMode()) {
                TypedArray typedArray = context
                        .obtainStyledAttributes(attrs, R.styleable.FontView);
                int style = typedArray.getInt(R.styleable.FontView_fontType, 0);
                Typeface typeface = FindFonts.getTypeface(this.typefaceSpan, style);
                if (typeface != null) {
                    setPaintFlags(getPaintFlags() | 0x80);
                    setTypeface(typeface);
                }
                typedArray.recycle();
            }
        }
    }

    /**
     * Passing null stops bottom-reached notifications.
     */
    public final void setScrollState(VzSelectScrollState scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    protected void onScrollChanged(int horizontal, int vertical, int oldHorizontal, int oldVertical) {
        super.onScrollChanged(horizontal, vertical, oldHorizontal, oldVertical);
        if (scrollState != null) {
            // The maximum offset is range minus extent. For example, range 1000 and extent 400
            // give 600, so the callback fires whenever a scroll lands exactly on vertical 600.
            int maxVerticalScroll = computeVerticalScrollRange() - computeVerticalScrollExtent();
            if (maxVerticalScroll == vertical) {
                scrollState.scrollBottomReached();
            }
        }
    }
}
