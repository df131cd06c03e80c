/*
 * A Dagger binding that fills the two injected fields of DialogButtons. attach asks the linker for
 * the FontUtil and LayoutInflater bindings by key, getDependencies reports them, and injectMembers
 * copies each binding's value into its field. attach must run before injectMembers, which reads
 * the bindings it stores.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.view.LayoutInflater;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DialogButtons$$InjectAdapter extends Binding<DialogButtons> implements MembersInjector<DialogButtons> {
    private Binding<FontUtil> fontUtilBinding;
    private Binding<LayoutInflater> layoutInflaterBinding;

    public DialogButtons$$InjectAdapter() {
        // With no provide key, this binding only injects members into instances created elsewhere.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.DialogButtons", false, DialogButtons.class);
    }

    @Override
    public void attach(Linker linker) {
        fontUtilBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil",
                DialogButtons.class, getClass().getClassLoader());
        layoutInflaterBinding = (Binding) linker.requestBinding("android.view.LayoutInflater",
                DialogButtons.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set getBindings,
                                Set dependencies) {
        dependencies.add(fontUtilBinding);
        dependencies.add(layoutInflaterBinding);
    }

    @Override
    public void injectMembers(DialogButtons object) {
        object.mFontUtil= fontUtilBinding.get();
        object.mInflater = layoutInflaterBinding.get();
    }
}
