/*
 * Dagger binding adapter for PhotoPrintShopActivity. attach gets bindings for PrintServiceUtil,
 * ShareOptionsHelper and the AbstractActivity members injector from the Linker. getDependencies
 * lists all three as members-injection dependencies. get creates an activity and injects it.
 * injectMembers sets the two fields and then lets the superclass injector fill inherited fields.
 * The bindings are null until attach has run, so it must come before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PhotoPrintShopActivity$$InjectAdapter extends Binding<PhotoPrintShopActivity> implements Provider<PhotoPrintShopActivity>, MembersInjector<PhotoPrintShopActivity> {
  private Binding<PrintServiceUtil> mPrintServiceUtil;
  private Binding<ShareOptionsHelper> mShareOptionsHelper;
  private Binding<AbstractActivity> supertype;

  public PhotoPrintShopActivity$$InjectAdapter() {
    // The false flag makes the binding non-singleton, so every get call returns a new activity
    // object.
    super("com.bridato.syncdrive.android.ui.gui.activities.PhotoPrintShopActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.PhotoPrintShopActivity", false, PhotoPrintShopActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mPrintServiceUtil = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", PhotoPrintShopActivity.class, getClass().getClassLoader());
    mShareOptionsHelper = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", PhotoPrintShopActivity.class, getClass().getClassLoader());
    // The "members/" key requests only field injection for AbstractActivity, not construction.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity", PhotoPrintShopActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mPrintServiceUtil);
    injectMembersBindings.add(mShareOptionsHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PhotoPrintShopActivity get() {
    PhotoPrintShopActivity result = new PhotoPrintShopActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PhotoPrintShopActivity object) {
    object.mPrintServiceUtil = mPrintServiceUtil.get();
    object.mShareOptionsHelper = mShareOptionsHelper.get();
    // Runs after this class's fields are set, so inherited @Inject fields are filled last.
    supertype.injectMembers(object);
  }

}
