/*
 * Supplies the HeroImageLoader singleton to a Dagger 1 graph. attach looks up the four constructor
 * dependencies, fetching Picasso by its @Named("Stories") qualified key instead of by plain type.
 * getDependencies reports all four, and get passes them to the constructor in its parameter order.
 * attach must run before get.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.flashbacks.ImageDownloadUriHelper;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HeroImageLoader$$InjectAdapter extends Binding<HeroImageLoader> implements Provider<HeroImageLoader> {
  private Binding<Log> log;
  private Binding<Picasso> picasso;
  private Binding<StoryVistorUtil> storyVistorUtil;
  private Binding<ImageDownloadUriHelper> imageDownloadUriHelper;

  public HeroImageLoader$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton on HeroImageLoader.
    super("com.bridato.syncdrive.android.ui.util.HeroImageLoader", "members/com.bridato.syncdrive.android.ui.util.HeroImageLoader", true, com.bridato.syncdrive.android.ui.util.HeroImageLoader.class);
  }

  @Override
  public final void attach(Linker linker) {
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", HeroImageLoader.class, getClass().getClassLoader());
    // The qualifier is part of the key, so this resolves the Picasso bound as "Stories", not an
    // unqualified one.
    picasso = (Binding<Picasso>) linker.requestBinding("@javax.inject.Named(\"Stories\")/com.squareup.picasso.Picasso", HeroImageLoader.class, getClass().getClassLoader());
    storyVistorUtil = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", HeroImageLoader.class, getClass().getClassLoader());
    imageDownloadUriHelper = (Binding<ImageDownloadUriHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.ImageDownloadUriHelper", HeroImageLoader.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(log);
    getBindings.add(picasso);
    getBindings.add(storyVistorUtil);
    getBindings.add(imageDownloadUriHelper);
  }

  @Override
  public final HeroImageLoader get() {
    return new HeroImageLoader(log.get(), picasso.get(), storyVistorUtil.get(), imageDownloadUriHelper.get());
  }

}
