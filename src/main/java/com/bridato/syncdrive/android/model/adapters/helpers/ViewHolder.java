/*
 * Holds the views of one list row and gives binding code methods that update them. Several slots
 * may hold either a plain Android widget or a view implementing DecoratedViewDecorator, and the
 * update helpers branch on that, forwarding to the decorator's matching setter or falling back to
 * TextView text or View visibility. The constructor binds nothing, so slots must be assigned
 * afterwards, and the forwarding helpers do nothing while their slot is null. Scale, selection,
 * tag text and expansion are stored flags that change no view.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.auto.factory.AutoFactory;

/**
 * AutoFactory generates a factory whose create method takes the item View and calls this
 * constructor.
 */
@AutoFactory
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public slots are read and written directly by outside code; the private ones below are
     * reached only through accessors, and checkIcon and statusIcon have setters only, being read
     * by setCheckVisible and setStatusVisible.
     */
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public TextView detail;
    public TextView caption;
    public TextView label;
    public ImageView thumbnail;
    public View divider;
    public View nowPlayingView;

    public String text;
    public float scale;
    public boolean selected;
    public View actionView;
    public LinearLayout container;

    private ImageView avatar;
    private ImageView badge;
    private ProgressBar progressBar;
    private ImageView checkIcon;
    private ImageView statusIcon;
    private View primaryView;
    private View secondaryView;
    private View menuView;
    private View selectionView;
    private View overlayView;
    private LinearLayout footer;
    private TextView headerView;
    private boolean expanded;

    public ViewHolder(View itemView)
    {
        super(itemView);
    }

    public final LinearLayout getFooter() {
        return footer;
    }

    public final void setFooter(LinearLayout footer) {
        this.footer = footer;
    }

    public final ImageView getAvatar() {
        return avatar;
    }

    public final void setAvatar(ImageView avatar) {
        this.avatar = avatar;
    }

    public final void setCheckIcon(ImageView checkIcon) {
        this.checkIcon = checkIcon;
    }

    public final void setStatusIcon(ImageView statusView) {
        statusIcon = statusView;
    }

    public final View getPrimaryView() {
        return primaryView;
    }

    public final void setPrimaryView(View primaryView) {
        this.primaryView = primaryView;
    }

    public final View getSecondaryView() {
        return secondaryView;
    }

    public final void setSecondaryView(View secondaryView) {
        this.secondaryView = secondaryView;
    }

    /**
     * A TextView is tested first, so a view that is both a TextView and a decorator gets
     * TextView.setText; a view of any other type, or null, ignores the call.
     */
    public final void setActionText(String actionText)
    {
        if (actionView instanceof TextView) {
            TextView textView = (TextView)actionView;
            textView.setText(actionText);
        } else if (actionView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)actionView;
            decoratedView.setText(actionText);
        }
    }

    public final View getMenuView() {
        return  menuView;
    }

    public final void setMenuView(View menuView) {
        this.menuView = menuView;
    }

    /**
     * Stores the flag only; changing what the row shows is the job of setSelectionState.
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    // Intentionally does nothing.
    public static void noOp() {
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final View getOverlayView() {
        return overlayView;
    }

    public final void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }

    /**
     * Stores the string in the public text field; the Android tag of itemView is not touched.
     */
    public final void setTag(String text) {
        this.text = text;
    }

    public final TextView getHeaderView() {
        return headerView;
    }

    public final void setHeaderView(TextView headerView) {
        this.headerView = headerView;
    }

    /**
     * Skips quietly when no header view has been set.
     */
    public final void setHeaderText(String headerText)
    {
        if (headerView != null) {
            headerView.setText(headerText);
        }
    }

    /**
     * The decorator test comes first, so a check icon implementing the interface goes through
     * setVisible; a plain view becomes GONE when hidden, which also frees its layout space, unlike
     * INVISIBLE.
     */
    public final void setCheckVisible(boolean visible)
    {
        if (checkIcon instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)checkIcon;
            decoratedView.setVisible(visible);
        } else if (checkIcon != null) {
            checkIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For a decorator, visibility is mapped to setEnabled, so false leaves it shown but disabled;
     * a plain view becomes GONE.
     */
    public final void setMenuVisible(boolean visible)
    {
        if (menuView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)menuView;
            decoratedView.setEnabled(visible);
        } else if(menuView != null) {
            menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final View getSelectionView() {
        return selectionView;
    }

    public final void setSelectionView(View selectionView) {
        this.selectionView = selectionView;
    }

    /**
     * For a decorator the state goes to View.setSelected on the view itself, not to a decorator
     * method; any other view is shown or set GONE.
     */
    public final void setSelectionState(boolean state)
    {
        if (selectionView instanceof DecoratedViewDecorator) {
            selectionView.setSelected(state);
        } else if (selectionView != null) {
            selectionView.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A decorator receives the text through setTitle, not setText as in setSecondaryText; a
     * TextView is tested first and takes plain setText.
     */
    public final void setPrimaryText(String text) {
        if (primaryView instanceof TextView) {
            TextView textView = (TextView)primaryView;
            textView.setText(text);
        } else if (primaryView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)primaryView;
            decoratedView.setTitle(text);
        }
    }

    public final void setPrimaryTypeface(Typeface typeface) {
        if (primaryView instanceof TextView) {
            TextView textView = (TextView)primaryView;
            textView.setTypeface(typeface);
        } else if (primaryView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)primaryView;
            decoratedView.setTypeface(typeface);
        }
    }

    public final void setSecondaryText(String text) {
        if (secondaryView instanceof TextView) {
            TextView textView = (TextView)secondaryView;
            textView.setText(text);
        } else if (secondaryView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)secondaryView;
            decoratedView.setText(text);
        }
    }

    /**
     * The null test repeats what instanceof already checks; a decorator gets setChecked(state),
     * while a plain view is shown or set GONE.
     */
    public final void setStatusVisible(boolean state) {
        if (statusIcon != null && statusIcon instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)statusIcon;
            decoratedView.setChecked(state);
        } else if (statusIcon != null) {
            statusIcon.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a decorator reacts; a plain TextView or any other view ignores the call.
     */
    public final void setPrimaryActivated(boolean state) {
        if (primaryView instanceof DecoratedViewDecorator) {
            DecoratedViewDecorator decoratedView = (DecoratedViewDecorator)primaryView;
            decoratedView.setActivated(state);
        }
    }

    public final ImageView getBadge() {
        return badge;
    }

    public final void setBadge(ImageView badge) {
        this.badge = badge;
    }

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    public final void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Stores the flag only; no view is expanded or collapsed here.
     */
    public final void setExpanded(boolean state) {
        this.expanded = state;
    }
}
