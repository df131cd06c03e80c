/*
 * inject() lets a provider subclass request injection from its Injector application.
 */
package com.minonia.android.di;

import android.content.ContentProvider;

public abstract class InjectedContentProvider extends ContentProvider {
    public void inject() {
        ((Injector) getContext().getApplicationContext()).inject(this);
    }
}
