/*
 * Dagger members-injector for FixedCropImageView. Its attach method resolves bindings for the
 * mockable MeasureSpec, the mockable Math and Log, and injectMembers copies one instance of each
 * into the view's matching fields. It implements no Provider, so it fills views that already
 * exist, when the view's constructor asks the application Injector, rather than creating them.
 */
package com.bridato.syncdrive.android.ui.customViews;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.view.View;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FixedCropImageView$$InjectAdapter extends Binding<FixedCropImageView>
        implements MembersInjector<FixedCropImageView> {
    private Binding<View.MeasureSpec> measureSpecBinding;
    private Binding<com.minonia.mockable.java.lang.Math> mathBinding;
    private Binding<Log> logBinding;

    public FixedCropImageView$$InjectAdapter() {
        // A null provide key means the graph cannot supply a FixedCropImageView itself, only
        // inject into one, and false marks the binding as not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.customViews.FixedCropImageView", false, FixedCropImageView.class);
    }

    @Override
    public void attach(Linker linker) {
        measureSpecBinding = (Binding<View.MeasureSpec>) linker.requestBinding("com.minonia.mockable.android.view.View$MeasureSpec", FixedCropImageView.class, getClass().getClassLoader());
        mathBinding = (Binding<com.minonia.mockable.java.lang.Math>) linker.requestBinding("com.minonia.mockable.java.lang.Math", FixedCropImageView.class, getClass().getClassLoader());
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", FixedCropImageView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set2.add(measureSpecBinding);
        set2.add(mathBinding);
        set2.add(logBinding);
    }

    @Override
    public void injectMembers(FixedCropImageView object) {
        object.measureSpec = measureSpecBinding.get();
        object.math = mathBinding.get();
        object.mLog = logBinding.get();
    }
}
