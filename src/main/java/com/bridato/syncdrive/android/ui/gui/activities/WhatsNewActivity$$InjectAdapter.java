/*
 * Builds WhatsNewActivity instances with the no-argument constructor and fills their injected
 * fields. attach looks up bindings for the three fields declared on the activity and for the
 * members of BaseActivity. All four are reported as member-injection dependencies because nothing
 * is passed to a constructor. Both get and injectMembers run the same field assignment.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WhatsNewActivity$$InjectAdapter extends Binding<WhatsNewActivity>
		implements Provider<WhatsNewActivity>, MembersInjector<WhatsNewActivity> {
	/**
	 * These bindings stay null until attach runs, so injecting before that would throw a
	 * NullPointerException.
	 */
	private Binding<Analytics> analyticsBinding;
	private Binding<PreferenceManager> preferenceManagerBinding;
	private Binding<PreferencesEndPoint> preferencesEndPointBinding;
	private Binding<BaseActivity> baseActivityBinding;

	@Override
	public final WhatsNewActivity get() {
		WhatsNewActivity result = new WhatsNewActivity();
		injectAllMembers(result);
		return result;
	}

	@Override
	public final void injectMembers(WhatsNewActivity object) {
		injectAllMembers(object);
	}

	public WhatsNewActivity$$InjectAdapter() {
		// The false flag marks the binding as non-singleton, so each get call returns a new
		// activity.
		super("com.bridato.syncdrive.android.ui.gui.activities.WhatsNewActivity", "members/com.bridato.syncdrive" +
				".android.ui.gui.activities.WhatsNewActivity", false, WhatsNewActivity.class);
	}

	@Override
	public final void attach(Linker linker) {
		analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", WhatsNewActivity.class, getClass().getClassLoader());
		preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", WhatsNewActivity.class, getClass().getClassLoader());
		preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", WhatsNewActivity.class, getClass().getClassLoader());
		baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", WhatsNewActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// No get-time dependencies are added, since construction needs no arguments.
		injectMembersBindings.add(analyticsBinding);
		injectMembersBindings.add(preferenceManagerBinding);
		injectMembersBindings.add(preferencesEndPointBinding);
		injectMembersBindings.add(baseActivityBinding);
	}

	private void injectAllMembers(WhatsNewActivity object) {
		// Fields are written directly, so they must not be private. The activity's own fields are
		// set before the BaseActivity members.
		object.mClientAnalytics = analyticsBinding.get();
		object.mPreferenceManager = preferenceManagerBinding.get();
		object.mPreferencesEndPoint = preferencesEndPointBinding.get();
		baseActivityBinding.injectMembers(object);
	}
}
