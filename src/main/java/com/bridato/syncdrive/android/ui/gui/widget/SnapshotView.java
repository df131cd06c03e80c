/*
 * A LinearLayout with two alternative children. The content view holds a title, header images, an
 * icon, a RecyclerView laid out by a MosaicLayoutManager, and action and bottom bars; the
 * no-backup view has its own title, button and icon. updateWithLastBackupContent and
 * updateWithStartBackup show the content view and updateWithNoBackupContent shows the no-backup
 * view; only the first sets hasBackupContent to true. Clicks on the header area or the no-backup
 * title or button go to the snapshot listener with the current contentKey, and list item clicks go
 * to the slides listener.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.Pattern;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.PatternResource;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class SnapshotView extends LinearLayout implements View.OnClickListener {

    /**
     * Passed to onSnapshotClick and onSlidesItemClick and read when the click happens, so changing
     * it later affects later clicks; it also prefixes the log messages.
     */
    private String contentKey;
    private TextView titleView;
    private ImageView headerImage;
    private RecyclerView recyclerView;
    private View actionBar;
    private View contentView;
    private View noBackupView;
    private TextView noBackupTitle, noBackupButton;
    private ImageView secondaryHeaderImage;
    private View bottomBar;
    private View clickableArea;
    private MosaicLayoutManager layoutManager;
    private boolean hasBackupContent;
    private Pattern pattern;
    private ImageView headerIcon;
    private int[] iconResIds;
    private ImageView noBackupIcon;
    LayoutInflater layoutInflater;

    /**
     * Bound to recyclerView in the constructor; it dispatches list item clicks to the listener
     * installed by setSlidesItemClickListener.
     */
    private final RecyclerViewClickHelper clickHelper;

    public SnapshotView(Context context) {
        this(context, null);
    }

    /**
     * Set by the members-injection adapter; it must be present before the MosaicLayoutManager is
     * built in the constructor, which receives it.
     */
    @Inject
    Log mLog;

    @Inject
    FontUtil mFontUtil;

    public SnapshotView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
                
        ((Injector) context.getApplicationContext()).inject(this);

        // The inject call above must come first: mLog goes into the MosaicLayoutManager and
        // mFontUtil loads the title typeface further down. The application context must implement
        // Injector or the cast throws.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.cj, null);
        clickableArea = contentView.findViewById(R.id.iF);
        titleView = (TextView) contentView.findViewById(R.id.iE);
        headerImage = (ImageView) contentView.findViewById(R.id.iG);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.iD);
        clickHelper = new RecyclerViewClickHelper();
        clickHelper.setRecyclerView(recyclerView);
        pattern = new PatternResource(context.getResources(), R.xml.c, true);
        layoutManager = new MosaicLayoutManager(context,
                mLog, pattern,
                (int) context.getResources().getDimension(R.dimen.j));
        int padding = (int) context.getResources().getDimension(R.dimen.D);
        // Gives every item the same padding on all four sides, taken from one dimension resource.
        recyclerView.addItemDecoration(new ItemPaddingDecoration(padding, padding, padding, padding));

        recyclerView.setLayoutManager(layoutManager);
        headerIcon = (ImageView) contentView.findViewById(R.id.iy);
        bottomBar = contentView.findViewById(R.id.ix);
        actionBar = contentView.findViewById(R.id.ir);

        noBackupView = layoutInflater.inflate(R.layout.ci, null);
        noBackupIcon = (ImageView) noBackupView.findViewById(R.id.iz);
        secondaryHeaderImage = (ImageView) noBackupView.findViewById(R.id.iC);
        noBackupTitle = (TextView) noBackupView.findViewById(R.id.iB);
        noBackupButton = (TextView) noBackupView.findViewById(R.id.iA);

        // Both children stay attached; the update methods only toggle their visibility.
        addView(contentView);
        addView(noBackupView);
        titleView.setTypeface(mFontUtil.loadTypeface("NHaasGroteskTXStd-65Md.otf"));

        TypedArray typed = context.obtainStyledAttributes(attributeSet, R.styleable.bA);
        // A missing title attribute yields null, which setTitle turns into a hidden title view.
        setTitle(typed.getString(R.styleable.bA_bC));
        Drawable src = typed.getDrawable(R.styleable.bA_bD);
        headerImage.setImageDrawable(src);
        // The same drawable goes to both header images, so each of the two children shows it.
        secondaryHeaderImage.setImageDrawable(src);
        headerIcon.setImageDrawable(typed.getDrawable(R.styleable.bA_bB));

        clickableArea.setOnClickListener(this);

        // Recycled only after every attribute has been read; the TypedArray must not be used after
        // this.
        typed.recycle();
    }

    /**
     * A null title hides the view with GONE; any other value, even empty text, shows it.
     */
    public final void setTitle(CharSequence title) {

        if (null != title) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

    }

    public final void setIconResource(int iconResId) {
        if (null != headerIcon) {
            headerIcon.setImageResource(iconResId);
            headerIcon.setVisibility(getIconVisibility(iconResId));
        }
    }

    /**
     * Returns icon visibility according to the configured icon resource ids.
     *
     * @param iconShownResId Resource of the icon.
     * @return View.VISIBLE if icon should be visible View.INVISIBLE otherwise.
     */
    private int getIconVisibility(int iconShownResId) {
        int res = View.VISIBLE;
        if (null != iconResIds) {
            res = View.INVISIBLE;
            // The result is VISIBLE if any listed id matches. Example: with list {a, b}, showing b
            // gives VISIBLE and showing c gives INVISIBLE, which keeps the icon's space. A null
            // list always gives VISIBLE, an empty list always INVISIBLE.
            for (int iconId : iconResIds) {
                res = iconId == iconShownResId ? View.VISIBLE : res;
            }
        }

        return res;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != pattern) {
            getContext().getResources().getConfiguration();
            pattern.isConfigDependent();
        }
    }

    /**
     * Only later setIconResource and updateWithNoBackupContent calls use this list; an icon
     * already shown keeps its visibility.
     */
    public final void setIconResIds(int[] iconResIds) {
        this.iconResIds = iconResIds;
    }

    public final void setAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter,
                                 String contentKey) {
        // Stored even when recyclerView is null; the adapter replaces any earlier one.
        this.contentKey = contentKey;

        if (null != recyclerView) {
            recyclerView.setAdapter(adapter);
        }
    }

    public final void setHeaderImageResource(int drawableId) {
        headerImage.setImageResource(drawableId);
        secondaryHeaderImage.setImageResource(drawableId);
    }

    public final void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    public final boolean hasBackupContent() {
        return hasBackupContent;
    }

    /**
     * Shows the content view with the bottom bar and, if showActionBar, the action bar, and makes
     * the header area clickable.
     */
    public final void updateWithLastBackupContent(String title, int iconResId, boolean isAllowed,
                                                  boolean showActionBar) {
        mLog.verbose("SnapshotView", contentKey + " - updateSnapshotViewWithLastBackupContent");
        hasBackupContent = true;

        if (null != noBackupView) {
            noBackupView.setVisibility(View.GONE);
        }

        if (null != contentView) {
            contentView.setVisibility(View.VISIBLE);
        }

        setTitle(title);
        setIconResource(iconResId);

        if (null != actionBar) {
            actionBar.setVisibility(showActionBar ? View.VISIBLE : View.GONE);
        }
        if (null != bottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        if (null != clickableArea) {
            clickableArea.setClickable(true);
        }
    }

    private OnSlidesItemClickListener slidesItemClickListener;

    /**
     * The anonymous listener reads slidesItemClickListener and contentKey when a click happens, so
     * replacing one non-null listener with another only swaps the field. Passing null removes the
     * helper's listener, and the next non-null call installs a new one.
     */
    public final void
    setSlidesItemClickListener(OnSlidesItemClickListener mSlidesItemClickListener) {
        this.slidesItemClickListener = mSlidesItemClickListener;
        if (null != this.slidesItemClickListener) {
            if (null == clickHelper.getOnItemClickListener()) {
                clickHelper.setOnItemClickListener(new RecyclerViewClickHelper.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView parent, View view, int position, long id) {
                        slidesItemClickListener.onSlidesItemClick(contentKey, view, position, id);
                    }
                });
            }
        } else {
            clickHelper.setOnItemClickListener((RecyclerViewClickHelper.OnItemClickListener) null);
        }
    }

    /**
     * This method put the snapshotView in the correct state when no backup has been done for a
     * certain content type
     *
     * @param title     the title for specified content type
     * @param iconResId icon resource id for the specified content type
     * @param isAllowed whether the header area is clickable
     */
    public final void updateWithStartBackup(String title, int iconResId, boolean isAllowed) {
        mLog.verbose("SnapshotView", contentKey + " - updateSnapshotViewWithStartBackup");
        // Unlike the last-backup state, both bars are hidden here, and the header's clickability
        // follows isAllowed.
        hasBackupContent = false;

        if (null != noBackupView) {
            noBackupView.setVisibility(View.GONE);
        }

        if (null != contentView) {
            contentView.setVisibility(View.VISIBLE);
        }
        setTitle(title);
        setIconResource(iconResId);
        if (null != actionBar) {
            actionBar.setVisibility(View.GONE);
        }

        if (null != bottomBar) {
            bottomBar.setVisibility(View.GONE);
        }

        if (null != clickableArea) {
            clickableArea.setClickable(isAllowed);
        }
    }

    /**
     * Changes only the header area; the no-backup title and button keep their listeners and stay
     * clickable.
     */
    public final void setHeaderClickable(boolean isEnabled) {
        if (null != clickableArea) {
            clickableArea.setClickable(isEnabled);
        }
    }

    /**
     * This method put the snapshotView in the correct state when no backup has been done for a
     * certain content type
     *
     * @param title     the title for specified content type
     * @param iconResId icon resource id for the specified content type
     */
    public final void updateWithNoBackupContent(String title, String noBackupContent,
                                                int iconResId) {
        mLog.verbose("SnapshotView", contentKey + " - updateSnapshotViewWithNoBackupContent");
        hasBackupContent = false;

        if (null != contentView) {
            contentView.setVisibility(View.GONE);
        }

        // Listeners are set again on each call, replacing the same listener; they stay on these
        // views after a switch back to the content view.
        if (null != noBackupView) {
            noBackupView.setVisibility(View.VISIBLE);
            noBackupTitle.setText(title);
            noBackupButton.setText(noBackupContent);
            noBackupIcon.setImageResource(iconResId);
            // The no-backup icon's visibility follows the same list as the header icon.
            noBackupIcon.setVisibility(getIconVisibility(iconResId));

            noBackupTitle.setOnClickListener(this);
            noBackupButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Reacts only to the no-backup title, the no-backup button and the header area, whose ids
        // the constructor looked up; with no snapshot listener the click is ignored.
        if ((view.getId() == R.id.iB)
                || (view.getId() == R.id.iA)
                || (view.getId() == R.id.iF)) {

            if (null != snapshotClickListener) {
                snapshotClickListener.onSnapshotClick(this, contentKey);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration so the mosaic layout manager can react to it.
        if (null != layoutManager) {
            layoutManager.handleConfigurationChanged(newConfig);
        }
    }


    public interface OnSlidesItemClickListener {
        void onSlidesItemClick(String contentType, View view, int position, long id);
    }

    public interface OnSnapshotViewTypeIconClickListener {

    }

    public interface OnSnapshotViewClickListener {

        void onSnapshotClick(SnapshotView snapshotView, String contentKey);
    }

    private OnSnapshotViewClickListener snapshotClickListener;

    /**
     * Only one listener is kept; a later call replaces it, and null stops click reports.
     */
    public final void setSnapshotClickListener(OnSnapshotViewClickListener snapshotClickListener) {
        this.snapshotClickListener = snapshotClickListener;
    }
}
