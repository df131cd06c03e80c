/*
 * Binds AlertDialogBuilderFactory in Dagger as a singleton under its provide and members keys; it
 * has no dependencies, so get just calls the no-argument constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AlertDialogBuilderFactory$$InjectAdapter extends Binding<AlertDialogBuilderFactory>
  implements Provider<AlertDialogBuilderFactory>
{
  public AlertDialogBuilderFactory$$InjectAdapter()
  {
    super("com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory", "members/com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory", true, AlertDialogBuilderFactory.class);
  }

  public AlertDialogBuilderFactory get()
  {
    return new AlertDialogBuilderFactory();
  }
}
