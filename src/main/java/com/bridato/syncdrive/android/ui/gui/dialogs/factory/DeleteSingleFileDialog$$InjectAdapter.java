/*
 * Performs Dagger members injection for DeleteSingleFileDialog. attach resolves the Log and
 * BaseActivityUtils bindings, getDependencies reports them for linking, and injectMembers copies
 * their values into the dialog's fields.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for {@link DeleteSingleFileDialog}
 */
public final class DeleteSingleFileDialog$$InjectAdapter extends Binding<DeleteSingleFileDialog> implements MembersInjector<DeleteSingleFileDialog> {

    private Binding<Log> log;
    private Binding<BaseActivityUtils> baseActivityUtils;

    public DeleteSingleFileDialog$$InjectAdapter() {
        // With a null provide key this binding can only inject an existing dialog, not create one.
        super(null,
                          "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog",
                          false,
                          DeleteSingleFileDialog.class);
    }

    @Override
    public void attach(Linker linker) {
        // Bindings are requested by fully qualified type name, with the dialog class recorded as
        // the class that requires them.
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", DeleteSingleFileDialog.class,
                getClass().getClassLoader());
        baseActivityUtils = (Binding<BaseActivityUtils>) linker
                                                                                             .requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                                                                                                       DeleteSingleFileDialog.class,
                                                                                                       getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies; getBindings is left empty because construction
        // needs none.
        injectMembersBindings.add(log);
        injectMembersBindings.add(baseActivityUtils);
    }

    @Override
    public void injectMembers(DeleteSingleFileDialog object) {
        // Valid only after attach, since that is where the binding fields are set.
        object.mLog = log.get();
        object.mBaseActivityUtils = baseActivityUtils.get();
    }

}
