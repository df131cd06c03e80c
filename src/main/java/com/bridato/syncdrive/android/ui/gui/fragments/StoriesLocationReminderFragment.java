/*
 * Shows a dismissible reminder card with tokenized text that carries an underlined, clickable link
 * to the device location settings. Both ways of dismissing it, the close view and the link, store
 * the current time and a running dismiss count in StoryPreferences under the "story_preference"
 * group. The count is loaded in onCreateView, so the injected fields must be set before the view
 * is created.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import javax.inject.Inject;

public class StoriesLocationReminderFragment extends AbstractBaseFragment implements View.OnClickListener {

    @Inject
    SpanTokensHelper spanTokensHelper;

    @Inject
    ActivityLauncher activityLauncher;

    @Inject
    StoryPreferences mStoryPreferences;

    /**
     * In-memory copy of NOTIFICATION_DISMISS_COUNT. It is reloaded on each onCreateView and
     * pre-incremented on every dismissal, so a stored 2 is saved as 3 after the next click.
     */
    int dismissCount = 0;

    public StoriesLocationReminderFragment() {
    }

    public static StoriesLocationReminderFragment newInstance() {
        return new StoriesLocationReminderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent leaves the root unattached. The fragment framework adds the
        // returned view itself.
        final View view = inflater.inflate(R.layout.cr, null);
        view.findViewById(R.id.eb).setOnClickListener(this);
        dismissCount = mStoryPreferences.getInt("story_preference", "NOTIFICATION_DISMISS_COUNT", 0);
        String LINK_TOKEN = "##";
        final TextView linkText = (TextView) view.findViewById(R.id.jm);
        SpanTokensHelper.enableLinkMovement(linkText);
        linkText.setText(SpanTokensHelper.applySpans(getActivity().getString(R.string.pt),
                LINK_TOKEN, new CharacterStyle[]{new UnderlineSpan(), new ClickableSpan() {

                    @Override
                    public void onClick(final View widget) {
                        activityLauncher.launchDeviceLocationSetting(getActivity());
                        mStoryPreferences.putLong("story_preference", "NOTIFICATION_DISMISS_TIME", System.currentTimeMillis());
                        mStoryPreferences.putInt("story_preference", "NOTIFICATION_DISMISS_COUNT", ++dismissCount);
                        // Only the link text is hidden here and the card stays visible, unlike the
                        // close handler, which hides the whole view.
                        linkText.setVisibility(View.GONE);
                    }
                }}));

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.eb) {
            View view = getView();
            // getView is null once the view has been destroyed, and in that case the click records
            // nothing.
            if (view != null) {
                view.setVisibility(View.GONE);
                mStoryPreferences.putLong("story_preference", "NOTIFICATION_DISMISS_TIME", System.currentTimeMillis());
                mStoryPreferences.putInt("story_preference", "NOTIFICATION_DISMISS_COUNT", ++dismissCount);
            }
        }
    }

}
