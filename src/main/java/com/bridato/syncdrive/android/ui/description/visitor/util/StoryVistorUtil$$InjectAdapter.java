/*
 * Dagger 1 binding that creates StoryVistorUtil through its constructor. attach looks up the
 * bindings for the converter, bundle factory, intent factory and date utility. getDependencies
 * reports them so the graph can link and validate them before any instance is made. get then
 * passes their current values to the constructor. The fields are null until attach runs, so get
 * must come after it.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StoryVistorUtil$$InjectAdapter extends Binding<StoryVistorUtil> implements Provider<StoryVistorUtil> {
  private Binding<StoryToDescriptionItemConverter> converter;
  private Binding<BundleFactory> bundleFactory;
  private Binding<IntentFactory> intentFactory;
  private Binding<StoryDateUtil> storyDateUtil;

  public StoryVistorUtil$$InjectAdapter() {
    // The two keys are the provide key and the members-injection key derived from the class name;
    // true gives singleton scope, matching the @Singleton annotation on StoryVistorUtil.
    super("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", "members/com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", true, StoryVistorUtil.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    converter = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", StoryVistorUtil.class, getClass().getClassLoader());
    bundleFactory = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", StoryVistorUtil.class, getClass().getClassLoader());
    intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", StoryVistorUtil.class, getClass().getClassLoader());
    storyDateUtil = (Binding<StoryDateUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil", StoryVistorUtil.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(converter);
    getBindings.add(bundleFactory);
    getBindings.add(intentFactory);
    // Only constructor dependencies exist, so injectMembersBindings is not used.
    getBindings.add(storyDateUtil);
  }

  @Override
  public StoryVistorUtil get() {
    // The argument order must match the StoryVistorUtil constructor: converter, BundleFactory,
    // IntentFactory, StoryDateUtil.
    return new StoryVistorUtil(converter.get(), bundleFactory.get(), intentFactory.get(), storyDateUtil.get());
  }

}
