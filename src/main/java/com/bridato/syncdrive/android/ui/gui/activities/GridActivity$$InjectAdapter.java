/*
 * Tells Dagger how to build and fill in a GridActivity. attach() asks the Linker for one binding
 * per injected field, plus a members-only binding for AbstractLauncherActivity. getDependencies()
 * reports all of them as members-injection dependencies. get() constructs an activity and hands it
 * to injectMembers(), which copies each binding's value into the matching field and then lets the
 * superclass binding fill the inherited fields. attach() must run before get() or injectMembers(),
 * because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.NotificationManager;
import android.app.SearchManager;

import com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

/**
 * Serves as the provider, the members injector and the binding for GridActivity, so one object
 * covers both constructing an instance and injecting into one the platform already created.
 */
public final class GridActivity$$InjectAdapter extends Binding<GridActivity> implements MembersInjector<GridActivity>, Provider<GridActivity> {
  private Binding<BundleHelper> bundleHelper;
  private Binding<SearchManager> searchManager;
  private Binding<BundleFactory> bundleFactory;
  private Binding<IntentFactory> intentFactory;
  private Binding<TextUtils> textUtils;
  private Binding<StoryVistorUtil> storyVistorUtil;
  private Binding<StoryDescriptionItemManager> storyManager;
  private Binding<GroupDescriptionItemManager> mGDIManager;
  private Binding<DescriptionItemHelper> mDescriptionItemHelper;
  private Binding<NotificationManager> mNotificationManager;
  private Binding<StoryStore> mStoryStore;
  private Binding<ThreadFactory> mThreadFactory;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<HeroImageLoader> heroImageLoader;
  private Binding<HeroImageDownloaderUtil> heroImageDownloaderUtil;
  /**
   * Holds a members-only binding for the superclass. It fills fields GridActivity inherits but
   * does not construct anything.
   */
  private Binding<AbstractLauncherActivity> supertype;

  /**
   * The first key provides GridActivity instances and the "members/" key injects into existing
   * ones. The false flag keeps the binding from being treated as a singleton, and
   * GridActivity.class is recorded as the type that requires it.
   */
  public GridActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.activities.GridActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.GridActivity", false, GridActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name and names GridActivity as the
    // requester, so a missing binding is reported against it. The unchecked cast relies on the
    // linker returning a binding for exactly that key.
    bundleHelper = (Binding<BundleHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", GridActivity.class, getClass().getClassLoader());
    searchManager = (Binding<SearchManager>) linker.requestBinding("android.app.SearchManager", GridActivity.class, getClass().getClassLoader());
    bundleFactory = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", GridActivity.class, getClass().getClassLoader());
    intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", GridActivity.class, getClass().getClassLoader());
    textUtils = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", GridActivity.class, getClass().getClassLoader());
    storyVistorUtil = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", GridActivity.class, getClass().getClassLoader());
    storyManager = (Binding<StoryDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager", GridActivity.class, getClass().getClassLoader());
    mGDIManager = (Binding<GroupDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager", GridActivity.class, getClass().getClassLoader());
    mDescriptionItemHelper = (Binding<DescriptionItemHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper", GridActivity.class, getClass().getClassLoader());
    mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", GridActivity.class, getClass().getClassLoader());
    mStoryStore = (Binding<StoryStore>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", GridActivity.class, getClass().getClassLoader());
    mThreadFactory = (Binding<ThreadFactory>) linker.requestBinding("java.util.concurrent.ThreadFactory", GridActivity.class, getClass().getClassLoader());
    mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", GridActivity.class, getClass().getClassLoader());
    heroImageLoader = (Binding<HeroImageLoader>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.HeroImageLoader", GridActivity.class, getClass().getClassLoader());
    heroImageDownloaderUtil = (Binding<HeroImageDownloaderUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil", GridActivity.class, getClass().getClassLoader());
    // The "members/" prefix requests the superclass's field injector rather than a provider. This
    // is the only request that passes the extra pair of linker flags.
    supertype = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", GridActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because get()
    // calls a no-argument constructor and needs nothing injected through it.
    injectMembersBindings.add(bundleHelper);
    injectMembersBindings.add(searchManager);
    injectMembersBindings.add(bundleFactory);
    injectMembersBindings.add(intentFactory);
    injectMembersBindings.add(textUtils);
    injectMembersBindings.add(storyVistorUtil);
    injectMembersBindings.add(storyManager);
    injectMembersBindings.add(mGDIManager);
    injectMembersBindings.add(mDescriptionItemHelper);
    injectMembersBindings.add(mNotificationManager);
    injectMembersBindings.add(mStoryStore);
    injectMembersBindings.add(mThreadFactory);
    injectMembersBindings.add(mLooperUtils);
    injectMembersBindings.add(heroImageLoader);
    injectMembersBindings.add(heroImageDownloaderUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public GridActivity get() {
    // Uses the no-argument constructor, so every dependency arrives through injectMembers() rather
    // than constructor arguments.
    GridActivity result = new GridActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GridActivity object) {
    // Writes straight into GridActivity's package-private fields, which is why this class sits in
    // the same package. Binding names and field names differ in places, for example bundleHelper
    // feeds mBundleHelper.
    object.mBundleHelper = bundleHelper.get();
    object.mSearchManager = searchManager.get();
    object.mBundleFactory = bundleFactory.get();
    object.mIntentFactory = intentFactory.get();
    object.mTextUtils = textUtils.get();
    object.storyVistorUtil = storyVistorUtil.get();
    object.storyManager = storyManager.get();
    object.mGDIManager = mGDIManager.get();
    object.mDescriptionItemHelper = mDescriptionItemHelper.get();
    object.mNotificationManager = mNotificationManager.get();
    object.mStoryStore = mStoryStore.get();
    object.mThreadFactory = mThreadFactory.get();
    object.mLooperUtils = mLooperUtils.get();
    object.heroImageLoader = heroImageLoader.get();
    object.heroImageDownloaderUtil = heroImageDownloaderUtil.get();
    // Runs after the subclass fields are set, so inherited fields are filled last.
    supertype.injectMembers(object);
  }
}
