/*
 * Dagger binding that builds a new DataClassesLoader from four dependencies. attach asks the
 * linker for each binding by its fully qualified class name and must run before get, or the fields
 * are still null. getDependencies reports all four bindings to the graph. get reads each one and
 * passes it to the injected constructor.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DataClassesLoader}.
 */
public final class DataClassesLoader$$InjectAdapter
        extends Binding<DataClassesLoader> implements Provider<DataClassesLoader> {
    private Binding<DataClassUtils> dataClassUtils;
    private Binding<DBMappingXmlParser> dbmappingxmlParser;
    private Binding<Context> ctx;
    private Binding<PermissionManager> permissionManager;

    /**
     * The provide and members keys both name the loader class, and false marks it as not a
     * singleton.
     */
    public DataClassesLoader$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader",
                "members/com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader", false, DataClassesLoader.class);
    }
    @Override
    public final void attach(Linker linker) {
        // DataClassesLoader is passed as the requesting class so linker errors can name it.
        ctx = (Binding<Context>) linker.requestBinding("android.content.Context",
                DataClassesLoader.class, getClass().getClassLoader());
        dbmappingxmlParser = (Binding<DBMappingXmlParser>) linker
                .requestBinding("com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser", DataClassesLoader.class,
                        getClass().getClassLoader());
        dataClassUtils = (Binding<DataClassUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.model.DataClassUtils",
                DataClassesLoader.class, getClass().getClassLoader());
        permissionManager = (Binding<PermissionManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.permission.PermissionManager",
                DataClassesLoader.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> injectDependencies, Set<Binding<?>> getDependencies) {
        // All four go into injectDependencies because they are constructor arguments; no injected
        // fields add to the second set.
        injectDependencies.add(ctx);
        injectDependencies.add(dbmappingxmlParser);
        injectDependencies.add(dataClassUtils);
        injectDependencies.add(permissionManager);
    }

    @Override
    public final DataClassesLoader get() {
        // The arguments must follow the order of the @Inject constructor's parameters.
        return new DataClassesLoader(ctx.get(), dbmappingxmlParser.get(), dataClassUtils.get(), permissionManager.get());
    }

}
