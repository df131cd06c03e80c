/*
 * Compound LinearLayout that inflates its child layout into itself and keeps references to the
 * icon, title, divider, subtitle and progress bar views found in it.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

public class StatusItemView extends LinearLayout {

    private LayoutInflater inflater;

    private LinearLayout rootLayout;

    private ImageView iconView;

    private TextView titleView;

    private View dividerView;

    private TextView subtitleView;

    private ProgressBar progressBar;

    @Inject
    FontUtil mFontUtil;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views to this layout and returns this layout,
        // so the lookups below search its own children; each cast fails if the view with that id
        // has another type.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.cm, this);
        iconView = (ImageView) rootLayout.findViewById(R.id.P);
        titleView = (TextView) rootLayout.findViewById(R.id.R);
        dividerView = rootLayout.findViewById(R.id.fP);
        subtitleView = (TextView) rootLayout.findViewById(R.id.N);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.fQ);
    }
}
