/*
 * Lets Dagger build DataClassUtils. attach looks up a binding for each of the six constructor
 * dependencies by its fully qualified type key. getDependencies reports those bindings so the
 * object graph can be linked and checked. get calls the injected constructor with each binding's
 * current value. attach must run before get, because the binding fields stay null until the linker
 * fills them.
 */
package com.bridato.syncdrive.android.ui.nab.model;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Glue class connecting DataClassUtils class with its injected parameters.
 * This is necessary so that Dagger knows what to inject.
 */
public final class DataClassUtils$$InjectAdapter extends Binding<DataClassUtils> implements Provider<DataClassUtils> {
    private Binding<Context> context;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<NabUtil> nabPrefsUtil;
    private Binding<BaseActivityUtils> baseActivityUtils;
    private Binding<AuthenticationStorage> authenticationStorage;
    private Binding<JsonStore> jsonStore;

    public DataClassUtils$$InjectAdapter() {
        // Passes the provide key, the members-injection key, a singleton flag of true that matches
        // the @Singleton annotation on DataClassUtils, and DataClassUtils as the requiring class.
        super("com.bridato.syncdrive.android.ui.nab.model.DataClassUtils", "members/com.bridato.syncdrive.android.ui.nab.model.DataClassUtils", true, DataClassUtils.class);
    }

    /**
     * Used internally by Dagger to resolve references to types injected via constructors and fields.
     */
    @Override
    public final void attach(Linker linker) {
        // Each key is the plain fully qualified class name with no qualifier, so the graph must
        // supply unqualified bindings for these six types. DataClassUtils is passed as the
        // requesting type along with this adapter's class loader.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", DataClassUtils.class, getClass().getClassLoader());
        apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", DataClassUtils.class, getClass().getClassLoader());
        nabPrefsUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", DataClassUtils.class, getClass().getClassLoader());
        baseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", DataClassUtils.class, getClass().getClassLoader());
        authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", DataClassUtils.class, getClass().getClassLoader());
        jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", DataClassUtils.class, getClass().getClassLoader());
    }

    /**
     * Used internally by Dagger to collect the bindings this one depends on.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only getBindings is filled. injectMembersBindings stays empty because DataClassUtils
        // receives everything through its constructor and has no injected fields.
        getBindings.add(context);
        getBindings.add(apiConfigManager);
        getBindings.add(nabPrefsUtil);
        getBindings.add(baseActivityUtils);
        getBindings.add(authenticationStorage);
        getBindings.add(jsonStore);
    }

    /**
     * Invoked to construct an instance of the type with its injected constructor parameters.
     */
    @Override
    public final DataClassUtils get() {
        // The argument order must match the DataClassUtils constructor: context, apiConfigManager,
        // nabPrefsUtil, baseActivityUtils, authenticationStorage, jsonStore.
        return new DataClassUtils(context.get(), apiConfigManager.get(), nabPrefsUtil.get(), baseActivityUtils.get(), authenticationStorage.get(), jsonStore.get());
    }

}
