/*
 * Dagger members-injector for FontTextView: attach looks up the CustomTypefaceSpan binding, and
 * injectMembers puts its instance into the view's typefaceSpan field. It has a null provide key
 * and no Provider, so it only fills views that already exist.
 */
package com.bridato.syncdrive.android.ui.customViews;

import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FontTextView$$InjectAdapter extends Binding<FontTextView>
        implements MembersInjector<FontTextView> {
    private Binding<CustomTypefaceSpan> typefaceSpanBinding;

    public FontTextView$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.customViews.FontTextView", false, FontTextView.class);
    }

    @Override
    public void attach(Linker linker) {
        typefaceSpanBinding = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", FontTextView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        // Listed as a field dependency, since the view's constructor takes no injected arguments.
        set2.add(typefaceSpanBinding);
    }

    @Override
    public void injectMembers(FontTextView object) {
        object.typefaceSpan = typefaceSpanBinding.get();
    }
}
