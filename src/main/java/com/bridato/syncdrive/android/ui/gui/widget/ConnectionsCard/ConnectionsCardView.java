/*
 * Builds a home-screen card that holds one row view per data class, keyed by title, and shows each
 * row's sync state. The constructor injects dependencies, inflates the card layout into itself and
 * finds the container and status views. Callers then register rows with addDataClass and call
 * refreshSyncStates to apply the sync preferences to the Contacts, Messages and Calls rows. A
 * resource flag from ApiConfigManager can hide the rows and report contacts sync through a status
 * line instead.
 */
package com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class ConnectionsCardView extends LinearLayout implements HomeScreenConstants {

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    protected Context context;
    protected LayoutInflater layoutInflater;
    private View rootView;
    private LinearLayout dataClassContainer;
    private LinearLayout contactsContainer;
    private HashMap<String, ConnectionsDataClassView> dataClassViews =
            new HashMap<String, ConnectionsDataClassView>();
    private ArrayList<String> dataClassNames = new ArrayList<String>();
    private ImageView statusIcon;
    private TextView statusText;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    BundleFactory mBundleFactory;

    public ConnectionsCardView(Context context) {
        this(context, null);
    }

    public ConnectionsCardView(Context context, AttributeSet attrs) {
        // The application context is cast to Injector to fill the injected fields, so it must
        // implement Injector or construction throws ClassCastException.
        super(context, attrs);

        ((Injector)context.getApplicationContext()).inject(this);
        this.context = context;

        layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to the card, so rootView
        // is the card itself and the lookups below search those children.
        rootView = layoutInflater.inflate(R.layout.B, this);

        dataClassContainer = (LinearLayout)rootView.findViewById(R.id.cc);
        contactsContainer = (LinearLayout)rootView.findViewById(R.id.D);
        statusIcon = (ImageView)rootView.findViewById(R.id.aD);
        statusText = (TextView)rootView.findViewById(R.id.jI);
        // Tapping the status text opens the contacts screen with no extras.
        statusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CloudContactsViewPager.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * A row is added only once per title and never for a null view; a repeated title keeps the
     * first row. Rows appear in the container in the order they were added.
     */
    public final void addDataClass(ConnectionsDataClassView view, String title) {
        if (!dataClassNames.contains(title)) {
            if (view != null) {
                dataClassNames.add(title);
                dataClassViews.put(title, view);
                dataClassContainer.addView(view);
            }
        }
    }

    /**
     * Returns null for a title never added; lookup is exact and case-sensitive.
     */
    public final ConnectionsDataClassView getDataClass(String title) {
        return dataClassViews.get(title);
    }

    /**
     * Each call replaces the contacts-label listener and re-reads the three sync settings, so it
     * can be repeated whenever preferences may have changed.
     */
    public final void refreshSyncStates() {
        // Makes the Contacts label clickable
        contactsContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the status-text tap, this launch carries adapter_type set to CONTACTS.
                Bundle b = BundleFactory.createBundle();
                b.putString("adapter_type", "CONTACTS");
                Intent intent =
                        IntentFactory.createIntentForClass(context, CloudContactsViewPager.class);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

        if (getDataClass("Contacts") != null) {
            boolean isSyncEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
            // With this flag the whole row container is hidden and the status line reports
            // contacts sync instead. For example, contacts.sync off shows string hw with the icon
            // visible, and on shows dh with the icon gone. The Messages and Calls rows are still
            // updated below but stay hidden with the container.
            if(mApiConfigManager.isResourceFlagJ()) {
                    if(!isSyncEnabled){
                        updateStatus(R.string.hw, VISIBLE);
                    }else {
                        updateStatus(R.string.dh, GONE);
                    }
                dataClassContainer.setVisibility(GONE);
            } else {
                getDataClass("Contacts").setActive(isSyncEnabled);
            }
        }

        if (getDataClass("Messages") != null) {
            getDataClass("Messages")
                    .setActive(mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync"));
        }

        if (getDataClass("Calls") != null) {
            getDataClass("Calls")
                    .setActive(mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync"));
        }
    }

    private void updateStatus(int updatedString, int statusVisibility) {
        statusText.setText(updatedString);
        statusIcon.setVisibility(statusVisibility);
    }
}
