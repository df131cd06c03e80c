/*
 * Fills the injected fields of ContactListFragment using Dagger 1's runtime binding model. attach
 * resolves one Binding per injected field by its key through the Linker, plus a members binding
 * for AbstractBaseFragment. getDependencies reports all of them as member-injection dependencies.
 * get builds the fragment with its no-argument constructor, and injectMembers assigns each field
 * from its binding before handing off to the supertype binding. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.net.UriUtils;
import com.minonia.mockable.android.provider.ContactsContract;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves both as a Provider and as a MembersInjector, so the object graph can create a new
 * fragment or fill one the platform has already created.
 */
public final class ContactListFragment$$InjectAdapter extends Binding<ContactListFragment> implements Provider<ContactListFragment>, MembersInjector<ContactListFragment> {
  /**
   * Each of these fields holds the binding for the fragment field of the same name, resolved in
   * attach and read in injectMembers.
   */
  private Binding<QueryLogicHelper> mFragmentQueryLogicHelper;
  private Binding<DialogFactory> mDialogFactory;
  private Binding<FragmentMenuHelper> mFragmentMenuHelper;
  private Binding<SyncAllNowMenuHelper> mSyncAllNowMenuHelper;
  private Binding<ToastFactory> mToastFactory;
  private Binding<TextUtils> mTextUtils;
  private Binding<BitMapUtils> mbitMapCreator;
  private Binding<NabUtil> mNabUtil;
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<Analytics> mClientAnalytics;
  private Binding<FontUtil> mFontUtil;
  private Binding<UriUtils> mUriUtils;
  private Binding<ContactsContract.Contacts> mContacts;
  private Binding<PermissionManager> mPermissionManager;
  /**
   * Requested under the "members/" key, so it injects the fields declared in AbstractBaseFragment
   * rather than constructing one.
   */
  private Binding<AbstractBaseFragment> supertype;

  public ContactListFragment$$InjectAdapter() {
    // Passes the provide key, the members key, the requiring class and a false singleton flag, so
    // each get call builds a new fragment.
    super("com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragment", "members/com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragment", false, com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and ContactListFragment is passed as the requiring
    // object. For the nested Contacts type the key uses the binary "$" form.
    mFragmentQueryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", ContactListFragment.class, getClass().getClassLoader());
    mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ContactListFragment.class, getClass().getClassLoader());
    mFragmentMenuHelper = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", ContactListFragment.class, getClass().getClassLoader());
    mSyncAllNowMenuHelper = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", ContactListFragment.class, getClass().getClassLoader());
    mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ContactListFragment.class, getClass().getClassLoader());
    mTextUtils = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", ContactListFragment.class, getClass().getClassLoader());
    mbitMapCreator = (Binding<BitMapUtils>) linker.requestBinding("com.minonia.mockable.android.graphics.BitMapUtils", ContactListFragment.class, getClass().getClassLoader());
    mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", ContactListFragment.class, getClass().getClassLoader());
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", ContactListFragment.class, getClass().getClassLoader());
    mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", ContactListFragment.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", ContactListFragment.class, getClass().getClassLoader());
    mUriUtils = (Binding<UriUtils>) linker.requestBinding("com.minonia.mockable.android.net.UriUtils", ContactListFragment.class, getClass().getClassLoader());
    mContacts = (Binding<ContactsContract.Contacts>) linker.requestBinding("com.minonia.mockable.android.provider.ContactsContract$Contacts", ContactListFragment.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", ContactListFragment.class, getClass().getClassLoader());
    // The two extra flags (false, true) let the base class be resolved as a members binding
    // without having to declare injections of its own.
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", ContactListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because get
    // takes nothing through the constructor.
    injectMembersBindings.add(mFragmentQueryLogicHelper);
    injectMembersBindings.add(mDialogFactory);
    injectMembersBindings.add(mFragmentMenuHelper);
    injectMembersBindings.add(mSyncAllNowMenuHelper);
    injectMembersBindings.add(mToastFactory);
    injectMembersBindings.add(mTextUtils);
    injectMembersBindings.add(mbitMapCreator);
    injectMembersBindings.add(mNabUtil);
    injectMembersBindings.add(mSyncConfigurationPrefHelper);
    injectMembersBindings.add(mClientAnalytics);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(mUriUtils);
    injectMembersBindings.add(mContacts);
    injectMembersBindings.add(mPermissionManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContactListFragment get() {
    // The fragment must keep a public no-argument constructor for this line to compile and run.
    ContactListFragment result = new ContactListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContactListFragment object) {
    // Writes straight to package-private and protected fields, so this adapter has to stay in the
    // fragment's package.
    object.mFragmentQueryLogicHelper = mFragmentQueryLogicHelper.get();
    object.mDialogFactory = mDialogFactory.get();
    object.mFragmentMenuHelper = mFragmentMenuHelper.get();
    object.mSyncAllNowMenuHelper = mSyncAllNowMenuHelper.get();
    object.mToastFactory = mToastFactory.get();
    object.mTextUtils = mTextUtils.get();
    object.mbitMapCreator = mbitMapCreator.get();
    object.mNabUtil = mNabUtil.get();
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.mClientAnalytics = mClientAnalytics.get();
    object.mFontUtil = mFontUtil.get();
    object.mUriUtils = mUriUtils.get();
    object.mContacts = mContacts.get();
    object.mPermissionManager = mPermissionManager.get();
    // The base-class fields are filled after the subclass fields, on the same instance.
    supertype.injectMembers(object);
  }
}
