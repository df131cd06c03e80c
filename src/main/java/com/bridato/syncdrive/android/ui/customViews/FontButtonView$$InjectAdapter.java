/*
 * Dagger members-injector for FontButtonView: attach looks up the CustomTypefaceSpan binding, and
 * injectMembers stores its instance in the button's typefaceSpan field. With a null provide key
 * and no Provider, it only fills buttons that already exist, when their constructor asks the
 * application Injector.
 */
package com.bridato.syncdrive.android.ui.customViews;

import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FontButtonView$$InjectAdapter extends Binding<FontButtonView>
        implements MembersInjector<FontButtonView> {
    private Binding<CustomTypefaceSpan> typefaceSpanBinding;

    public FontButtonView$$InjectAdapter() {
        // The false flag means the binding itself is not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.customViews.FontButtonView", false, FontButtonView.class);
    }

    @Override
    public void attach(Linker linker) {
        typefaceSpanBinding = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", FontButtonView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set2.add(typefaceSpanBinding);
    }

    @Override
    public void injectMembers(FontButtonView object) {
        object.typefaceSpan = typefaceSpanBinding.get();
    }
}
