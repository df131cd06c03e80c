/*
 * Empty injectable class whose no-argument @Inject constructor lets the injector create it.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import javax.inject.Inject;

public final class ViewHolderFactory {

    @Inject
    public ViewHolderFactory() {}
}
