/*
 * Lets a Dagger 1 graph create the singleton ACRAUtils; having no dependencies, it needs no attach
 * step and get simply calls the no-argument constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ACRAUtils$$InjectAdapter extends Binding<ACRAUtils> implements Provider<ACRAUtils> {

  public ACRAUtils$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.ACRAUtils", "members/com.bridato.syncdrive.android.ui.util.ACRAUtils", true, ACRAUtils.class);
  }

  @Override
  public ACRAUtils get() {
    return new ACRAUtils();
  }

}
