/*
 * Supplies StoriesToAlbumConverter instances to a Dagger 1 object graph through constructor
 * injection. The linker calls attach first, which requests a binding for each of the six
 * constructor dependencies by its type key. getDependencies then reports those bindings so the
 * graph can resolve and check them, and get takes one value from each binding and passes them to
 * the constructor. Calling get before attach would find the binding fields still null.
 */
package com.bridato.syncdrive.android.ui.stories;

import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StoriesToAlbumConverter$$InjectAdapter extends Binding<StoriesToAlbumConverter> implements Provider<StoriesToAlbumConverter> {
  /**
   * One binding per constructor argument, each filled in by attach.
   */
  private Binding<Log> log;
  private Binding<StoryToDescriptionItemConverter> storyToDescriptionItemConverter;
  private Binding<NewAlbumHelperFactory> newAlbumHelperFactory;
  private Binding<IntentFactory> intentFactory;
  private Binding<StoryVistorUtil> storyVistorUtil;
  private Binding<StoryPreferences> storyPreferences;

  public StoriesToAlbumConverter$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, a singleton flag set to true to
    // match the @Singleton class, and the class that requires the binding.
    super("com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter", "members/com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter", true, StoriesToAlbumConverter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, so moving or renaming a dependency class needs the
    // matching string here as well.
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", StoriesToAlbumConverter.class, getClass().getClassLoader());
    storyToDescriptionItemConverter = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", StoriesToAlbumConverter.class, getClass().getClassLoader());
    newAlbumHelperFactory = (Binding<NewAlbumHelperFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", StoriesToAlbumConverter.class, getClass().getClassLoader());
    intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", StoriesToAlbumConverter.class, getClass().getClassLoader());
    storyVistorUtil = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", StoriesToAlbumConverter.class, getClass().getClassLoader());
    storyPreferences = (Binding<StoryPreferences>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", StoriesToAlbumConverter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because the class takes all its dependencies through the
    // constructor and has no injected fields.
    getBindings.add(log);
    getBindings.add(storyToDescriptionItemConverter);
    getBindings.add(newAlbumHelperFactory);
    getBindings.add(intentFactory);
    getBindings.add(storyVistorUtil);
    getBindings.add(storyPreferences);
  }

  @Override
  public StoriesToAlbumConverter get() {
    // Argument order must match the constructor's parameter order exactly, since several arguments
    // would otherwise be passed to the wrong parameter.
    return new StoriesToAlbumConverter(log.get(), storyToDescriptionItemConverter.get(), newAlbumHelperFactory.get(), intentFactory.get(), storyVistorUtil.get(), storyPreferences.get());
  }

}
