/*
 * Dagger binding adapter that builds NewAlbumActivity objects and fills their injected fields.
 * attach asks the Linker for bindings for ToastFactory, FontUtil and the members injector of
 * BaseDialogActivity. getDependencies reports those three as members-injection dependencies. get
 * and injectMembers read them, so attach has to run before either is called.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewAlbumActivity$$InjectAdapter extends Binding<NewAlbumActivity> implements Provider<NewAlbumActivity>, MembersInjector<NewAlbumActivity> {
  private Binding<ToastFactory> toastFactory;
  private Binding<FontUtil> mFontUtil;
  private Binding<BaseDialogActivity> supertype;

  public NewAlbumActivity$$InjectAdapter() {
    // Registers the provide key and the members key for NewAlbumActivity; the false flag marks the
    // binding as not a singleton, so each get call builds a new activity object.
    super("com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity", false, NewAlbumActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", NewAlbumActivity.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", NewAlbumActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass members injector, so fields declared in
    // BaseDialogActivity are filled as well.
    supertype = (Binding<BaseDialogActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseDialogActivity", NewAlbumActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(toastFactory);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NewAlbumActivity get() {
    NewAlbumActivity result = new NewAlbumActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NewAlbumActivity object) {
    object.mToastFactory = toastFactory.get();
    object.mFontUtil = mFontUtil.get();
    // Superclass fields are injected after this class's two fields are set.
    supertype.injectMembers(object);
  }

}
