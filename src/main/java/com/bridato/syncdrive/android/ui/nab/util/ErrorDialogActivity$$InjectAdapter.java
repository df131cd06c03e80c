/*
 * Dagger 1 binding that builds ErrorDialogActivity and fills its injected fields. The linker first
 * calls attach, which resolves one binding for each injected field plus a members-only binding for
 * NabBaseActivity. getDependencies then reports all seven bindings so the graph can check them.
 * injectMembers sets this class's six fields from their bindings and then hands the object to the
 * parent binding. get builds a new instance with the no-argument constructor before injecting it.
 * attach must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.NabBaseActivity;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.lang.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ErrorDialogActivity$$InjectAdapter extends Binding<ErrorDialogActivity> implements MembersInjector<ErrorDialogActivity>, Provider<ErrorDialogActivity> {
  private Binding<DialogFactory> mDialogFactory;
  private Binding<ToastFactory> mToastFactory;
  private Binding<AuthenticationStorage> mAuthenticationStorage;
  private Binding<FontUtil> mFontUtil;
  private Binding<NotificationManager> mNotificationManager;
  private Binding<ThreadUtils> mThreadUtils;
  /**
   * Members-only binding for the parent class, so fields declared on NabBaseActivity are injected
   * as well.
   */
  private Binding<NabBaseActivity> supertype;

  public ErrorDialogActivity$$InjectAdapter() {
    // The provide key is the class name and the members key adds the "members/" prefix; false
    // marks the binding as not singleton, so each get call yields a new activity.
    super("com.bridato.syncdrive.android.ui.nab.util.ErrorDialogActivity", "members/com.bridato.syncdrive.android.ui.nab.util.ErrorDialogActivity", false, ErrorDialogActivity.class);
  }

  @Override
  public void attach(final Linker linker) {
    mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ErrorDialogActivity.class, getClass().getClassLoader());
    mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ErrorDialogActivity.class, getClass().getClassLoader());
    mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", ErrorDialogActivity.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", ErrorDialogActivity.class, getClass().getClassLoader());
    mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", ErrorDialogActivity.class, getClass().getClassLoader());
    mThreadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.minonia.mockable.java.lang.ThreadUtils", ErrorDialogActivity.class, getClass().getClassLoader());
    // Requested by its "members/" key through the five-argument overload with false and true,
    // unlike the plain type keys above, because only the parent's fields are wanted, not an
    // instance of it.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", ErrorDialogActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, since the activity
    // receives all its values through fields rather than through a constructor.
    injectMembersBindings.add(mDialogFactory);
    injectMembersBindings.add(mToastFactory);
    injectMembersBindings.add(mAuthenticationStorage);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(mNotificationManager);
    injectMembersBindings.add(mThreadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ErrorDialogActivity get() {
    final ErrorDialogActivity result = new ErrorDialogActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(final ErrorDialogActivity object) {
    object.mDialogFactory = mDialogFactory.get();
    object.mToastFactory = mToastFactory.get();
    object.mAuthenticationStorage = mAuthenticationStorage.get();
    object.mFontUtil = mFontUtil.get();
    object.mNotificationManager = mNotificationManager.get();
    object.mThreadUtils = mThreadUtils.get();
    // Runs last, so the parent's fields are filled after this class's own six.
    supertype.injectMembers(object);
  }
}
