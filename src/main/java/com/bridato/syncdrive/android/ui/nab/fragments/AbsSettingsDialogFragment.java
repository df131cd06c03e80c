/*
 * Base for settings dialogs that wraps a subclass-supplied view in a NabCustomAlertDialogBuilder
 * with OK and cancel buttons, and reports setting changes to analytics. Injection happens in
 * onAttach, which show() also calls directly so the dialog can be displayed without a fragment
 * manager. onCreateDialog reads the title, asks the subclass for its view and stores the builder
 * in the field that dismiss() closes. Subclasses must override onCreateView and onOk.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.di.Injector;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * <p/>
 * Common base for settings dialogs: builds the dialog around the subclass view and tags setting changes.
 */
public abstract class AbsSettingsDialogFragment<A extends BaseActivity> extends DialogFragment implements
        View.OnClickListener, Constants, AnalyticsConstants {
    @Inject
    InputMethodManager mInputMethodManager;

    @Inject
    Analytics mClientAnalytics;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    protected A mActivity;

    /**
     * The builder also serves as the displayed Dialog; dismiss() relies on onCreateDialog having
     * set it.
     */
    protected NabCustomAlertDialogBuilder dialog;

    public AbsSettingsDialogFragment() {
        setShowsDialog(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        // Because A is erased, this unchecked cast only checks for BaseActivity at runtime; a host
        // of the wrong subclass type fails later, where mActivity is used.
        mActivity = (A) activity;
        super.onAttach(activity);
        Injector injector = (Injector) activity.getApplication();
        injector.inject(this);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    public void show(final A activity) {
        // Runs the lifecycle hooks by hand with a null bundle, so the given activity becomes
        // mActivity and injection finishes before the dialog is built.
        onAttach(activity);
        final Dialog dialog = onCreateDialog(null);
        dialog.show();
    }

    @Override
    public void dismiss() {
        if (getShowsDialog()) {
            dialog.dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Arguments must have been set, as newSettingsDataclassesDialog does; an empty or missing
        // title leaves the dialog untitled.
        final String title = getArguments().getString("title");

        dialog = new NabCustomAlertDialogBuilder(mActivity);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        final View view = onCreateView(inflater, null, null);
        dialog.setView(view);
        dialog.setPositiveButton(mActivity.getString(R.string.jY), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK marks the builder as not cancelable before onOk runs; cancel only
                        // marks it cancelable again.
                        dialog.setDialogCancelable(false);
                        onOk();

                    }
                });

        dialog.setNegativeButton(mActivity.getString(R.string.ck), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        dialog.setDialogCancelable(true);
                    }
                });

        return dialog;
    }

    @Override
    public void onClick(final View view) {

        // Both branches first hide the soft keyboard if some view has focus; only button1 commits
        // through onOk, and any other id dismisses.
        switch (view.getId()) {
            case android.R.id.button1:
                if (mActivity.getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mActivity
                            .getCurrentFocus().getWindowToken(), 0);
                }
                onOk();
                break;

            default:
                if (mActivity.getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mActivity
                            .getCurrentFocus().getWindowToken(), 0);
                }
                dismiss();
                break;
        }
    }

    public abstract void onOk();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        throw new RuntimeException("You must override onCreateView.");
    }

    public void tagSettingModificationEvent (String settingDataName, String isEnable) {
        Map<String, String> map = getMap();
        map.put(settingDataName, isEnable);
        mClientAnalytics.trackEventWithParams("Settings Modification", map);
    }

    public void tagSettingModificationEvents (Map<String, String> changedValues) {
        Map<String, String> map = getMap();
        map.putAll(changedValues);
        mClientAnalytics.trackEventWithParams("Settings Modification", map);
    }

    /**
     * Returns a fresh map on each call, so the tagging methods can overwrite it: a passed key
     * replaces its 'No Change' default, and an unknown key is added alongside the ten defaults.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();
        map.put("Back Up CallHistory", "No Change");
        map.put("Back Up Messages", "No Change");
        map.put("Back Up Videos", "No Change");
        map.put("Back Up Contacts", "No Change");
        map.put("Back Up Music", "No Change");
        map.put("Back Up Documents", "No Change");
        map.put("Back Up Photos", "No Change");
        map.put("When To Back Up", "No Change");
        map.put("Email Address", "No Change");
        map.put("How To Back Up", "No Change");
        return map;
    }
}
