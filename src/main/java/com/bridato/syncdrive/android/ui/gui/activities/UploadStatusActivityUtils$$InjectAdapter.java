/*
 * Supplies UploadStatusActivityUtils instances to the Dagger object graph and fills in the members
 * declared by its superclass. The linker first calls attach, which looks up one binding per
 * constructor argument plus a members binding for UploadDownloadStatusActivityUtils;
 * getDependencies then reports those bindings so the graph can check and link them. Each get call
 * builds the object through its nine-argument constructor, taking every argument from its binding
 * in parameter order, and then runs the superclass member injection. injectMembers skips
 * construction and performs only that superclass step.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UploadStatusActivityUtils$$InjectAdapter extends Binding<UploadStatusActivityUtils>
		implements Provider<UploadStatusActivityUtils>, MembersInjector<UploadStatusActivityUtils> {
	/**
	 * One binding per constructor parameter. All of them stay null until attach runs, so calling
	 * get or injectMembers before attach would throw a NullPointerException.
	 */
	private Binding<Log> logBinding;
	private Binding<Context> contextBinding;
	private Binding<BaseActivityUtils> baseActivityUtilsBinding;
	private Binding<UploadQueue> uploadQueueBinding;
	private Binding<DownloadQueue> downloadQueueBinding;
	private Binding<ApiConfigManager> apiConfigManagerBinding;
	private Binding<Resources> resourcesBinding;
	private Binding<DownloadDescriptionItemHolder> downloadDescriptionItemHolderBinding;
	private Binding<IntentStrings> intentStringsBinding;
	/**
	 * Injects the fields of the superclass. It is requested under its members key and is used here
	 * only through injectMembers, never get.
	 */
	private Binding<UploadDownloadStatusActivityUtils> uploadDownloadStatusActivityUtilsBinding;

	@Override
	public final UploadStatusActivityUtils get() {
		// Arguments must follow the constructor's parameter order. Both queues are distinct types,
		// so swapping them would not compile.
		UploadStatusActivityUtils result = new UploadStatusActivityUtils(
				logBinding.get(),
				contextBinding.get(),
				baseActivityUtilsBinding.get(),
				uploadQueueBinding.get(),
				downloadQueueBinding.get(),
				apiConfigManagerBinding.get(),
				resourcesBinding.get(),
				downloadDescriptionItemHolderBinding.get(),
				intentStringsBinding.get());
		// Constructor injection comes first and superclass fields second, so those fields are
		// still unset while the constructor runs.
		injectSuperMembers(result);
		return result;
	}

	@Override
	public final void injectMembers(UploadStatusActivityUtils object) {
		// UploadStatusActivityUtils declares no injected fields of its own, so member injection
		// consists only of the superclass step.
		injectSuperMembers(object);
	}

	public UploadStatusActivityUtils$$InjectAdapter() {
		// Registers both the provide key and the members key for the class. The true flag marks
		// the binding as a singleton, matching the @Singleton annotation, so the graph keeps one
		// instance.
		super("com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils", "members/com.bridato.sy" +
				"ncdrive.android.ui.gui.activities.UploadStatusActivityUtils", true, UploadStatusActivityUtils.class);
	}

	@Override
	public final void attach(Linker linker) {
		logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", UploadStatusActivityUtils.class, getClass().getClassLoader());
		contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", UploadStatusActivityUtils.class, getClass().getClassLoader());
		baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", UploadStatusActivityUtils.class, getClass().getClassLoader());
		uploadQueueBinding = (Binding<UploadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue", UploadStatusActivityUtils.class, getClass().getClassLoader());
		downloadQueueBinding = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", UploadStatusActivityUtils.class, getClass().getClassLoader());
		apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", UploadStatusActivityUtils.class, getClass().getClassLoader());
		resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", UploadStatusActivityUtils.class, getClass().getClassLoader());
		downloadDescriptionItemHolderBinding = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", UploadStatusActivityUtils.class, getClass().getClassLoader());
		intentStringsBinding = (Binding<IntentStrings>) linker.requestBinding("com.bridato.syncdrive.android.model.IntentStrings", UploadStatusActivityUtils.class, getClass().getClassLoader());
		// The extra false and true arguments relax the lookup for this members-only key. The
		// superclass is not required to declare injections of its own, and the binding is treated
		// as a library binding.
		uploadDownloadStatusActivityUtilsBinding = (Binding<UploadDownloadStatusActivityUtils>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivityUtils", UploadStatusActivityUtils.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Constructor dependencies go into getBindings because get needs them. The superclass
		// members binding goes into injectMembersBindings because only member injection uses it.
		getBindings.add(logBinding);
		getBindings.add(contextBinding);
		getBindings.add(baseActivityUtilsBinding);
		getBindings.add(uploadQueueBinding);
		getBindings.add(downloadQueueBinding);
		getBindings.add(apiConfigManagerBinding);
		getBindings.add(resourcesBinding);
		getBindings.add(downloadDescriptionItemHolderBinding);
		getBindings.add(intentStringsBinding);
		injectMembersBindings.add(uploadDownloadStatusActivityUtilsBinding);
	}

	/**
	 * Shared by get and injectMembers, so both paths inject the superclass fields the same way.
	 */
	private void injectSuperMembers(UploadStatusActivityUtils object) {
		uploadDownloadStatusActivityUtilsBinding.injectMembers(object);
	}
}
