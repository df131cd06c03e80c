/*
 * Inflates a row of up to three buttons with dividers into this frame, gives each button a bold
 * typeface, and applies titles and enabled states from XML attributes. The inflater and font
 * helper come from the application's injector in the constructor, so the application context must
 * implement Injector. Each setButton call shows its button and then recomputes which dividers are
 * visible from the visibility of all three buttons.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

public class DialogButtons extends FrameLayout {

    @Inject
    LayoutInflater mInflater;

    @Inject
    FontUtil mFontUtil;

    private Button primaryButton;

    private Button secondaryButton;

    private Button tertiaryButton;

    private View firstDivider;

    private View secondDivider;

    public DialogButtons(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection must come before inflation, since mInflater stays null until inject fills it.
        Injector objGraph = (Injector) context.getApplicationContext();
        objGraph.inject(this);

        // Inflated without a parent and then added, so the layout's root becomes a child of this
        // frame.
        View layoutContent = mInflater.inflate(
                R.layout.ac, null);

        primaryButton = (Button) layoutContent.findViewById(R.id.cp);
        secondaryButton = (Button) layoutContent.findViewById(R.id.co);
        tertiaryButton = (Button) layoutContent.findViewById(R.id.cn);
        firstDivider = layoutContent.findViewById(R.id.dx);
        secondDivider = layoutContent.findViewById(R.id.hv);
        addView(layoutContent);

        Typeface type = mFontUtil.loadTypeface( "NHaasGroteskTXStd-75Bd.otf");
        tertiaryButton.setTypeface(type);
        secondaryButton.setTypeface(type);
        primaryButton.setTypeface(type);

        // Obtain a typed array of attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.az);

        String primaryButtonTitle = a.getString(R.styleable.az_aF);
        // A title attribute shows its button with no listener; a button without a title keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(primaryButtonTitle)) {
            setPrimaryButton(primaryButtonTitle, null);
        }

        String secondaryButtonTitle = a.getString(R.styleable.az_aE);
        if (!TextUtils.isEmpty(secondaryButtonTitle)) {
            setSecondaryButton(secondaryButtonTitle, null);
        }

        String tertiaryButtonTitle = a.getString(R.styleable.az_aD);
        if (!TextUtils.isEmpty(tertiaryButtonTitle)) {
            setTertiaryButton(tertiaryButtonTitle, null);
        }

        // Each button stays enabled unless its attribute is false.
        primaryButton.setEnabled(a.getBoolean(R.styleable.az_aC,
                true));
        secondaryButton.setEnabled(a.getBoolean(R.styleable.az_aB,
                true));
        tertiaryButton.setEnabled(a.getBoolean(R.styleable.az_aA,
                true));

        // Release the TypedArray so that it can be reused.
        a.recycle();
    }

    /**
     * Sets the text and listener, makes the button visible and optionally applies a colour
     * resource. It never hides a button, so repeated calls only add buttons to the row.
     */
    private void setButton(Button button, CharSequence title, View.OnClickListener clickListener, boolean enableBold) {
        button.setText(title);

        if (enableBold) {
            button.setTextColor(getResources().getColor(R.color.ag));
        }

        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(clickListener);

        // The first divider separates primary and secondary and shows only when both are visible.
        if (primaryButton.getVisibility() == View.VISIBLE && secondaryButton.getVisibility() == View.VISIBLE) {
            firstDivider.setVisibility(View.VISIBLE);
        } else {
            firstDivider.setVisibility(View.GONE);
        }

        if (secondaryButton.getVisibility() == View.VISIBLE && tertiaryButton.getVisibility() == View.VISIBLE) {
            secondDivider.setVisibility(View.VISIBLE);
        } else {
            secondDivider.setVisibility(View.GONE);
        }

        // This result replaces the one just above and keeps its case. The second divider also shows
        // when primary and tertiary are visible and secondary is gone.
        if ((secondaryButton.getVisibility() == View.VISIBLE && tertiaryButton.getVisibility() == View.VISIBLE)
                || (primaryButton.getVisibility() == View.VISIBLE && (View.GONE == secondaryButton.getVisibility()) && tertiaryButton.getVisibility() == View.VISIBLE)) {
            secondDivider.setVisibility(View.VISIBLE);
        } else {
            secondDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Without enableBold the text colour is left as it is.
     */
    public final void setPrimaryButton(CharSequence title, View.OnClickListener clickListener) {
        setButton(primaryButton, title, clickListener, false);
    }

    public final void setPrimaryButton(CharSequence title, View.OnClickListener clickListener, boolean enableBold) {
        setButton(primaryButton, title, clickListener, enableBold);
    }

    /**
     * Replaces only the listener; text, visibility and dividers stay as they are.
     */
    public final void setPrimaryButtonListener(View.OnClickListener clickListener) {
        primaryButton.setOnClickListener(clickListener);
    }

    public final void setSecondaryButton(CharSequence title, View.OnClickListener clickListener) {
        setButton(secondaryButton, title, clickListener, false);
    }

    public final void setSecondaryButton(CharSequence title, View.OnClickListener clickListener, boolean enableBold) {
        setButton(secondaryButton, title, clickListener, enableBold);
    }

    public final void setSecondaryButtonListener(View.OnClickListener clickListener) {
        secondaryButton.setOnClickListener(clickListener);
    }

    public final void setTertiaryButton(CharSequence title, View.OnClickListener clickListener) {
        setButton(tertiaryButton, title, clickListener, false);
    }

    public final void setTertiaryButton(CharSequence title, View.OnClickListener clickListener, boolean enableBold) {
        setButton(tertiaryButton, title, clickListener, enableBold);
    }

    public final void setTertiaryButtonListener(View.OnClickListener clickListener) {
        tertiaryButton.setOnClickListener(clickListener);
    }

}
