/*
 * Supplies ShareIconsHelper from its no-argument constructor. With no dependencies it needs no
 * attach step, and the true flag passed to the base marks it as a singleton binding.
 */
package com.bridato.syncdrive.android.ui.util;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class ShareIconsHelper$$InjectAdapter extends Binding<ShareIconsHelper> implements Provider<ShareIconsHelper> {
  public ShareIconsHelper$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.ShareIconsHelper", "members/com.bridato.syncdrive.android.ui.util.ShareIconsHelper", true, ShareIconsHelper.class);
  }

  @Override
  public ShareIconsHelper get() {
    ShareIconsHelper result = new ShareIconsHelper();
    return result;
  }
}
