/*
 * Shows the contacts layout, with a different background when the caller's arguments ask for the
 * history view. onCreate reads that flag before onCreateView uses it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.R;

public class ContactsFragment extends AbstractBaseFragment {

    private boolean showHistoryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current field value, false unless already set, is the default when the key is
            // absent.
            showHistoryView = getArguments().getBoolean("show_history_view", showHistoryView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.cl, null);

        if (showHistoryView) {
            view.setBackgroundResource(R.drawable.t);
        }

        return view;
    }
}
