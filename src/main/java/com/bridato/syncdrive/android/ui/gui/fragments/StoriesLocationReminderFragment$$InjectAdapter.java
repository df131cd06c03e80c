/*
 * Supplies StoriesLocationReminderFragment instances to Dagger and fills their injected fields.
 * attach resolves a binding for each of the three injected collaborators and for the members
 * binding of AbstractBaseFragment. getDependencies reports all of them as member-injection
 * dependencies, and get or injectMembers then pull values from those bindings. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StoriesLocationReminderFragment$$InjectAdapter extends Binding<StoriesLocationReminderFragment> implements Provider<StoriesLocationReminderFragment>, MembersInjector<StoriesLocationReminderFragment> {
  private Binding<SpanTokensHelper> spanTokensHelper;
  private Binding<ActivityLauncher> activityLauncher;
  private Binding<StoryPreferences> mStoryPreferences;
  private Binding<AbstractBaseFragment> supertype;

  public StoriesLocationReminderFragment$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get call builds a new
    // fragment. The members key lets callers inject an instance that already exists.
    super("com.bridato.syncdrive.android.ui.gui.fragments.StoriesLocationReminderFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.StoriesLocationReminderFragment", false, StoriesLocationReminderFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    spanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", StoriesLocationReminderFragment.class, getClass().getClassLoader());
    activityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", StoriesLocationReminderFragment.class, getClass().getClassLoader());
    mStoryPreferences = (Binding<StoryPreferences>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", StoriesLocationReminderFragment.class, getClass().getClassLoader());
    // This is requested by the superclass members key, so only AbstractBaseFragment's field
    // injection is linked, not a provider that would construct it.
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", StoriesLocationReminderFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the fragment is built with its no-argument
    // constructor, so every dependency here is a field.
    injectMembersBindings.add(spanTokensHelper);
    injectMembersBindings.add(activityLauncher);
    injectMembersBindings.add(mStoryPreferences);
    injectMembersBindings.add(supertype);
  }

  @Override
  public StoriesLocationReminderFragment get() {
    StoriesLocationReminderFragment result = new StoriesLocationReminderFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StoriesLocationReminderFragment object) {
    object.spanTokensHelper = spanTokensHelper.get();
    object.activityLauncher = activityLauncher.get();
    object.mStoryPreferences = mStoryPreferences.get();
    // Superclass fields are filled after this class's own fields, using the binding linked in
    // attach.
    supertype.injectMembers(object);
  }

}
