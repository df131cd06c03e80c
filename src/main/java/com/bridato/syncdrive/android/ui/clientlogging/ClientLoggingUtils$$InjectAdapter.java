/*
 * Dagger binding that both creates ClientLoggingUtils instances and fills their injected field:
 * attach resolves the Log binding from the linker, then get builds a bare instance and hands it to
 * injectMembers, which sets mLog.
 */
package com.bridato.syncdrive.android.ui.clientlogging;

import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ClientLoggingUtils$$InjectAdapter extends Binding<ClientLoggingUtils>
        implements MembersInjector<ClientLoggingUtils>, Provider<ClientLoggingUtils> {
    private Binding<Log> logBinding;

    public ClientLoggingUtils$$InjectAdapter() {
        // The plain key lets the graph provide the class, the members/ key lets it inject existing
        // objects, and true marks the binding as a singleton.
        super("com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils", "members/com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils", true, ClientLoggingUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ClientLoggingUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set2.add(this.logBinding);
    }

    @Override
    public ClientLoggingUtils get() {
        ClientLoggingUtils result = new ClientLoggingUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ClientLoggingUtils object) {
        object.mLog = logBinding.get();
    }
}
