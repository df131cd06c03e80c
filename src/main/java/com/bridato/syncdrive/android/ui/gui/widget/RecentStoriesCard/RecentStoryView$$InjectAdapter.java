/*
 * Dagger member-injection binding that fills the seven injected fields of RecentStoryView. attach
 * looks up one binding per dependency by its type name, getDependencies hands them to the graph
 * for linking, and injectMembers copies an instance from each into the view. Calls must come in
 * that order, because injectMembers dereferences bindings that attach assigns.
 */
package com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard;

import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RecentStoryView>} implementation for member injection.
 * Not scoped.
 */
public final class RecentStoryView$$InjectAdapter extends Binding<RecentStoryView> implements MembersInjector<RecentStoryView> {
  private Binding<StoryDescriptionItemManager> storyManagerBinding;
  private Binding<StoryVisitor> storyVisitorBinding;
  private Binding<StoryStore> storyStoreBinding;
  private Binding<BundleFactory> bundleFactoryBinding;
  private Binding<Analytics> analyticsBinding;
  private Binding<IntentFactory> intentFactoryBinding;
  private Binding<StoryVistorUtil> storyVistorUtilBinding;

  public RecentStoryView$$InjectAdapter() {
    // A null provide key means this binding can only inject into views that already exist and
    // cannot create one.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.RecentStoryView", false, RecentStoryView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The requesting class is passed so the linker can name RecentStoryView when a binding is
    // missing; the adapter's class loader is used for the lookup.
    storyManagerBinding = (Binding<StoryDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager", RecentStoryView.class, getClass().getClassLoader());
    storyVisitorBinding = (Binding<StoryVisitor>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.StoryVisitor", RecentStoryView.class, getClass().getClassLoader());
    storyStoreBinding = (Binding<StoryStore>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", RecentStoryView.class, getClass().getClassLoader());
    bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", RecentStoryView.class, getClass().getClassLoader());
    analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", RecentStoryView.class, getClass().getClassLoader());
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", RecentStoryView.class, getClass().getClassLoader());
    storyVistorUtilBinding = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", RecentStoryView.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding's member-injection dependencies to the {@code injectMembersBindings} set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the member-injection set is filled; getBindings is left unchanged because no
    // constructor parameters are injected.
    injectMembersBindings.add(storyManagerBinding);
    injectMembersBindings.add(storyVisitorBinding);
    injectMembersBindings.add(storyStoreBinding);
    injectMembersBindings.add(bundleFactoryBinding);
    injectMembersBindings.add(analyticsBinding);
    injectMembersBindings.add(intentFactoryBinding);
    injectMembersBindings.add(storyVistorUtilBinding);
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given instance.
   */
  @Override
  public void injectMembers(RecentStoryView object) {
    // Field names must match the view's package-private fields, which this adapter can reach
    // because it is in the same package.
    object.storyManager = storyManagerBinding.get();
    object.mStoryVisitor = storyVisitorBinding.get();
    object.mStoryStore = storyStoreBinding.get();
    object.mBundleFactory = bundleFactoryBinding.get();
    object.mClientAnalytics = analyticsBinding.get();
    object.mIntentFactory = intentFactoryBinding.get();
    // The order of these assignments does not matter, since each field is set independently from
    // its own binding.
    object.storyVistorUtil = storyVistorUtilBinding.get();
  }

}
