/*
 * Shows a terms-of-service update banner with a close control and a tokenized clickable link.
 * Creating the view reports the banner as displayed to TermsOfServicesManager. The link records a
 * click and opens the terms update screen. Closing hides the banner, records the dismissal and
 * accepts the update. All collaborators are injected fields, so injection must finish before the
 * view is created.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.tos.TermsOfServicesManager;

import javax.inject.Inject;

public class TermsAndConditionsHeaderFragment extends AbstractBaseFragment implements View.OnClickListener {

    @Inject
    SpanTokensHelper spanTokensHelper;
    @Inject
    ActivityLauncher activityLauncher;
    @Inject
    TermsOfServicesManager termsOfServicesManager;
    @Inject
    TermsAndServicesHeaderAnalytics analytics;

    public TermsAndConditionsHeaderFragment() {
    }

    public static TermsAndConditionsHeaderFragment newInstance() {
        return new TermsAndConditionsHeaderFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cy, null);
        final View close = view.findViewById(R.id.eb);
        close.setOnClickListener(this);
        final String LINK_TOKEN = "##";
        final TextView textView = (TextView)view.findViewById(R.id.jo);
        SpanTokensHelper.enableLinkMovement(textView);
        // Only one style is passed, so the token-marked text is clickable but not underlined,
        // unlike the location reminder.
        textView.setText(SpanTokensHelper.applySpans(getActivity().getString(R.string.pG), LINK_TOKEN, new CharacterStyle[]{new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                analytics.recordLinkClicked();
                activityLauncher.launchTermsOfServiceUpdate(getActivity());
            }
        }}));

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs each time a view is created, so recreating the fragment view reports the
        // banner as displayed again.
        termsOfServicesManager.tosBannerDisplayed();
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if(id == R.id.eb) {
            final View view = getView();
            // With no current view nothing happens, so the update is accepted only when the banner
            // is still showing and is hidden at the same time.
            if (view != null) {
                view.setVisibility(View.GONE);
                analytics.recordDismissed();
                termsOfServicesManager.acceptTOSUpdate();
            }
        }
    }
}
