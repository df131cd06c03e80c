/*
 * Builds and fills SelectsProgramActivity for the Dagger 1 object graph. attach asks the Linker
 * for one binding per injected field, plus a members-only binding for NabBaseActivity.
 * getDependencies reports all of them so the graph can link them. injectMembers then copies each
 * binding's value into the activity and passes the object to the base-class binding. attach must
 * run before get or injectMembers, because the binding fields stay null until it does.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.net.UriUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SelectsProgramActivity$$InjectAdapter extends Binding<SelectsProgramActivity> implements
		MembersInjector<SelectsProgramActivity>, Provider<SelectsProgramActivity> {
	private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
	private Binding<UriUtils> mUriUtils;
	private Binding<FontUtil> mFontUtil;
	private Binding<EligibilityUtils> eligibilityUtils;
	private Binding<IntentFactory> intentFactory;
	/**
	 * Members-only binding for NabBaseActivity: it fills inherited fields on this same object and
	 * never creates a base instance.
	 */
	private Binding<NabBaseActivity> supertype;

	public SelectsProgramActivity$$InjectAdapter() {
		// The plain key serves get and the members/ key serves injectMembers. false marks the
		// binding as not a singleton, so each get builds a new activity.
		super("com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity", "members/com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity", false,
				SelectsProgramActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan",
				SelectsProgramActivity.class, getClass().getClassLoader());
		mUriUtils = (Binding<UriUtils>) linker.requestBinding("com.minonia.mockable.android.net.UriUtils", SelectsProgramActivity.class,
				getClass().getClassLoader());
		mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SelectsProgramActivity.class,
				getClass().getClassLoader());
		eligibilityUtils = (Binding<EligibilityUtils>) linker.requestBinding(
				"com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils", SelectsProgramActivity.class,
				getClass().getClassLoader());
		intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", SelectsProgramActivity.class,
				getClass().getClassLoader());
		// The two extra flags say the binding need not have injections of its own and may come
		// from a library, so a base class with no @Inject fields does not break linking.
		supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", SelectsProgramActivity.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All six go into the members set and none into the get set, because get uses the
		// no-argument constructor and needs no injected arguments.
		injectMembersBindings.add(mCustomTypefaceSpan);
		injectMembersBindings.add(mUriUtils);
		injectMembersBindings.add(mFontUtil);
		injectMembersBindings.add(eligibilityUtils);
		injectMembersBindings.add(intentFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public SelectsProgramActivity get() {
		SelectsProgramActivity result = new SelectsProgramActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SelectsProgramActivity object) {
		object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
		object.mUriUtils = mUriUtils.get();
		object.mFontUtil = mFontUtil.get();
		object.eligibilityUtils = eligibilityUtils.get();
		object.intentFactory = intentFactory.get();
		// Inherited fields are filled last, after the five fields declared on the subclass.
		supertype.injectMembers(object);
	}

}
