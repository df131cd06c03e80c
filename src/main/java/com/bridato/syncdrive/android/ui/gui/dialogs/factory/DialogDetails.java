/*
 * Holds the content of an alert dialog so a dialog builder can read it through getters. The
 * content is the owning activity, message type, title and message, up to three button labels with
 * click listeners, and an optional checkbox label with its change listener. When no explicit title
 * or icon is stored, the title and icon come from resources chosen by the message type and are
 * looked up through the stored activity. Only the positive and negative listeners have setters;
 * the other fields are set only in the constructors.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import com.bridato.syncdrive.android.ui.R;

public class DialogDetails {

    /**
     * Used for the string and drawable lookups in getTitle and getIcon, so it must be non-null
     * whenever those fall back to the type.
     */
    private Activity activity;

    /**
     * Chooses the fallback title and icon. If the matching explicit value is null, a null type
     * makes getTitle or getIcon throw NullPointerException, because switching on a null enum
     * throws.
     */
    private MessageType type;

    private String title;

    private String message;

    /**
     * Explicit icon, returned by getIcon in preference to the drawable chosen by type.
     */
    private Drawable icon;

    private String positiveText;

    private String negativeText;

    private String neutralText;

    private DialogInterface.OnClickListener positiveListener;

    private DialogInterface.OnClickListener negativeListener;

    private DialogInterface.OnClickListener neutralListener;

    /**
     * Label of an optional checkbox; the two shorter constructors leave it and its listener null.
     */
    private String checkboxText;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public DialogDetails(Activity activity, MessageType type, String title, String message,
                         String positiveText, DialogInterface.OnClickListener positiveListener) {
        // Positive-button-only form: the negative button, neutral button and checkbox values all
        // reach the full constructor as null.
        this(activity, type, title, message, positiveText, positiveListener, null, null, null, null, null, null);
    }

    public DialogDetails(Activity activity, MessageType type, String title, String message,
                         String positiveText, DialogInterface.OnClickListener positiveListener,
                         String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Adds a negative button; the neutral button and checkbox stay null.
        this(activity, type, title, message, positiveText, positiveListener, negativeText,
            negativeListener, null, null, null, null);
    }

    public DialogDetails(Activity activity, MessageType type, String title, String message,
                         String positiveText, DialogInterface.OnClickListener positiveListener,
                         String negativeText, DialogInterface.OnClickListener negativeListener,
                         String neutralText, DialogInterface.OnClickListener neutralListener,
                         String checkboxText, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        // the neutral button text and listener are taken over
        this.neutralText = neutralText;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        this.neutralListener = neutralListener;
        this.checkboxText = checkboxText;
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     *
     * @return Owner-activity,
     */
    public final Activity getActivity() {
        return activity;
    }

    /**
     *
     * @return title.
     */
    public final String getTitle() {
        // An explicit title wins. Otherwise the type picks a string resource read from the
        // activity, e.g. a null title with type WARNING returns the R.string.ri text.
        if (title != null) {
            return title;
        }
        switch (type) {
            case ERROR:
                return activity.getString(R.string.fd);
            case INFORMATION:
                return activity.getString(R.string.hL);
            case WARNING:
                return activity.getString(R.string.ri);
            default:
                // SUCCESS lands here when no title was given, so a SUCCESS details object needs an
                // explicit title or this getter throws.
                throw new UnsupportedOperationException("review DialogType");
        }
    }

    /**
     *  return message.
     * @return
     */
    public final String getMessage() {
        return message;
    }

    /**
     *
     * @return Icon.
     */
    public final Drawable getIcon() {
        if (icon != null) {
            return icon;
        }
        // Unlike getTitle, every type has an icon: SUCCESS gets its own drawable and the other
        // three share one.
        switch (type) {
            case SUCCESS:
                return activity.getResources().getDrawable(R.drawable.dI);
            case ERROR:
            case INFORMATION:
            case WARNING:
                return activity.getResources().getDrawable(R.drawable.dY);
            default:
                throw new UnsupportedOperationException("review DialogType");
        }
    }

    /**
     *
     * @return Positive button text.
     */
    public final String getPositiveText() {
        return positiveText;
    }

    /**
     *
     * @return Neutral button text.
     */
    public final String getNeutralText() {
        return neutralText;
    }

    /**
     *
     * @return Negative button text.
     */
    public final String getNegativeText() {
        return negativeText;
    }

    /**
     *
     * @return Positive button click listener.
     */
    public final android.content.DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    /**
     *
     * @param listener Positive button click listener.
     */
    public final void setPositiveListener(android.content.DialogInterface.OnClickListener listener) {
        // Replaces the listener given at construction. createAlertDialog and showAlertDialog read
        // it only while building, so a later change does not reach an already built dialog.
        positiveListener = listener;
    }

    /**
     *
     * @return Neutral button click listener.
     */
    public final android.content.DialogInterface.OnClickListener getNeutralListener() {
        return neutralListener;
    }

    /**
     *
     * @return Negative button click listener.
     */
    public final android.content.DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    /**
     *
     * @param listener Negative button click listener.
     */
    public final void setNegativeListener(android.content.DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    /**
     *
     * @return Check box text.
     */
    public final String getCheckboxText() {
        return checkboxText;
    }

    /**
     *
     * @return Check box checked-change listener.
     */
    public final CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return checkedChangeListener;
    }

    /**
     * getIcon handles all four values, while getTitle handles only ERROR, WARNING and INFORMATION.
     */
    public enum MessageType {
        ERROR, WARNING, INFORMATION, SUCCESS
    }

}
