/*
 * Provides ShareStringsHelper to the dependency graph by constructor injection only. attach looks
 * up the Context and CsDtoBuilder bindings by type key, and getDependencies lists both as
 * construction dependencies. get passes their current values to the constructor, so attach must
 * run before get.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class ShareStringsHelper$$InjectAdapter extends Binding<ShareStringsHelper> implements Provider<ShareStringsHelper> {
  private Binding<Context> context;
  private Binding<CsDtoBuilder> dtoBuilder;

  public ShareStringsHelper$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.ShareStringsHelper", "members/com.bridato.syncdrive.android.ui.util.ShareStringsHelper", true, ShareStringsHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", ShareStringsHelper.class, getClass().getClassLoader());
    dtoBuilder = (Binding<CsDtoBuilder>)linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", ShareStringsHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(dtoBuilder);
  }

  @Override
  public ShareStringsHelper get() {
    // Nothing is injected into fields afterwards, so this adapter doesn't implement member
    // injection.
    ShareStringsHelper result = new ShareStringsHelper(context.get(), dtoBuilder.get());
    return result;
  }
}
