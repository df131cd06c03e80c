/*
 * Supplies and injects SignUpFlowEmailActivity within the Dagger 1 graph. attach resolves seven
 * field bindings by class-name key, plus a members-only binding for NabBaseActivity.
 * getDependencies exposes them for linking. injectMembers writes each value into the matching
 * activity field, then the base-class binding fills the inherited fields. get builds a fresh
 * activity with the no-argument constructor and injects it, so every caller of get or
 * injectMembers depends on attach having linked each binding first.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignUpFlowEmailActivity$$InjectAdapter extends Binding<SignUpFlowEmailActivity> implements
		MembersInjector<SignUpFlowEmailActivity>, Provider<SignUpFlowEmailActivity> {
	private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
	private Binding<ToastFactory> mToastFactory;
	private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
	private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
	/**
	 * InputMethodManager is looked up by its framework class name, so some module in the graph
	 * must provide it or linking fails.
	 */
	private Binding<InputMethodManager> mInputMethodManager;
	private Binding<FontUtil> mFontUtil;
	private Binding<EligibilityUtils> eligibilityUtils;
	private Binding<NabBaseActivity> supertype;

	public SignUpFlowEmailActivity$$InjectAdapter() {
		// Provide key and members key for the activity. false means get returns a new, unshared
		// instance every time.
		super("com.bridato.syncdrive.android.ui.nab.SignUpFlowEmailActivity", "members/com.bridato.syncdrive.android.ui.nab.SignUpFlowEmailActivity", false,
				SignUpFlowEmailActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory",
				SignUpFlowEmailActivity.class, getClass().getClassLoader());
		mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory",
				SignUpFlowEmailActivity.class, getClass().getClassLoader());
		mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding(
				"com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", SignUpFlowEmailActivity.class, getClass().getClassLoader());
		mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan",
				SignUpFlowEmailActivity.class, getClass().getClassLoader());
		mInputMethodManager = (Binding<InputMethodManager>) linker.requestBinding("android.view.inputmethod.InputMethodManager",
				SignUpFlowEmailActivity.class, getClass().getClassLoader());
		mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SignUpFlowEmailActivity.class,
				getClass().getClassLoader());
		eligibilityUtils = (Binding<EligibilityUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils",
				SignUpFlowEmailActivity.class, getClass().getClassLoader());
		// Requested with mustHaveInjections false and library true, so the base class may have no
		// injectable fields without causing a linking error.
		supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", SignUpFlowEmailActivity.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Each binding is only a members dependency. The get set stays empty because construction
		// takes no arguments.
		injectMembersBindings.add(mErrorDisplayerFactory);
		injectMembersBindings.add(mToastFactory);
		injectMembersBindings.add(mNabSyncServiceHandlerFactory);
		injectMembersBindings.add(mCustomTypefaceSpan);
		injectMembersBindings.add(mInputMethodManager);
		injectMembersBindings.add(mFontUtil);
		injectMembersBindings.add(eligibilityUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public SignUpFlowEmailActivity get() {
		SignUpFlowEmailActivity result = new SignUpFlowEmailActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SignUpFlowEmailActivity object) {
		// If attach has not run, this binding field is still null and this line throws a
		// NullPointerException.
		object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
		object.mToastFactory = mToastFactory.get();
		object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
		object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
		object.mInputMethodManager = mInputMethodManager.get();
		object.mFontUtil = mFontUtil.get();
		object.eligibilityUtils = eligibilityUtils.get();
		// Inherited fields are set last, after the seven fields declared on the subclass.
		supertype.injectMembers(object);
	}

}
