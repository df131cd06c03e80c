/*
 * Supplies and fills StoryDemoActivity instances for Dagger's object graph. The linker calls
 * attach first to look up the four bindings this class depends on, and getDependencies then
 * reports all of them as members-injection dependencies so the graph can link them. injectMembers
 * copies values from three of those bindings into the activity's fields and hands the rest to
 * AbstractActivity's members binding; get wraps that around a new instance. Until attach has run,
 * the binding fields are null, so injectMembers or get would throw a NullPointerException.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.mockable.android.media.MediaControllerFactory;
import com.minonia.mockable.android.net.UriUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for 'StoryDemoActivity'
 */
public final class StoryDemoActivity$$InjectAdapter extends Binding<StoryDemoActivity>
	implements MembersInjector<StoryDemoActivity>, Provider<StoryDemoActivity>
{
	private Binding<MediaControllerFactory> mediaControllerFactoryBinding;
	private Binding<UriUtils> uriUtilsBinding;
	private Binding<ApiConfigManager> apiConfigManagerBinding;
	private Binding<AbstractActivity> activityBinding;

	public StoryDemoActivity$$InjectAdapter()
	{
		// Registers both the provider key and the "members/" key for StoryDemoActivity;
		// NOT_SINGLETON makes every get call build a new activity.
		super("com.bridato.syncdrive.android.ui.gui.activities.StoryDemoActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.StoryDemoActivity", NOT_SINGLETON, StoryDemoActivity.class );
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		mediaControllerFactoryBinding = (Binding<MediaControllerFactory>)linker.requestBinding("com.minonia.mockable.android.media.MediaControllerFactory", StoryDemoActivity.class, getClass().getClassLoader());
		uriUtilsBinding = (Binding<UriUtils>)linker.requestBinding("com.minonia.mockable.android.net.UriUtils", StoryDemoActivity.class, getClass().getClassLoader());
		apiConfigManagerBinding = (Binding<ApiConfigManager>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", StoryDemoActivity.class, getClass().getClassLoader());
		// The "members/" key asks for the superclass's field injector rather than a provider of
		// AbstractActivity, so the fields declared there are filled too.
		activityBinding = (Binding<AbstractActivity>)linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity", StoryDemoActivity.class, getClass().getClassLoader(), false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(mediaControllerFactoryBinding);
		injectMembersBindings.add(uriUtilsBinding);
		injectMembersBindings.add(apiConfigManagerBinding);
		injectMembersBindings.add(activityBinding);
	}
	
	@Override
	public void injectMembers(StoryDemoActivity object)
	{
		object.mMediaControllerFactory = mediaControllerFactoryBinding.get();
		object.mUriUtils = uriUtilsBinding.get();
		object.mApiConfigManager = apiConfigManagerBinding.get();
		// Superclass fields are filled last, after this class's three fields have been set.
		activityBinding.injectMembers(object);
	}

	@Override
	public StoryDemoActivity get()
	{
		StoryDemoActivity result = new StoryDemoActivity();
		injectMembers(result);
		return result;
	}

}
