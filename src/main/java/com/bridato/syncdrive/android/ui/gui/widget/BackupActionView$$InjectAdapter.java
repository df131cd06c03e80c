/*
 * Dagger members-injection binding for BackupActionView. attach requests the FontUtil binding by
 * its type key, injectMembers copies its current value into the view's field, and getDependencies
 * reports it. attach must run first, or the binding is still null.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BackupActionView$$InjectAdapter extends Binding<BackupActionView> implements MembersInjector<BackupActionView> {
    private Binding<FontUtil> mFontUtil;

    public BackupActionView$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.BackupActionView", NOT_SINGLETON, BackupActionView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Requested with BackupActionView as the requester and resolved with this adapter's class
        // loader.
        mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", BackupActionView.class, getClass().getClassLoader());
    }

    @Override
    public void injectMembers(BackupActionView object) {
        // Fills the field the view's constructor reads right after calling inject.
        object.mFontUtil = mFontUtil.get();
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mFontUtil);
    }
}
