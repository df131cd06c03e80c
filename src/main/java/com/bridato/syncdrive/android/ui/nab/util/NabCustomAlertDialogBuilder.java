/*
 * Dialog with its own layout: a title, a frame for caller-supplied content, and positive and
 * negative buttons. Each button setter makes its button visible, stores the caller's listener and
 * shows the separator once both buttons are visible. A click on either button goes to onClick,
 * which forwards it by view id and then dismisses the dialog unless setDialogCancelable(false) was
 * called.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class NabCustomAlertDialogBuilder extends Dialog implements View.OnClickListener {

    protected DialogInterface.OnClickListener mButtonPositiveListener;
    protected DialogInterface.OnClickListener mButtonNegativeListener;

    private TextView mTitle;
    private Button mPositive;
    private Button mNegative;
    private FrameLayout mCustom;
    private View mSeparator;
    /**
     * Controls only the automatic dismiss after a button click; it is separate from Dialog's own
     * back-key cancel setting.
     */
    private boolean isDialogCancelable = true;

    public NabCustomAlertDialogBuilder(Context context) {
        super(context, R.style.a);
        final View inflate = View.inflate(context, R.layout.j, null);
        mTitle = (TextView) inflate.findViewById(R.id.ct);
        // The content frame is looked up inside the R.id.ca container, and setView adds views to
        // it.
        mCustom = (FrameLayout) ((FrameLayout) inflate.findViewById(R.id.ca)).findViewById(R.id.bZ);
        mPositive = (Button) inflate.findViewById(R.id.gp);
        mNegative = (Button) inflate.findViewById(R.id.fp);
        mSeparator = inflate.findViewById(R.id.hK);
        // The view references above are taken from the inflated tree before it becomes the
        // dialog's content.
        setContentView(inflate);
    }

    @Override
    public void setTitle(int newTitle) {
        mTitle.setText(newTitle);
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        mTitle.setText(newTitle);
    }

    /**
     * Adds rather than replaces, so calling it twice stacks both views in the FrameLayout, each
     * filling the frame.
     */
    public void setView(View view) {
        mCustom.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositive.setText(textId);
        mPositive.setOnClickListener(this);
        mPositive.setVisibility(View.VISIBLE);
        mButtonPositiveListener = listener;
        // Each setter checks the other button, so the separator appears whichever button is set
        // second.
        if (mNegative.getVisibility() == View.VISIBLE) {
            mSeparator.setVisibility(View.VISIBLE);
        }
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositive.setText(text);
        mPositive.setOnClickListener(this);
        mPositive.setVisibility(View.VISIBLE);
        mButtonPositiveListener = listener;
        if (mNegative.getVisibility() == View.VISIBLE) {
            mSeparator.setVisibility(View.VISIBLE);
        }
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegative.setText(text);
        mNegative.setOnClickListener(this);
        mNegative.setVisibility(View.VISIBLE);
        mButtonNegativeListener = listener;
        if (mPositive.getVisibility() == View.VISIBLE) {
            mSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gp) {
            if (mButtonPositiveListener != null) {
                mButtonPositiveListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.fp && mButtonNegativeListener != null) {
            mButtonNegativeListener.onClick(this, v.getId());
        }
        // The dismiss runs even when no listener was set or the click came from an unrecognised
        // view.
        if(isDialogCancelable){
            dismiss();
        }
    }
    
    public  void  setDialogCancelable(boolean isDialogCancelable){
        this.isDialogCancelable = isDialogCancelable;
    }
}
