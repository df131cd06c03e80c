/*
 * Dagger 1 binding that creates ContactDetailActivity instances and fills their injected fields.
 * attach() looks up one binding per injected field, plus the members binding of BaseActivity, and
 * getDependencies() reports them to the graph. injectMembers() then copies each binding's current
 * value into the activity's package-visible fields.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.ContactPhotoRequestHandler;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for {@link ContactDetailActivity}.
 */
public final class ContactDetailActivity$$InjectAdapter extends Binding<ContactDetailActivity> implements MembersInjector<ContactDetailActivity>, Provider<ContactDetailActivity> {
  private Binding<ToastFactory> mToastFactory;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<BitMapUtils> bitMapUtils;
  private Binding<UriUtils> mUriUtils;
  private Binding<ContactPhotoRequestHandler> mContactPhotoRequestHandler;
  private Binding<BaseActivity> supertype;

  /**
   * Registers the provide key and the members key for the activity, and marks the binding as not a
   * singleton.
   */
  public ContactDetailActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.nab.ContactDetailActivity", "members/com.bridato.syncdrive.android.ui.nab.ContactDetailActivity", false, ContactDetailActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ContactDetailActivity.class, getClass().getClassLoader());
    mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ContactDetailActivity.class, getClass().getClassLoader());
    bitMapUtils = (Binding<BitMapUtils>) linker.requestBinding("com.minonia.mockable.android.graphics.BitMapUtils", ContactDetailActivity.class, getClass().getClassLoader());
    mUriUtils = (Binding<UriUtils>) linker.requestBinding("com.minonia.mockable.android.net.UriUtils", ContactDetailActivity.class, getClass().getClassLoader());
    mContactPhotoRequestHandler = (Binding<ContactPhotoRequestHandler>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.adapters.ContactPhotoRequestHandler", ContactDetailActivity.class, getClass().getClassLoader());
    // Requested by its "members/" key, so only BaseActivity's field injection is linked here, not
    // a way to construct it.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", ContactDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every dependency goes into injectMembers and none into get, because the activity is built with
   * its no-argument constructor and takes everything through fields.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(mToastFactory);
    injectMembers.add(mLooperUtils);
    injectMembers.add(bitMapUtils);
    injectMembers.add(mUriUtils);
    injectMembers.add(mContactPhotoRequestHandler);
    injectMembers.add(supertype);
  }

  @Override
  public final ContactDetailActivity get() {
    // The activity has no injectable constructor, so a plain instance is made and its fields are
    // filled right after.
    ContactDetailActivity result = new ContactDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(ContactDetailActivity object) {
    object.mToastFactory = mToastFactory.get();
    object.mLooperUtils = mLooperUtils.get();
    object.bitMapUtils = bitMapUtils.get();
    object.mUriUtils = mUriUtils.get();
    object.mContactPhotoRequestHandler = mContactPhotoRequestHandler.get();
    // This class's own fields are set first, then BaseActivity's members binding fills the
    // inherited injected fields on the same object.
    supertype.injectMembers(object);
  }
}
