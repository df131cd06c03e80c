/*
 * Renders one data-class row of the connections card: an icon, a name, a formatted count and a
 * detail line inside a clickable background. After construction injects dependencies and inflates
 * the row layout, setDataClassName fills the text, picks the styling for Contacts, Messages or
 * Calls and installs click handlers. setActive then switches between the name-and-count display
 * and the detail line, and setCount updates the number. Both handlers open CloudContactsViewPager
 * with the value last passed to setNavigationFrom.
 */
package com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.util.AutomationConstants;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.text.NumberFormat;

import javax.inject.Inject;

public class ConnectionsDataClassView extends LinearLayout implements HomeScreenConstants, AutomationConstants {

    @Inject
    protected SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    /**
     * The layoutInflater.
     */
    protected LayoutInflater layoutInflater;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    BundleFactory mBundleFactory;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    /**
     * Starts false, so a row reports itself disabled until setActive(true) is called.
     */
    private boolean active;
    private ImageView iconView;
    private TextView nameView;
    private TextView countView;
    private TextView detailView;
    private String className;
    private String navigationFrom;
    private LinearLayout backgroundContainer;

    public ConnectionsDataClassView(Context context) {
        this(context, null);
    }

    /**
     * The application context must implement Injector, or the cast below throws
     * ClassCastException.
     */
    public ConnectionsDataClassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((Injector)context.getApplicationContext()).inject(this);

        layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thisview = layoutInflater.inflate(R.layout.C, this);

        iconView = (ImageView)thisview.findViewById(R.id.ce);
        nameView = (TextView)thisview.findViewById(R.id.cg);
        countView = (TextView)thisview.findViewById(R.id.cf);
        detailView = (TextView)thisview.findViewById(R.id.C);
        backgroundContainer = (LinearLayout)thisview.findViewById(R.id.dZ);
    }

    @Override
    public boolean isEnabled() {
        return active;
    }

    /**
     * The handlers read this value when a row is tapped, so it may be set before or after
     * setDataClassName.
     */
    public final void setNavigationFrom(String navigationFrom) {
        this.navigationFrom = navigationFrom;
    }

    /**
     * A null name leaves the row unchanged. Each further call rebuilds the detail text and
     * replaces both click listeners.
     */
    public final void setDataClassName(String name) {
        if (name != null) {
            className = name;
            nameView.setText(name);
            StringBuilder detailTxt =
                    new StringBuilder(this.getResources().getString(R.string.cd))
                            .append(" ").append(name.toUpperCase());

            SpannableStringBuilder ssb = new SpannableStringBuilder(detailTxt.toString());
            Bitmap image_bitmap =
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.bV);
            ImageSpan imageSpan = new ImageSpan(getContext(), image_bitmap);
            // The image span covers only the first character, so the bitmap is drawn in its place.
            // The space appended before the name guarantees the text has at least one character.
            ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            detailView.setText(ssb, TextView.BufferType.SPANNABLE);

            // Contacts
            if ("Contacts".equalsIgnoreCase(name)) {
                backgroundContainer.setBackgroundResource(R.drawable.p);
                iconView.setImageResource(R.drawable.bX);
                iconView.setContentDescription("Contacts");
            }
            // Messages
            else if ("Messages".equalsIgnoreCase(name)) {
                backgroundContainer.setBackgroundResource(R.drawable.cR);
                iconView.setImageResource(R.drawable.bY);
                iconView.setContentDescription("Messages");
            }
            // Call
            else if ("Calls".equalsIgnoreCase(name)) {
                backgroundContainer.setBackgroundResource(R.drawable.e);
                iconView.setImageResource(R.drawable.bW);
                iconView.setContentDescription("Calls");
            }

            // Names other than Contacts, Messages or Calls, matched ignoring case, keep the
            // layout's default background and icon but still get both handlers.
            backgroundContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = BundleFactory.createBundle();
                    b.putString("navigation_from", navigationFrom);
                    Intent intent = IntentFactory
                            .createIntentForClass(getContext(), CloudContactsViewPager.class);
                    intent.putExtras(b);
                    getContext().startActivity(intent);
                }
            });

            // Tapping the detail line behaves exactly like tapping the background.
            detailView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = BundleFactory.createBundle();
                    b.putString("navigation_from", navigationFrom);
                    Intent intent = IntentFactory
                            .createIntentForClass(getContext(), CloudContactsViewPager.class);
                    intent.putExtras(b);
                    getContext().startActivity(intent);
                }
            });

        }
    }

    public final void setCount(int count) {
        // Formats for the default locale, so 12345 shows as 12,345 in an English locale.
        countView.setText(NumberFormat.getNumberInstance().format(count));
    }

    /**
     * Active rows show name and count and hide the detail line; inactive rows show only the detail
     * line.
     */
    public final void setActive(boolean isActive) {
        active = isActive;
        if (isActive) {
            detailView.setVisibility(GONE);
            countView.setVisibility(VISIBLE);
            nameView.setVisibility(VISIBLE);
        } else {
            detailView.setVisibility(VISIBLE);
            countView.setVisibility(GONE);
            nameView.setVisibility(GONE);
        }
    }
}
