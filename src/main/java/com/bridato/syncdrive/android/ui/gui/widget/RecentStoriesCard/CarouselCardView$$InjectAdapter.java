/*
 * Dagger member-injection binding that fills the six injected fields of CarouselCardView. attach
 * resolves one binding per dependency through the Linker, getDependencies reports those bindings
 * so the graph can link them, and injectMembers copies an instance from each into the view. attach
 * must run before injectMembers, because the binding fields stay null until attach assigns them.
 */
package com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CarouselCardView$$InjectAdapter extends Binding<CarouselCardView> implements MembersInjector<CarouselCardView> {
  /**
   * Each field holds the resolved binding for one injected field of the view; all are null until
   * attach runs.
   */
  private Binding<IntentFactory> intentFactoryBinding;
  private Binding<BundleFactory> bundleFactoryBinding;
  private Binding<StoryStore> storyStoreBinding;
  private Binding<FlashBacksStore> flashBacksStoreBinding;
  private Binding<Log> logBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;

  public CarouselCardView$$InjectAdapter() {
    // There is no provide key, only the members key, so this binding only injects fields of an
    // existing view and never constructs one; false marks it as not a singleton.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.CarouselCardView", false, CarouselCardView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are the fully qualified type names; CarouselCardView.class is passed as the class that
    // requires the binding, and the adapter's own class loader is used to find it.
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CarouselCardView.class, getClass().getClassLoader());
    bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", CarouselCardView.class, getClass().getClassLoader());
    storyStoreBinding = (Binding<StoryStore>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", CarouselCardView.class, getClass().getClassLoader());
    flashBacksStoreBinding = (Binding<FlashBacksStore>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", CarouselCardView.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", CarouselCardView.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", CarouselCardView.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding's member-injection dependencies to the {@code injectMembersBindings} set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the member-injection set and none into getBindings, since no
    // constructor arguments are injected.
    injectMembersBindings.add(intentFactoryBinding);
    injectMembersBindings.add(bundleFactoryBinding);
    injectMembersBindings.add(storyStoreBinding);
    injectMembersBindings.add(flashBacksStoreBinding);
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given instance.
   */
  @Override
  public void injectMembers(CarouselCardView object) {
    // Writes straight into the view's protected fields, which works because this adapter lives in
    // the same package; each value comes from get() on the linked binding.
    object.mIntentFactory = intentFactoryBinding.get();
    object.mBundleFactory = bundleFactoryBinding.get();
    object.mStoryStore = storyStoreBinding.get();
    object.flashBacksStore = flashBacksStoreBinding.get();
    object.mLog = logBinding.get();
    object.apiConfigManager = apiConfigManagerBinding.get();
  }

}
