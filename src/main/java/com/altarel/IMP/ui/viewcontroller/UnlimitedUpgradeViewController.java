/*
 * Offers the unlimited plan upgrade. presentUpgrade either hands off to the configuration's
 * upgrade flow when no cloud user is logged in, or shows an alert whose title, message and button
 * labels are chosen by a trigger of 1, 2 or 3. Choosing option 1 in that alert shows this
 * controller modally. Its content lists feature bullets taken from the configuration and wires
 * cancel, plans and contact buttons. A configuration change tears down the current content and
 * inflates it again so that resources for the new configuration apply.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.ui.viewcontroller.purchase.PlansDialog;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.ZenDeskHelper;

public class UnlimitedUpgradeViewController extends ViewController {
    /**
     * Inflates with a null root, which the lint suppression allows, so the layout's root params
     * are not resolved against a parent at this point.
     */
    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the content view
        View view = inflater.inflate(R.layout.unlimited_upgrade_layout, null);

        // add the bullets layouts, using a generic horizontal linear layout
        addBullets((ViewGroup) view.findViewById(R.id.bullets), ConfigManager2.getConfig().getUnlimitedFeatureIds());

        // set the title
        ((TextView) view.findViewById(R.id.title)).setText(R.string.purchase_flow_unlimited_title);

        // hook up events
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the same path as the back key rather than dismissing
                // directly.
                onBackKeyPressed();
            }
        });

        view.findViewById(R.id.plans_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlansDialog dialog = new PlansDialog();
                // The plans dialog is restricted to plan ids 2 and 3 and is shown with no
                // completion handler, so nothing is notified when it closes.
                dialog.setPlanIds(new int[] {2, 3});
                dialog.showModal(null);
            }
        });

        view.findViewById(R.id.contact_us_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help feedback dialog preset to the unlimited plan help message.
                ZenDeskHelper.showFeedbackDialog(ZenDeskHelper.FeedbackOption.NEED_HELP, R.string.premium_unlimited_plan_help_message);
            }
        });

        return view;
    }

    /**
     * Shows the upgrade view controller if the user is logged in.
     * Otherwise shows login flow (which will eventually show upgrade flow).
     *
     * @param trigger The reason the upgrade is offered (1, 2 or 3).
     * @param handler The handler to invoke when purchase is complete (upgraded or cancelled).
     */
    public void presentUpgrade(int trigger, final PresentationCompletionHandler handler) {
        // For a trigger outside 1 to 3, the resource getters throw IllegalArgumentException before
        // any alert is shown; getTitleRes is evaluated first. The logged-out branch never checks
        // the trigger.
        if (!AccountManager2.isCloudUserLoggedIn()) {
            // if the user is not logged in then login then show upgrade flow
            ConfigManager2.getConfig().showUpgradeFlow(getActivity(), handler);
        } else {
            // show alert with actual dynamic content
            AlertDialogController.showListAlertRes(getTitleRes(trigger), getMessageRes(trigger),
                    getUpgradeLabelRes(trigger), getDismissLabelRes(trigger), null,
                    new PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int optionIndex) {
                            // Option 1 shows this screen and forwards the caller's handler so it
                            // is told when the screen finishes. Any other choice reports index 0
                            // straight to the handler, passing the alert's controller, and a null
                            // handler is skipped.
                            if (optionIndex == 1) {
                                // show the unlimited plan upgrade UI
                                showModal(handler);
                            } else if (handler != null) {
                                handler.viewControllerDidFinishPresentation(viewController, 0);
                            }
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // do default
        super.onConfigurationChanged(newConfig);

        // re-inflate layout to pick up resource changes
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Assumes the root view is a ViewGroup; the old children are removed before the rebuilt
        // content from initUI is added, so two copies never stack.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        container.addView(initUI(inflater, container, null));
    }

    /**
     * Builds one horizontal row per string resource id, in array order, each row holding a
     * check-mark label and then the string's text with bottom padding. An empty array adds no
     * rows. The two LayoutParams objects are shared by every row.
     */
    private void addBullets(ViewGroup container, int[] bulletResIds) {
        LinearLayout.LayoutParams billetsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams bulletTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        FragmentActivity activity = getActivity();
        Resources res = getResources();

        int bulletPadding = res.getDimensionPixelSize(R.dimen.purchase_flows_bullet_bottom_padding);

        for (int resId : bulletResIds) {
            // add bullet
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(bulletTextLayoutParams);
            layout.setPadding(0, 0, 0, bulletPadding);

            // add check mark
            TextView text = new TextView(activity);
            text.setLayoutParams(billetsLayoutParams);
            text.setText("\u2713  ");
            text.setTextAppearance(activity, R.style.Font_White15Text);
            layout.addView(text);

            // add text
            text = new TextView(activity);
            text.setLayoutParams(bulletTextLayoutParams);
            //noinspection deprecation
            text.setText(Html.fromHtml(res.getString(resId)));
            text.setTextAppearance(activity, R.style.Font_White15Text);
            layout.addView(text);

            // add bullet to bullets container
            container.addView(layout);
        }
    }

    /**
     * Triggers 1 and 2 dismiss with "not now", and trigger 3 with "cancel".
     */
    private int getDismissLabelRes(int trigger) {
        switch (trigger) {
            case 1:
            case 2:
                return R.string.not_now;

            case 3:
                return R.string.cancel;

            default:
                throw new IllegalArgumentException("Unknown trigger: " + trigger);
        }
    }

    /**
     * All valid triggers share the same label; the switch still makes an unknown trigger throw,
     * consistent with the other getters.
     */
    private int getUpgradeLabelRes(int trigger) {
        switch (trigger) {
            case 1:
            case 2:
            case 3:
                return R.string.upgrade;

            default:
                throw new IllegalArgumentException("Unknown trigger: " + trigger);
        }
    }

    /**
     * Each trigger has its own message, paired with the title of the same trigger in getTitleRes.
     */
    private int getMessageRes(int trigger) {
        switch (trigger) {
            case 1:
                return R.string.premium_trigger_out_of_space_msg;

            case 2:
                 return R.string.premium_trigger_duration_unlimited_msg;

            case 3:
                return R.string.premium_trigger_out_of_space_albums_msg;

            default:
                throw new IllegalArgumentException("Unknown trigger: " + trigger);
        }
    }

    private int getTitleRes(int trigger) {
        switch (trigger) {
            case 1:
                return R.string.premium_trigger_out_of_space;

            case 2:
                return R.string.premium_trigger_duration;

            case 3:
                return R.string.premium_trigger_out_of_space_albums;

            default:
                throw new IllegalArgumentException("Unknown trigger: " + trigger);
        }
    }
}
