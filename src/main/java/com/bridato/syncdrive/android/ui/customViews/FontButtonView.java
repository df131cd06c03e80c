/*
 * Button whose typeface comes from the fontType attribute: the two-argument constructor injects a
 * CustomTypefaceSpan, reads the code from the FontView styleable and applies whatever typeface
 * FindFonts returns.
 */
package com.bridato.syncdrive.android.ui.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

@SuppressLint("AppCompatCustomView")
public class FontButtonView extends Button {

    @Inject
    CustomTypefaceSpan typefaceSpan;

    /**
     * This constructor skips injection and attribute reading, so a button built with it keeps its
     * default typeface and a null typefaceSpan.
     */
    public FontButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FontButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Injector application = (Injector) context.getApplicationContext();
        application.inject(FontButtonView.this);
        // Skipped in the layout editor preview, where no custom font is applied.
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
