/*
 * Builds the app configuration settings screen from a layout and gives each label a regular or
 * bold Roboto typeface loaded through FontUtil. It then asks NabUiUtils whether the app is
 * installed in system space. If it is not, the labels get replacement texts from string resources.
 * If it is, two container layouts are made visible and the default texts stay. The injected fields
 * must be set by the inject adapter before onCreateView runs.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

public class AppConfigurationSettingsFragment extends AbstractBaseFragment
{
    @Inject
    FontUtil mFontUtil;
    
    @Inject
    NabUiUtils mNabUiUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        // With no parent container the fragment shows no view, so nothing is inflated and no fonts
        // are loaded.
        if (container == null)
        {
            return null;
        }

        v = inflater.inflate(R.layout.l, null);
        // Each call loads both typefaces once, and all the labels below share them.
        Typeface regular = mFontUtil.loadTypeface("RobotoRegular.ttf");
        Typeface bold = mFontUtil.loadTypeface("RobotoBold.ttf");
        TextView view = (TextView) v.findViewById(R.id.dW);
        view.setTypeface(bold);
        view = (TextView) v.findViewById(R.id.dG);
        view.setTypeface(regular);
        view = (TextView) v.findViewById(R.id.u);
        view.setTypeface(regular);
        view = (TextView) v.findViewById(R.id.dX);
        view.setTypeface(bold);      
        // Only this label is null-checked, because the layout may lack it. Any other lookup here
        // would throw a NullPointerException if its view were missing.
        view = (TextView) v.findViewById(R.id.dF);
        
        if ( view!= null )
        {
            view.setTypeface(regular);
        }
        
        view = (TextView) v.findViewById(R.id.v);
        view.setTypeface(regular);
        view = (TextView) v.findViewById(R.id.w);
        view.setTypeface(regular);
        
        // views for system apps 
        final LinearLayout storage = (LinearLayout)v.findViewById(R.id.x);
        final LinearLayout layout = (LinearLayout)v.findViewById(R.id.y);
        view = (TextView) v.findViewById(R.id.iO);
        view.setTypeface(regular);
        view = (TextView) v.findViewById(R.id.iP);
        view.setTypeface(regular); 
        view = (TextView) v.findViewById(R.id.cv);
        view.setTypeface(regular); 
        view = (TextView) v.findViewById(R.id.cw);
        view.setTypeface(regular); 
        view = (TextView) v.findViewById(R.id.cx);
        view.setTypeface(regular); 
        
        // get the application context
        Context context = getActivity().getApplicationContext();
        // This result picks one of the two branches below; the typeface setup above applies in
        // both cases.
        boolean check = mNabUiUtils.isAppInSystemSpace(context);
        if (!check)
        {
            TextView textView = (TextView) v.findViewById(R.id.dW);
            textView.setText(getString(R.string.hC));

            textView = (TextView) v.findViewById(R.id.dG);
            textView.setText(getString(R.string.pm));

            textView = (TextView) v.findViewById(R.id.u);
            textView.setText(getString(R.string.ay));

            textView = (TextView) v.findViewById(R.id.dX);
            textView.setText(getString(R.string.hB));

            textView = (TextView) v.findViewById(R.id.dF);
            // This is the same optional label as above, so its text is set only when it exists.
            if ( textView!= null )
            {
                textView.setText(getString(R.string.pn));
            }
            
            textView = (TextView) v.findViewById(R.id.v);
            textView.setText(getString(R.string.aw));
            
            textView = (TextView) v.findViewById(R.id.w);
            textView.setText(getString(R.string.ax));
            
        }
        // the application is installed as a system application
        else
        {
            // Nothing in this method hides these containers, so in the non-system case their
            // visibility is whatever the layout declares.
            storage.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
        
       
        return v;
    }

}
