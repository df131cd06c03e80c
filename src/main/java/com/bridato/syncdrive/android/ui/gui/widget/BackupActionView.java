/*
 * Composite row view for a backup action. The constructor injects FontUtil, reads one boolean
 * styleable attribute to choose between a compact and a full layout, and inflates it. It then
 * looks up the child views and adds the layout as its only child. Getters expose the child views
 * so callers can fill them.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

public class BackupActionView extends FrameLayout {

    /**
     * Must be set before the checkbox typeface is loaded, which is why injection is the
     * constructor's first step.
     */
    @Inject
    FontUtil mFontUtil;

    private LayoutInflater inflater;
    private LinearLayout layout;
    private TextView     primaryText;
    private TextView     secondaryText;
    private TextView     tertiaryText;
    private ImageView    icon;
    private TextView     countText;
    private TextView     extraText;
    private CheckBox     checkBox;
    private View         separator;

    public BackupActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((Injector) context.getApplicationContext()).inject(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean isCompactLayout;
        // Recycled in finally, so the TypedArray is returned even if reading fails. A missing
        // attribute defaults to false and selects the full layout.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.u, 0, 0);
        try {
            isCompactLayout = typedArray.getBoolean(R.styleable.u_v, false);
        } finally {
            typedArray.recycle();
        }

        if (isCompactLayout) {
            // Inflated without a parent, then attached with addView, so the root's XML layout
            // parameters are not applied.
            layout = (LinearLayout) inflater.inflate(R.layout.t, null);
        } else {
            layout = (LinearLayout) inflater.inflate(R.layout.s, null);
            // Only the full layout has this view, so getExtraText returns null for the compact
            // one.
            extraText = (TextView) layout.findViewById(R.id.ex);
        }
        primaryText = (TextView) layout.findViewById(R.id.ew);
        secondaryText = (TextView) layout.findViewById(R.id.eu);
        tertiaryText = (TextView) layout.findViewById(R.id.eY);
        icon = (ImageView) layout.findViewById(R.id.K);
        countText = (TextView) layout.findViewById(R.id.J);
        checkBox = (CheckBox) layout.findViewById(R.id.I);
        separator = layout.findViewById(R.id.L);

        // control the typeface of the checkbox
        checkBox.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        this.addView(layout);
    }

    public final TextView getPrimaryText() {
        return primaryText;
    }

    public final TextView getSecondaryText() {
        return secondaryText;
    }

    public final TextView getTertiaryText() {
        return tertiaryText;
    }

    public final ImageView getIcon() {
        return icon;
    }

    public final TextView getCountText() {
        return countText;
    }

    public final CheckBox getCheckBox() {
        return checkBox;
    }

    public final TextView getExtraText() {
        return extraText;
    }

    /**
     * The argument is not read; the orientation is always set to horizontal.
     */
    public final void setOrientation(int orientation) {
        layout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * The argument is not read; the gravity is always set to center vertical.
     */
    public final void setCenterVertical(int centerVertical) {
        layout.setGravity(Gravity.CENTER_VERTICAL);
    }

    public final View getSeparator() {
        return separator;
    }
}
